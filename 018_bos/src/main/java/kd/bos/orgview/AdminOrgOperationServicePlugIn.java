/*
 * Builds batch-save data for administrative orgs. Each org gets an OrgParam from genOrgParam plus
 * a multi-view entry for view "01" under its parent id. Orgs loaded from the database go to the
 * update list; new orgs go to the add map, keyed by number.
 */
package kd.bos.orgview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.OrgSaveOperationPlugin;
import kd.bos.org.model.OrgParam;

/**
 * 行政组织批量保存<br>
 * 
 * 
 */
public class AdminOrgOperationServicePlugIn extends OrgSaveOperationPlugin {

	@Override
	public void prepareTransactionData(DynamicObject[] orgObjArr) {
		long parentId;
		OrgParam updateParam;
		OrgParam addDutyParam;
		for (DynamicObject orgObj : orgObjArr) {
			// Reset for each org, so an org with no parent gets 0 and not the previous org's
			// parent.
			parentId = 0L;
			DynamicObject parentObj = orgObj.getDynamicObject("parent");
			if (parentObj != null) {
				parentId = parentObj.getLong("id");
			}
			if (orgObj.getDataEntityState().getFromDatabase()) {
				updateParam = genOrgParam(orgObj);
				addMultiViewParam(updateParam, parentId, "01");
				getUpdateParamList().add(updateParam);
			} else {
				addDutyParam = genOrgParam(orgObj);
				// The map is keyed by number, so two new orgs with the same number leave only the
				// later param.
				getAddDutyParamMap().put(orgObj.getString("number"), addDutyParam);
				addMultiViewParam(addDutyParam, parentId, "01");
			}
		}
	}
}
