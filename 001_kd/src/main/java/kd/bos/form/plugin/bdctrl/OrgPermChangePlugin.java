/*
 * Moves the selected base-data records (show parameters "ids" and "objecttype") to a target org
 * picked in the "targetorg" field. initialize limits that picker to control units of the "viewNum"
 * scheme, excluding the current "createOrg". Pressing save takes either the new-model or the
 * old-model path, chosen by BaseDataCommonService.isNewModel. Each path lets an optional base-data
 * control plugin veto ids, removes vetoed ids from the shared list, changes the org of the rest
 * and reports the surviving ids back to the plugin. The click handler then returns data to the
 * parent page, shows the first veto message or a success message there, and closes the form.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础资料变更组织权限界面功能类
 *
 */
public class OrgPermChangePlugin extends AbstractFormPlugin {
	/**
	 * Used, in the code shown, only by deleteBaseDataUseRange to log failures it swallows.
	 */
	private static Log logger = LogFactory.getLog(OrgPermChangePlugin.class);
	// 基础资料使用登记表后缀
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	// 基础资料使用范围表后缀
	public static final String BASEDATAUSERANGESUFFIX = "_U";
	/**
	 * 控制单元分配
	 */
	public static final String CTRLSTRATEGY_CU_ASSIGN = "1";
	/**
	 * 控制单元自由分配
	 */
	public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
	/**
	 * 业务单元分配
	 */
	public static final String CTRLSTRATEGY_OU_ASSIGN = "3";
	/**
	 * 业务单元自由分配
	 */
	public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
	/**
	 * 全局共享
	 */
	public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
	/**
	 * 控制单元共享
	 */
	public static final String CTRLSTRATEGY_CU_SHARE = "6";
	/**
	 * 私有
	 */
	public static final String CTRLSTRATEGY_PRIVATE = "7";
	/**
	 * 创建组织
	 */
	public static final String CREATEORG = "createorg";

	@Override
	public void initialize() {

		this.addClickListeners(new String[] { "save" });
		OrgEdit bde = (OrgEdit) this.getControl("targetorg");
		String orgFunc = (String) this.getView().getFormShowParameter().getCustomParam("orgFunc");
		final String viewNum = (String) this.getView().getFormShowParameter().getCustomParam("viewNum");
		List<QFilter> filters = new ArrayList();
		// With a view scheme, only orgs marked as control units in that view can be chosen; if the
		// view has none, the id list is empty.
		if (viewNum != null) {
			QFilter f2 = new QFilter("view.number", "=", viewNum);
			QFilter f3 = new QFilter("isctrlunit", "=", Boolean.valueOf(true));
			DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "org",
					new QFilter[] { f2, f3 });
			List<Long> viewOrgIds = new ArrayList();
			if (null != viewOrgs) {
				for (DynamicObject viewOrg : viewOrgs) {
					if (viewOrg.getDynamicObject("org") != null) {
						viewOrgIds.add((Long) viewOrg.getDynamicObject("org").getPkValue());
					}
				}
			}
			filters.add(new QFilter("id", "in", viewOrgIds));
		}
		// Keeps the record's current creating org out of the choices, so the target always differs
		// from it.
		filters.add(new QFilter("id", "<>", this.getView().getFormShowParameter().getCustomParam("createOrg")));
		bde.setQFilters(filters);
		bde.setOrgFunc(orgFunc);
		// Hands the same view scheme to the F7 picker form so it shows orgs from that view.
		bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgViewSchemeNumber", viewNum);
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// Shows the original creating org beside the target picker.
		this.getModel().setValue("oriorg", this.getView().getFormShowParameter().getCustomParam("createOrg"));
		super.afterCreateNewData(e);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Any control whose key starts with "save", in any letter case, triggers the change.
		if (c.getKey().toLowerCase().startsWith("save")) {
			// 目标组织
			DynamicObject org = (DynamicObject) this.getModel().getValue("targetorg");
			// With no target chosen, nothing happens and the form stays open.
			if (org == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
			String objecttype = (String) this.getView().getFormShowParameter().getCustomParam("objecttype");

			// 按新旧模型变更组织权限
			Map<Long, String> bizCheckResultMap;
			if (BaseDataCommonService.isNewModel(objecttype)) {
				bizCheckResultMap = changeOrgPermOnNewModel(org, ids, objecttype);
			} else {
				bizCheckResultMap = changeOrgPermOnOldModel(org, ids, objecttype);
			}
			// The parent gets its return value before the notification is sent to it.
			getView().returnDataToParent(true);
			// The map is keyed by record id; when several ids fail, only the first message the
			// iterator returns is shown.
			if (bizCheckResultMap.size() > 0) {
				String pageId = getView().getFormShowParameter().getParentPageId();
				if (null != this.getView().getViewNoPlugin(pageId)) {
					this.getView().getViewNoPlugin(pageId)
							.showErrorNotification(bizCheckResultMap.values().iterator().next());
					// Pushes the queued notification to the parent page, which is not the page
					// that runs this plugin.
					this.getView().sendFormAction(this.getView().getViewNoPlugin(pageId));
				}
			} else {
				String pageId = this.getView().getFormShowParameter().getParentPageId();
				if (null != this.getView().getViewNoPlugin(pageId)) {
					this.getView().getViewNoPlugin(pageId).showSuccessNotification(
							ResManager.loadKDString("操作成功。", "OrgPermChangePlugin_1", "bos-bd-formplugin", new Object[0]));
					this.getView().sendFormAction(this.getView().getViewNoPlugin(pageId));
				}
			}
			this.getView().close();
		}
	}

	/**
	 * Old model: after the check and the removal of failing ids, the remaining records are loaded
	 * and their cache is cleared. Their use-range rows are deleted, createorg and org are set to
	 * the target, and the records are saved. Their use-registration rows are then deleted, and
	 * afterPermChangeCheck gets the surviving ids.
	 */
	private Map<Long, String> changeOrgPermOnOldModel(DynamicObject org, List<Long> ids, String objecttype) {
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(objecttype);
		Map<Long, String> bizCheckResultMap = new HashMap(8);
		if (baseDataCtrlPlugin != null) {
			List<Long> checkIds = new ArrayList(8);
			// The check gets a copy, so the plugin cannot change the list that is saved.
			checkIds.addAll(ids);
			bizCheckResultMap = baseDataCtrlPlugin.orgPermChangeCheck(checkIds, org);
		}
		// 剔除校验不通过的数据
		ids.removeAll(bizCheckResultMap.keySet());
		DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType(objecttype));
		BaseDataServiceHelper.clearCache(load);
		// 在保存基础资料的数据前先清理使用范围
		this.deleteBaseDataUseRange(objecttype, ids);
		List<DynamicObject> saveData = new ArrayList(load.length);
		for (DynamicObject data : load) {
			data.set("createorg", org);
			data.set("org", org);
			saveData.add(data);
		}
		// The empty case is skipped, so handleUseData, which reads element 0, is only called with
		// at least one record.
		if (saveData != null && saveData.size() > 0) {
			SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
			// 删除使用登记数据
			handleUseData(saveData);
		}
		// 调用基础资料自定义服务插件
		if (baseDataCtrlPlugin != null) {
			baseDataCtrlPlugin.afterPermChangeCheck(ids);
		}
		return bizCheckResultMap;
	}

	/**
	 * 新模型下变更组织权限<br>
	 * 
	 * @param targetOrg
	 *            目标组织
	 * @param ids
	 *            基础资料id
	 * @param objectType
	 *            基础资料标识
	 */
	private Map<Long, String> changeOrgPermOnNewModel(DynamicObject targetOrg, List<Long> ids, String objectType) {
		// An empty selection returns at once, without loading data or calling the plugin.
		if (CollectionUtils.isEmpty(ids)) {
			return Collections.emptyMap();
		}
		// 获取当前创建组织 createorg
		DynamicObject data = BusinessDataServiceHelper.loadSingle(ids.get(0), objectType, "createorg");
		DynamicObject currentOrg = data.getDynamicObject("createorg");
		Map<Long, String> bizCheckResultMap = new HashMap(16);
		// 调用基础资料自定义服务插件
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(objectType);
		if (baseDataCtrlPlugin != null) {
			bizCheckResultMap = baseDataCtrlPlugin.orgPermChangeCheck(new ArrayList(ids), targetOrg);
			// 剔除校验不通过的数据
			ids.removeAll(bizCheckResultMap.keySet());
		}
		BaseDataCommonService service = new BaseDataCommonService();
		// The new-model service does the actual org change for the ids that passed the check.
		service.changeOrgPermOnNewModel(objectType, targetOrg, ids, (Long) currentOrg.getPkValue());
		// 调用基础资料自定义服务插件
		if (baseDataCtrlPlugin != null) {
			baseDataCtrlPlugin.afterPermChangeCheck(ids);
		}
		return bizCheckResultMap;
	}

	/**
	 * Deletes rows of the "<alias>_U" table in one batch, with one parameter row per id. Any
	 * exception is logged by its message and swallowed.
	 */
	private void deleteBaseDataUseRange(String objectType, List<Long> dataIDs) {
		try {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType(objectType);
			String baseDataTableName = dt.getAlias();
			DBRoute dbRoute = null;

			String dbRouteKey = dt.getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);

			String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;
			String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where fdataid = ?";
			List<Object[]> paramsList = new ArrayList(dataIDs.size());
			Object[] params = null;
			for (Long dataId : dataIDs) {
				params = new Object[] { dataId };
				paramsList.add(params);
			}
			DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 处理使用组织数据
	 * 
	 * @param saveData
	 *            已保存的基础资料
	 */
	private void handleUseData(List<DynamicObject> saveData) {
		// The first record's entity type picks the table and route for every record, so all
		// records must be of one entity.
		DynamicObject dataInfo = saveData.get(0);
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		String bsaeDataUseRegTableName = baseDataTableName + BASEDATAUSEREGSUFFIX;
		DBRoute dbRoute = null;
		String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
		dbRoute = DBRoute.of(dbRouteKey);

		// One placeholder is written per record; three records give "delete from <alias>UseReg
		// where fdataid in ( ?, ?, ?)".
		StringBuilder sb = new StringBuilder();
		sb.append("delete from ").append(bsaeDataUseRegTableName).append(" where fdataid in (");
		Object[] param = new Object[saveData.size()];
		for (int i = 0; i < saveData.size(); i++) {
			sb.append(" ?");
			param[i] = saveData.get(i).getPkValue();
			if (i != saveData.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(")");

		// requiresNew runs the delete in its own transaction; on failure it is marked for rollback
		// and the exception is rethrown, which skips the handlers below.
		try (TXHandle h = TX.requiresNew()) {
			try {
				DB.execute(dbRoute, sb.toString(), param);
			} catch (Exception e1) {
				h.markRollback();
				throw e1;
			}
		}

		// Runs the org-change handler for each record only after its registrations are deleted.
		for (DynamicObject obj : saveData) {
			BaseDataServiceHelper.baseDataOrgChangeHandler(obj);
		}
	}
}
