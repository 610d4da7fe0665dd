/*
 * Drives the user permission report form. It marks most columns sortable and filterable, and fills
 * the dimension type combo from the permission control type tables, keeping only types whose
 * entity metadata loads. When the form opens, it selects the organization dimension with the
 * current org and current user. Changing the dimension type switches between the org picker and a
 * generic dimension picker. Cloud, app and object type pickers are chained so each one narrows the
 * next. Before a query runs, full-function users are removed from the user selection and the user
 * is told about them.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.QueryPermReportConst;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 用户权限查询报表
 */

public class UserPermissionFormRpt extends AbstractReportFormPlugin {
	/**
	 * Records dimension types that are skipped because their metadata cannot be loaded.
	 */
	private static final Log logger = LogFactory.getLog(UserPermissionFormRpt.class);
	
	/**用户权限实体代码对象缓存key */
	public static final String PGCACHEKEY_HASRIGHT_ENTNUMS = "PGCACHE_HASRIGHT_ENTNUMS";

	/**
	 * Six functional columns are left as the base class set them; every other column gets sorting
	 * and filtering turned on.
	 */
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> list) {
		super.setSortAndFilter(list);
		// 可排序过滤的字段列表
		for (SortAndFilterEvent event : list) {
			// 功能性字段，不允许排序过滤
			if (!event.getColumnName().equals("objtype") && !event.getColumnName().equals("permitemid")
					&& !event.getColumnName().equals("userid") && !event.getColumnName().equals("worknumber")
					&& !event.getColumnName().equals("isenabled") && !event.getColumnName().equals("islocked")) {
				event.setSort(true);
				event.setFilter(true);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 单组织时隐藏组织过滤
		if (PermFormCommonUtil.isSingleOrg()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "orgs" });
		}
		ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit) this.getControl("selectdimtype");
		StringBuilder sql = new StringBuilder(
				"select a.fname as name,b.fbizobjectid as id from t_perm_ctrltype_l a ");
		sql.append("join t_perm_ctrltype b on a.fid=b.fid ").append("where a.flocaleid = ? ");

		Object[] params = new Object[] { RequestContext.get().getLang().name() };
		// Maps each localized type name to its business object number, so when two types share a
		// name the row read later replaces the earlier one.
		Map<String, String> map = DB.query(DBRoute.permission, sql.toString(), params, (resultSet) -> {
			Map<String, String> result = new HashMap<>(8);
			while (resultSet.next()) {
				String name = resultSet.getString("name");
				String number = resultSet.getString("id");
				if (!"bos_objecttype".equals(number) && !"epm_model".equals(number)) { 
					result.put(name, number);
				}
			}

			return result;
		});

		// Removal goes through the iterator so entries can be dropped while walking the map; a
		// type is dropped when loading its metadata throws or returns null.
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String entNum = entry.getValue();
			MainEntityType dataEntityType = null;
			boolean occurException = false;
			try {
				dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
			} catch (Exception e2) {
				logger.info("Perm DimType "+entNum+" Not Found ");
				occurException = true;
			}
			if(occurException ||  dataEntityType == null) {
				iterator.remove();
			}
		}
		
		// Each combo item uses the entity number as both id and value and shows the localized name
		// as its caption.
		List<ComboItem> propertyItems = new ArrayList<ComboItem>(map.size());

		for (Map.Entry<String, String> entrySet : map.entrySet()) {
			ComboItem comboItem = new ComboItem();
			comboItem.setId(entrySet.getValue());
			comboItem.setValue(entrySet.getValue());
			comboItem.setCaption(new LocaleString(entrySet.getKey()));

			propertyItems.add(comboItem);
		}
		selectDimTypeFields.setComboItems(propertyItems);

		// Starts in the organization dimension: the generic dims field is hidden, and orgs is
		// shown and preset to the current org.
		this.getModel().setValue("selectdimtype", "bos_org");
		this.getView().setVisible(Boolean.FALSE, new String[] { "dims" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "orgs" });
		long curOrg = RequestContext.get().getOrgId();
		this.getModel().setValue("orgs", new Object[] { curOrg });

		// 设置用户
		long curUserId = RequestContext.get().getCurrUserId();
		// Presets the user filter to the logged-in user.
		this.getModel().setValue("users", new Object[] { curUserId });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 初始化基础资料过滤
		initF7();
	}

	/**
	 * Runs before the model may hold a combo value, hence the fallback below.
	 */
	@Override
	public void initialize() {
		super.initialize();
		
		//设置下【选择维度】的类型
		String selectdimtype = "";
		// When the model has no readable value yet, or no value at all, this falls back to
		// organization so that the item type can still be resolved.
		try {
			selectdimtype = (String)this.getModel().getValue("selectdimtype");
		} catch ( Exception e) {
			selectdimtype = "bos_org";
		}
		if (StringUtils.isEmpty(selectdimtype)) {
			selectdimtype = "bos_org";
		}
		
		// The item class field needs the entity type behind the chosen dimension.
		ItemClassTypeProp ictp = (ItemClassTypeProp)this.getModel().getProperty("selectdimtype");
		// Metadata lookup uses the chosen dimension number, so the item class field lists records
		// of that entity.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selectdimtype);
		ictp.setItemType(mainEntityType);
	}

	/**
	 * Each cascade level is filtered by the field key of the level above: cloudfilter limits apps,
	 * and apps limits objecttypes.
	 */
	private void initF7() {
		// 一级组件
		BasedataEdit cloudF7 = (BasedataEdit) this.getControl("cloudfilter");
		// 用户权限查询-应用云：按黑名单过滤
		PermQueryReportUtil.setCloudFilterForStdBlackList(cloudF7);

		// 二级组件
		BasedataEdit appF7 = (BasedataEdit) this.getControl("apps");
		// 用户权限查询-应用：根据层级级联组件过滤
		PermQueryReportUtil.setAppFilter(appF7, getModel(), "cloudfilter");

		// 三级组件
		BasedataEdit objectTypeCtrl = (BasedataEdit) this.getControl("objecttypes");
		// 用户权限查询-业务对象：根据层级级联组件过滤
		PermQueryReportUtil.setBizObjectFilter(objectTypeCtrl, getModel(), "apps");

		// 用户权限查询-用户
		BasedataEdit userF7 = (BasedataEdit) this.getControl("users");
		userF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// Passes externalUserType=all to the user selection list opened from the users
				// field.
				beforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "all");
			}
		});
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		// 默认查询当前用户
		long curUserId = Long.parseLong(RequestContext.get().getUserId());
		this.getModel().setValue("users", new Object[] { curUserId });
		// 打开用户权限查询表单的时候记日志
		PermQueryReportUtil.writeLog("83bfebc8000037ac", "userspermreport", QueryPermReportConst.getOP_NAME_LOGIN(), QueryPermReportConst.getOP_DESC_LOGINSUCCESS());
	}

	/**
	 * Only changes to the selectdimtype combo are handled; other properties are ignored here.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if (propName.equals("selectdimtype")) {
			// A cleared combo is taken as organization, the report's default dimension.
			Object newValue = e.getChangeSet()[0].getNewValue();
			// 若为按组织查询
			if (StringUtils.isEmpty((String) newValue) || newValue.equals("bos_org")) {
				long curOrg = RequestContext.get().getOrgId();
				this.getView().setVisible(Boolean.TRUE, new String[] { "orgs" });
				// Resets dims to 0 before hiding it, so no generic dimension value is sent with an
				// org query.
				this.getModel().setValue("dims", Long.valueOf(0));
				this.getView().setVisible(Boolean.FALSE, new String[] { "dims" });
				this.getModel().setValue("orgs", new Object[] { curOrg });
			} else {
				// For any other dimension, the dims control caption is set to that type's name,
				// and the org selection is cleared and hidden.
				String dimTypeName = PermCommonUtil.getDimTypeName((String) newValue);
				Map<String, Object> captionInfo = new HashMap<String, Object>(1);
				captionInfo.put("caption", new LocaleString(dimTypeName));
				this.getView().updateControlMetadata("dims", captionInfo);
				this.getModel().setValue("orgs", null);
				this.getView().setVisible(Boolean.TRUE, new String[] { "dims" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "orgs" });
			}
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		DynamicObjectCollection user = filter.getDynamicObjectCollection("users");
		// 条件「用户」不能为空
		if (user == null) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"查询条件“用户”不能为空。", "UserPermissionFormRpt_1", "bos-permission-formplugin", new Object[0]));
			return false;
		}
		StringBuilder sb = new StringBuilder();
		Iterator<DynamicObject> iterator = user.iterator();
		// Each full-function user is removed from the collection and its name is collected; for
		// example, selecting A and B as full-function users with C as a normal user yields "A,B,"
		// here.
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			// 查询的用户为全功能用户
			boolean superUser = SuperUserCache.isSuperUser(next.getLong("id"));
			if (superUser) {
				sb.append(next.getString("name")).append(',');
				iterator.remove();
			}
		}
		if (sb.length() > 0) {
			// Drops the trailing comma, so "A,B," becomes "A,B".
			sb.deleteCharAt(sb.length() - 1);
			// 有全功能用户但没有普通用户
			if (user.size() == 0) {
				// 该用户为“全功能用户”，拥有全部权限（除“管理员专用功能”之外）
				this.getView().showMessage(
						ResManager.loadKDString("该用户为“全功能用户”，拥有全部权限（除“管理员专用功能”之外）。",
								"UserPermissionFormRpt_2", "bos-permission-formplugin", new Object[0]));
				// All selected users were full-function users, so there is nothing left to query.
				return false;
			}
			// 选中用户包含全功能用户[%1]，拥有全部权限（除管理员专用功能），已跳过查询。
			this.getView()
					.showMessage(ResManager.loadResFormat(
							"选中用户包含全功能用户[%1]，拥有全部权限（除管理员专用功能），已跳过查询。", "UserPermissionFormRpt_3",
							"bos-permission-formplugin", new Object[] { sb.toString() }));
			// Normal users remain, so the query goes ahead for them after the skipped names are
			// shown.
			return true;
		}
		return true;
	}

	/**
	 * Only defers to the base class; it adds no behavior.
	 */
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}
}
