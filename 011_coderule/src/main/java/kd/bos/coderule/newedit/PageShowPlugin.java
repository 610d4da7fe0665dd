/*
 * Prepares the code-rule edit page and opens its helper forms. init picks one of two paths: a new
 * rule bound to the business object given by the "objId" parameter, or an existing rule loaded by
 * the "id" parameter. It then rebuilds the sample code and serial-number data and checks the
 * serial-basis setting. Both paths store the rule object in the page cache through PageCacheUtil,
 * and showFormOptional later reads its option flags from there. The remaining methods open modal
 * forms or list pages, keyed by the rule id or the page id.
 */
package kd.bos.coderule.newedit;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编码规则页面加载、修改时,调用的 show 方法实现
 */
public class PageShowPlugin {
	public static final String SPLITSIGN = "splitsign";
	/**
	 * Also read by PageShowEntryPlugin to get the selected business object.
	 */
	public static final String BIZOBJECTID = "bizobjectid";
	public static final String NUMBER = "number";
	public static final String ISADDVIEW = "isaddview";

	private AbstractFormPlugin formPlugin;
	private IDataModel dataModel;

	private PageShowEntryPlugin pageShowEntryPlugin;
	private PageChangeEntryPlugin pageChangeEntryPlugin;

	private AttributetypeUtil attributetypeUtil;
	private ShowFormUtil showFormUtil;
	private EntryUtil entryUtil;

	/**
	 * The entry plugin, change plugin and utilities share this plugin and model, so all of them
	 * act on the same page.
	 */
	public PageShowPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
		this.formPlugin = formPlugin;
		this.dataModel = dataModel;
		this.pageShowEntryPlugin = new PageShowEntryPlugin(formPlugin, dataModel);
		this.pageChangeEntryPlugin = new PageChangeEntryPlugin(formPlugin, dataModel);
		this.attributetypeUtil = new AttributetypeUtil(formPlugin, dataModel);
		this.showFormUtil = new ShowFormUtil(formPlugin, dataModel);
		this.entryUtil = new EntryUtil(formPlugin, dataModel);
	}

	/**
	 * Attribute-type descriptions are prepared before any rows are filled. The rebuild and
	 * validation steps run on both paths, after the page data has been set.
	 */
	public void init() {
		attributetypeUtil.init();// 条件中文描述

		String id = (String) formPlugin.getView().getFormShowParameter().getCustomParam("id");
		if (id == null || id.trim().length() == 0) {
			//不含id
			initPageFormNew();
		} else {
			//含有id
			initPageFormUpdate(id);
			String iscopy = (String)formPlugin.getView().getFormShowParameter().getCustomParam("iscopy");
			// Only the exact string "true" counts as a copy. The loaded values are kept but the
			// page's "id" is cleared.
			if(StringUtils.isNotBlank(iscopy) && iscopy.equals(String.valueOf(true))){
				dataModel.setValue("id", null);
			}
		}
		// This also runs when initPageFormUpdate returned early because no rule matched the id.
		pageChangeEntryPlugin.rebuildSimCode();
		// 重新构建流水号
		pageChangeEntryPlugin.rebuildCodeRuleSeq();
		// 校验 流水号依据
		entryUtil.validateSerialBasis();
	}

	/**
	 * 准备加载 新的 基础资料编码规则
	 */
	public void initPageFormNew() {
		// A fresh, empty rule object is cached, so showFormOptional has an object to read flags
		// from.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
		PageCacheUtil.injectDynamicObjectToPageCache(formPlugin, dynamicObject);
		// 默认固定分录
		entryUtil.formatEntry(0, CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr());
		// combo属性赋值，不然页面显示时会出现null脏数据
		entryUtil.initComboEditForSplitsign(SPLITSIGN);
		entryUtil.initComboEditForSplitsign("splitsignentry");

		// Must run before the next lines, which read the business object it sets on the data
		// entity.
		setBaseFormBizobj();
		// 设置编码规则名称，与业务对象相同
		DynamicObject bizobject = dataModel.getDataEntity().getDynamicObject(BIZOBJECTID);
		String bizobjectString = bizobject.getString("name");
		dataModel.setValue("name", bizobjectString);
		// 设置 规则编码
		dataModel.setValue(NUMBER, ID.genStringId());

		dataModel.setValue(ISADDVIEW, "1");
	}

	/**
	 * Looks up the entity-design "fnumber" in the metadata database for the "objId" parameter. It
	 * then loads the "bos_objecttype" with that number and sets its primary key as the page's
	 * business object.
	 */
	private void setBaseFormBizobj() {
		String objId = (String) formPlugin.getView().getFormShowParameter().getCustomParam("objId");
		String sql = "select fnumber from t_meta_entitydesign where fid = ?";
		String number = DB.query(DBRoute.meta, sql, new Object[]{objId}, new ResultSetHandler<String>(){
			@Override
			public String handle(ResultSet rs) throws SQLException {
				String number ="";
				// If several rows match, the last one's number is kept. If none match, the number
				// stays the empty string.
				while(rs.next()){
					 number= rs.getString("fnumber"); 
				}
				return number;
			}
			});
		
		
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter(NUMBER, "=", number);
		DynamicObject bizObjectType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "id", qfArr);
		dataModel.setValue("bizobjectid", bizObjectType.getPkValue());
	}

	/**
	 * 获取修改的编码规则
	 *
	 * @param id
	 *            编码规则Id
	 */
	public void initPageFormUpdate(String id) {
		// Only the listed properties are loaded, including the option flags that showFormOptional
		// reads later and the "ruleentry" fields that the entry plugin copies into the grid.
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter("id", "=", id);
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id, number, bizobjectid, name, splitsign, appmode, bizobjectid.number");
		selectFields.append(", isserialnumber, islog, isapporg, isappcondition, isupdaterecover, ischeckcode");
		selectFields.append(", isaddview, ismodifiable, isnonbreak, isunique, isfast");
		selectFields.append(", ruleentry.id, ruleentry.attributetype");
		selectFields.append(", ruleentry.fixval, ruleentry.format, ruleentry.attusingmode");
		selectFields.append(", ruleentry.length, ruleentry.initial, ruleentry.step");
		selectFields.append(", ruleentry.valueatribute, ruleentry.addchar, ruleentry.addstyle");
		selectFields.append(", ruleentry.cutstyle, ruleentry.issortitem, ruleentry.issplitsign, ruleentry.splitsignentry, ruleentry.isvisable");
		// 加载编码规则-动态对象
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_coderule", selectFields.toString(), qfArr);
		// If no rule matches the id, nothing is cached and the page keeps its default values.
		if (dynamicObject == null)
		{
			return;
		}
		PageCacheUtil.injectDynamicObjectToPageCache(formPlugin, dynamicObject);
		// 加载编码规则分录-动态对象集合
		DynamicObjectCollection ruleentrys = dynamicObject.getDynamicObjectCollection("ruleentry");
		// 加载编码规则-业务对象数据
		DynamicObject bizobject = dynamicObject.getDynamicObject(BIZOBJECTID);
		// combo属性赋值，不然页面显示时会出现null脏数据
		entryUtil.initComboEditForSplitsign(SPLITSIGN);
		entryUtil.initComboEditForSplitsign("splitsignentry");
		// 初始化编码规则主实体
		initMainEntity(dynamicObject);
		// 初始化编码规则分录
		pageShowEntryPlugin.initRuleEntry(dynamicObject, ruleentrys, bizobject);
	}

	/**
	 * 初始化编码规则主实体
	 * 
	 * @param dynamicObject
	 *            编码规则
	 */
	private void initMainEntity(DynamicObject dynamicObject) {
		dataModel.setValue("id", dynamicObject.get("id"));
		dataModel.setValue(BIZOBJECTID, dynamicObject.get(BIZOBJECTID));
		// 分隔符需处理空格转义符，避免页面显示有问题
		String splitsign = dynamicObject.getString(SPLITSIGN);
		// Stored separator text is converted with convertEmptyToSpecial before being shown in the
		// field.
		dataModel.setValue(SPLITSIGN, SplitsignUtil.convertEmptyToSpecial(splitsign));
		dataModel.setValue("appmode", dynamicObject.get("appmode"));
		dataModel.setValue("name", dynamicObject.getString("name"));
		boolean isfast = dynamicObject.getBoolean("isfast");
		// High-performance rules get a localized marker put in front of their name, replacing the
		// plain name set just above.
		if (isfast) {
			dataModel.setValue("name", ResManager.loadKDString("【高性能】",
					"PageShowPlugin_1", "bos-coderule-formplugin") + dynamicObject.getString("name"));
		}
		// 页面上为规则编码赋值
		dataModel.setValue(NUMBER, dynamicObject.getString(NUMBER));
		dataModel.setValue(ISADDVIEW, dynamicObject.getString(ISADDVIEW));
		dataModel.setValue("ismodifiable", dynamicObject.getString("ismodifiable"));
		dataModel.setValue("isunique", dynamicObject.getString("isunique"));
	}

	/**
	 * 分配组织
	 */
	public void showFormByOrg(String codeRuleId) {
		// A blank id means the rule has not been saved yet, so a tip is shown and no form opens.
		if (codeRuleId == null || codeRuleId.trim().length() == 0) {
			formPlugin.getView().showTipNotification(ResManager.loadKDString("规则未保存。",
					"PageShowPlugin_2", "bos-coderule-formplugin"));
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("codeRuleId", codeRuleId);
		showFormUtil.showForm("bos_coderule_org", params, null, ShowType.Modal);
	}

	/**
	 * 条件定义
	 * 
	 * @param codeRuleId
	 *            编码规则Id
	 * @param bizobject
	 *            编码规则对应的业务对象
	 * @param langName
	 *            当前系统语言
	 */
	public void showFormCondition(String codeRuleId, DynamicObject bizobject, String langName) {
		if (codeRuleId == null || codeRuleId.trim().length() == 0) {
			formPlugin.getView().showTipNotification(ResManager.loadKDString("规则未保存。",
					"PageShowPlugin_2", "bos-coderule-formplugin"));
			return;
		}
		// name是一个多语言的对象
		ILocaleString name = (ILocaleString) bizobject.get("name");
		Map<String, Object> params = new HashMap<String, Object>();
		// 转为当前系统语言
		params.put("dtname", name.get(langName));
		// The property at index 1 of the business object is passed as "dtval".
		params.put("dtval", bizobject.get(1));
		params.put("coderuleid", codeRuleId);
		showFormUtil.showForm("bos_coderulepropertydy", params, null, ShowType.Modal);
	}

	/**
	 * 基础资料编码规则最大号列表
	 */
	public void showFormMaxserial() {
		// The page id plus a fixed suffix gives each list page a distinct id per edit page. The
		// intermittent-number list below uses a different suffix.
		String unionId = formPlugin.getView().getPageId() + "maxserial";
		showFormUtil.openBillForm("bos_coderule_maxserial", unionId,
				ResManager.loadKDString("最大号列表", "PageShowPlugin_3",
						"bos-coderule-formplugin"));
	}

	/**
	 * 基础资料编码规则断号列表
	 */
	public void showFormIntermitno() {
		String unionId = formPlugin.getView().getPageId() + "intermitno";
		showFormUtil.openBillForm("bos_coderule_intermitno", unionId,
				ResManager.loadKDString("断号列表", "PageShowPlugin_4",
						"bos-coderule-formplugin"));
	}

	/**
	 * 基础资料编码规则选项
	 */
	public void showFormOptional() {
		// Reads the rule object cached by init. The six option flags are passed to the options
		// form, and the "selectOptionData" callback goes back to the form plugin.
		DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("isserialnumber", dynamicObject.getBoolean("isserialnumber"));
		params.put("islog", dynamicObject.getBoolean("islog"));
		params.put("isapporg", dynamicObject.getBoolean("isapporg"));
		params.put("isappcondition", dynamicObject.getBoolean("isappcondition"));
		params.put("isupdaterecover", dynamicObject.getBoolean("isupdaterecover"));
		params.put("ischeckcode", dynamicObject.getBoolean("ischeckcode"));
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "selectOptionData");
		showFormUtil.showForm("bos_coderule_option", params, closeCallBack, ShowType.Modal);
	}

}
