/*
 * Fills the organization fields of a new base data record from the parent view's page cache
 * (createOrg and useOrg) or, with no parent view, from the current request's org id. From the
 * creating org it sets createOrg, the controlling org and the control strategy, then locks the org
 * field. After binding it reapplies useOrg from the parent cache and marks the model unchanged.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * Title: 基础资料创建组织参照携带插件<br>
 * Description: 基础资料创建组织相关字段的赋值控制
 */
public class BaseDataCreateOrgPlugin extends AbstractFormPlugin {
	private static final String PRO_CREATEORG = "createOrg";
	private static final String PRO_USEORG = "useOrg";
	private static final String PRO_ORG = "org";
	private static final String PRO_CTRLSTRATEGY = "ctrlstrategy";

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView parentView = getView().getParentView();
		String createOrg;
		String useorg;
		if (parentView != null) {
			IPageCache pageCache = parentView.getService(IPageCache.class);
			createOrg = pageCache.get(PRO_CREATEORG);
			useorg = pageCache.get(PRO_USEORG);
		} else {
			// Without a parent view both values default to the current org id.
			useorg = createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
		}
		String entityName = getModel().getDataEntity().getDataEntityType().toString();
		if (useorg != null) {
			getModel().setValue(PRO_USEORG, useorg);
		}
		// A missing or empty createOrg skips all org and strategy defaults; useOrg has already
		// been applied above.
		if (createOrg != null && createOrg.length() > 0) {
			long createOrgId = Long.parseLong(createOrg);
			getModel().setValue(PRO_CREATEORG, createOrgId);
			// 存在控制组织时取创建组织所属的CU，否则直接取创建组织

			List<Long> bctrlStragy = BaseDataServiceHelper.getBdCtrlOrgs(entityName);
			// With no control orgs configured for the entity, the creating org itself becomes org;
			// otherwise its control unit is used, and a result of 0 leaves org untouched.
			if (bctrlStragy == null || bctrlStragy.size() == 0) {
				getModel().setValue(PRO_ORG, createOrgId);
			} else {
				long org = OrgServiceHelper.getCuByOrgId(createOrgId);
				if (org != 0) {
					getModel().setValue(PRO_ORG, org);
				}
			}
			getView().setEnable(false, PRO_ORG);
			String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName,
					String.valueOf(createOrgId));
			if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
				getModel().setValue(PRO_CTRLSTRATEGY, ctrlStrgy);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Without a parent view there is no cache to read, and the changed flag is left as it is.
		if (getView().getParentView() == null){
			return;
		}
		IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
		String useOrg = pageCache.get(PRO_USEORG);
		if (useOrg != null) {
			getModel().setValue(PRO_USEORG, useOrg);
		}
		// Clears the changed flag so the value set above does not count as a user edit.
		getModel().setDataChanged(false);
	}
}
