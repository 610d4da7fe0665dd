/*
 * Runs when the save transaction for organization business types ends and keeps a
 * bos_org_viewschema record in step with each saved type. For an existing type, its default view
 * schemas take the type's number as number and treetype. They take its name only when the type is
 * user defined, and the current user and time as modifier and modify time. For a new type, a
 * default view schema is created, then a duty root organization is added for the type's number.
 */
package kd.bos.org.biz.plugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgBizSaveOperationPlugin extends AbstractOperationServicePlugIn{

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		for(DynamicObject bizObj : e.getDataEntities()) {
			saveViewSchema(bizObj);
		}
	}
	
	private void saveViewSchema(DynamicObject bizObj) {
		Object treeTypeId = bizObj.getPkValue();
		String number = bizObj.getString("fnumber");
		String name = bizObj.getString("fname");
		String userId = RequestContext.get().getUserId();
		Date time = new Date();
		// getFromDatabase separates an edited existing type from a newly created one.
		if(bizObj.getDataEntityState().getFromDatabase()) {
			QFilter treetypeFilter = new QFilter("treetypeid", "=", treeTypeId);
			QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
			QFilter[] filters = new QFilter[] {treetypeFilter, defaultFilter};
			String selectFields = "id,number,name,treetype,modifier,modifytime";
			DynamicObject[] viewArr = BusinessDataServiceHelper.load("bos_org_viewschema", selectFields,filters);
			// An existing type with no default view schema is left without one; nothing is created
			// in this branch.
			if(viewArr == null || viewArr.length == 0) {
				return;
			}
			for(DynamicObject viewObj : viewArr) {
				viewObj.set("number", number);
				viewObj.set("treetype", number);
				if(bizObj.getBoolean("fuserdefine")) {
					viewObj.set("name", name);
				}
				viewObj.set("modifier", userId);
				viewObj.set("modifytime", time);
			}
			SaveServiceHelper.save(viewArr);
		} else {
			// One generated id serves as both id and masterid. The schema starts with status C and
			// enabled, valid from Utils.getDate(0) to Utils.getEndDate().
			DynamicObject viewObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
			long id = ORM.create().genLongId("bos_org_viewschema");
			viewObj.set("id", id);
			viewObj.set("masterid", id);
			viewObj.set("number", number);
			viewObj.set("treetype", number);
			viewObj.set("treetypeid", treeTypeId);
			viewObj.set("name", name);
			viewObj.set("isdefault", Boolean.TRUE);
			viewObj.set("status", "C");
			viewObj.set("enable", 1);
			viewObj.set("startdate", Utils.getDate(0));
			viewObj.set("enddate", Utils.getEndDate());
			viewObj.set("creator", userId);
			viewObj.set("createtime", time);
			viewObj.set("modifier", userId);
			viewObj.set("modifytime", time);
			DynamicObject[] viewArr = new DynamicObject[]{viewObj};
			SaveServiceHelper.save(viewArr);
			
			saveRootOrg(bizObj);
		}
	}

	/**
	 * Registers the type's number as a duty through OrgUnitServiceHelper with the control-unit
	 * flag set. A failed result is thrown as a KDBizException carrying the service's message.
	 */
	private void saveRootOrg(DynamicObject bizObj) {
		OrgParam orgParam = new OrgParam();
		orgParam.setDuty(bizObj.getString("fnumber"));
		orgParam.setControlUnit(true);
		OrgUnitServiceHelper.addDutyRoot(orgParam);
		if (!orgParam.isSuccess())
		{
			throw new KDBizException(orgParam.getMsg());
		}
	}
}
