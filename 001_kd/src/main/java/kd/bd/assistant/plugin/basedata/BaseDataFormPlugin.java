/*
 * Shared form plugin that manages the creating organization of base data records. On bind and on
 * new data it limits the createorg picker to orgs the user may create in, clears the changed flag,
 * and sets createorg's org function from the tree type in bd_basedataview. Changing createorg
 * derives org and ctrlstrategy from it. Copy is cancelled with a tip when no creatable org exists,
 * and a successful addnew or save resets the changed flag.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Title: BaseDataFormPlugin<br>
 * Description: BaseDataFormPlugin
 */
public class BaseDataFormPlugin extends AbstractFormPlugin {
	/**
	 * Entity that links a base data number to its control view.
	 */
	private static final String ENTITY_BASEDATAVIEW = "bd_basedataview";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setCreateOrgFilter();
		getModel().setDataChanged(false);
		setCreateOrgCtrlView();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setCreateOrgFilter();
		getModel().setDataChanged(false);
		setCreateOrgCtrlView();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// Copy is recognised by operation type; an empty create-org list cancels it and the tip
		// includes the entity's display name.
		if (operate.getType().equals("copy")) {
			String entity = getModel().getDataEntityType().getName();
			List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity);
			if (createOrgs.isEmpty()) {
				args.cancel = true;
				MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
				getView().showTipNotification(ResManager.loadKDString("找不到有权创建",
						"BaseDataFormPlugin_0", "bos-bd-formplugin") + met.getDisplayName()
						+ ResManager.loadKDString("的组织单元，请检查功能权限或者控制规则是否配置正确",
								"BaseDataFormPlugin_1", "bos-bd-formplugin"));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 单据正常新增或保存后，将单据状态修改为“未改变”
		FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
		// Needs both a non-null result and success, so a failed save keeps the changed flag.
		if (afterDoOperationEventArgs.getOperationResult() != null
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()
				&& (operate.getType().equals("addnew") || operate.getType().equals("save"))) {
			getModel().setDataChanged(false);
		}
	}

	/**
	 * 多组织视图支持过滤创建组织
	 *
	 */
	private void setCreateOrgFilter() {
		BasedataEdit bde = (BasedataEdit) getControl("createorg");
		List<Long> orgList = BaseDataServiceHelper
				.getCreateOrgList(getModel().getDataEntity().getDataEntityType().toString());
		// Forms without a createorg control get no filter.
		if (bde != null) {
			bde.setQFilter(new QFilter("id", "in", orgList));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty pro = e.getProperty();
		// Matches the name case-insensitively; a cleared createorg returns before org or strategy
		// are touched.
		if ("createorg".equalsIgnoreCase(pro.getName())) {
			DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
			if (createOrg == null) {
				return;
			}
			List<Long> bctrlStragy = BaseDataServiceHelper
					.getBdCtrlOrgs(getModel().getDataEntity().getDataEntityType().toString());
			// With no control orgs configured and createorg 100, org becomes 100; with control
			// orgs, org becomes the control unit of 100, and a result of 0 leaves org as it was.
			if (bctrlStragy == null || bctrlStragy.size() == 0) {
				getModel().setValue("org", createOrg.getPkValue());
			} else {
				// 存在控制组织时取创建组织所属的CU
				long org = OrgServiceHelper.getCuByOrgId(createOrg.getLong("id"));
				if (org != 0) {
					getModel().setValue("org", org);
				}
			}
			String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(
					getModel().getDataEntity().getDataEntityType().toString(),
					String.valueOf(createOrg.getPkValue()));
			// An empty strategy leaves ctrlstrategy unchanged.
			if (!StringUtils.isEmpty(ctrlStrgy)) {
				getModel().setValue("ctrlstrategy", ctrlStrgy);
			}
		}
	}

	/**
	 * 设置基础资料创建组织字段范围过滤控制<br>
	 * 
	 */
	private void setCreateOrgCtrlView() {
		String entityName = getModel().getDataEntityType().getName();
		// Reads the control view tree type registered for this entity's number; when no row exists
		// nothing changes.
		DynamicObject ctrlView = QueryServiceHelper.queryOne(ENTITY_BASEDATAVIEW, "ctrlview.treetype",
				new QFilter[] { new QFilter("basedata.number", "=", entityName) });
		if (ctrlView != null) {
			Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
			OrgProp pro = (OrgProp) map.get("createorg");
			// Sets the org function on the createorg property taken from the entity metadata
			// cache; the cast requires that field to be an org property.
			pro.setOrgFunc(ctrlView.getString("ctrlview.treetype"));
		}
	}
}
