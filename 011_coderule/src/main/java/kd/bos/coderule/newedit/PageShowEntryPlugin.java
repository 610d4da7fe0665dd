/*
 * Fills the code-rule page's "entryentity" grid from stored rule entries and opens the pickers
 * that fill single grid cells. initRuleEntry adds grid rows and then copies each stored entry into
 * its row by index, through EntryUtil for defaults and AttributetypeUtil for attribute names. The
 * two show methods open modal forms through ShowFormUtil for the grid's current row. Their close
 * callbacks, "selectDateFormat" and "selectValueatribute", are delivered to the owning form
 * plugin. All helpers are built over the same form plugin and data model, so they read and write
 * the same page state.
 */
package kd.bos.coderule.newedit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.enums.SerialBasisEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 编码规则页面-规则明细分录
 */
public class PageShowEntryPlugin {
	public static final String ENTRYENTITY = "entryentity";
	public static final String ATTRIBUTETYPE = "attributetype";
	public static final String FORMAT = "format";
	public static final String ATTUSINGMODE = "attusingmode";
	public static final String VALUEATRIBUTE = "valueatribute";
	public static final String SERIALBASIS = "serialbasis";

	/**
	 * Owning form plugin, used for the view (notifications) and as the target of close callbacks.
	 */
	private AbstractFormPlugin formPlugin;
	private IDataModel dataModel;

	private AttributetypeUtil attributetypeUtil;
	private ShowFormUtil showFormUtil;
	private EntryUtil entryUtil;

	/**
	 * Each helper is given the same plugin and model, so values set by one are visible to the
	 * others.
	 */
	public PageShowEntryPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
		this.formPlugin = formPlugin;
		this.dataModel = dataModel;
		this.attributetypeUtil = new AttributetypeUtil(formPlugin, dataModel);
		this.showFormUtil = new ShowFormUtil(formPlugin, dataModel);
		this.entryUtil = new EntryUtil(formPlugin, dataModel);
	}

	/**
	 * 将CodeRule的RuleEntry分录数据转换为页面容器中的entryentity分录数据。
	 */
	public void initRuleEntry(DynamicObject dynamicObject, DynamicObjectCollection ruleentrys, DynamicObject bizobject) {
		// 数据转换
		initRuleEntryWithNum(ruleentrys.size());
		for (int row = 0; row < ruleentrys.size(); row++) {
			initRuleEntry(dynamicObject, ruleentrys.get(row), bizobject, row);
		}
	}

	private void initRuleEntryWithNum(int count) {
		for (int i = 0; i < count - 1; i++) {
			dataModel.createNewEntryRow(ENTRYENTITY);
		}
	}

	/**
	 * 初始化编码规则的分录。转值方式
	 * 
	 * @param dynamicObject
	 *            编码规则
	 * @param dynamicObjectEntry
	 *            编码规则分录
	 * @param entryNo
	 *            分录序号
	 */
	private void initRuleEntry(DynamicObject dynamicObject, DynamicObject dynamicObjectEntry,
			DynamicObject bizObject, int entryNo) {
		// The type is applied to the row's layout and defaults before any stored value is set. The
		// stored values written after this then replace those defaults.
		int attributetype = dynamicObjectEntry.getInt(ATTRIBUTETYPE);
		entryUtil.formatEntry(entryNo, "" + attributetype);
		entryUtil.initDefaultValueFormEntry(entryNo, "" + attributetype, true);
		dataModel.setValue(ATTRIBUTETYPE, attributetype, entryNo);
		//设置固定文本
		dataModel.setValue("fixval", dynamicObjectEntry.get(FORMAT), entryNo);
		// 设置日期格式
		dataModel.setValue(FORMAT, dynamicObjectEntry.get(FORMAT), entryNo);
		// 手动状态，临时自动
		dataModel.setValue(ATTUSINGMODE, dynamicObjectEntry.get(ATTUSINGMODE), entryNo);
		//流水号长度
		dataModel.setValue("length", dynamicObjectEntry.get("length"), entryNo);
		dataModel.setValue("initial", dynamicObjectEntry.get("initial"), entryNo);
		dataModel.setValue("step", dynamicObjectEntry.get("step"), entryNo);
		dataModel.setValue(VALUEATRIBUTE, dynamicObjectEntry.get(VALUEATRIBUTE), entryNo);
		dataModel.setValue("addchar", dynamicObjectEntry.get("addchar"), entryNo);
		// The stored booleans become 1 or 0 for the grid's addstyle and cutstyle cells.
		dataModel.setValue("addstyle", dynamicObjectEntry.getBoolean("addstyle") ? 1 : 0, entryNo);
		dataModel.setValue("cutstyle", dynamicObjectEntry.getBoolean("cutstyle") ? 1 : 0, entryNo);
		// Dynamic_Object 值拷贝
		dataModel.setValue("entryid", dynamicObjectEntry.getPkValue(), entryNo);
		// 设置规则使用状态
		dataModel.setValue("isnonbreak", dynamicObject.getBoolean("isnonbreak"), entryNo);

		//设置分隔符
		if (entryNo != 0) {
			String splitsignentry = dynamicObjectEntry.getString("splitsignentry");
			dataModel.setValue("splitsignentry", SplitsignUtil.convertEmptyToSpecial(splitsignentry), entryNo);
		}

		// 根据字段ID获取属性名称
		String attributetypeStr = "" + attributetype;
		// Only business-field, date-field and list-field segments have an attribute id to resolve.
		// The name is looked up using the business object's number and the stored "valueatribute".
		if (attributetypeStr.equals(CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD.getTypeStr())
				|| attributetypeStr.equals(CodeRuleEntryTypeEnum.TYPE_DATE_FIELD.getTypeStr())
				|| attributetypeStr.equals(CodeRuleEntryTypeEnum.TYPE_LIST_FIELD.getTypeStr())) {
			String attrName = attributetypeUtil.getAttrNameById(attributetype, bizObject.getString("number"),
					dynamicObjectEntry.getString(VALUEATRIBUTE));
			dataModel.setValue("valueatributeshow", attrName, entryNo);
		}

		// 流水号位数未插值至 流水号位数
		if (StringUtils.isNotBlank(dynamicObjectEntry.getString(ATTUSINGMODE))) {
			// 手动需要赋值,需进行赋值
			entryUtil.formatEntryFullValue(entryNo);
		}
		// 确定【流水号依据】值的方法：
		// 如果【是否分流水号】== false && 【是否显示在编码值中】== true ：转值后【流水号依据】==【不作为流水号依据】
		// 如果【是否分流水号】== true && 【是否显示在编码值中】== true ：转值后【流水号依据】==【作为流水号依据】
		// 如果【是否分流水号】== true && 【是否显示在编码值中】== false：转值后【流水号依据】==【作为流水号依据且编码值不显示】
		boolean issortitem = dynamicObjectEntry.getBoolean("issortitem");
		boolean isvisable = dynamicObjectEntry.getBoolean("isvisable");
		// Both flags false matches no serial-basis option. A tip is shown, and "serialbasis" keeps
		// whatever the defaults set earlier.
		if (!issortitem && isvisable) {
			dataModel.setValue(SERIALBASIS, SerialBasisEnum.ISNOT_BASIS.getType(), entryNo);
		} else if (issortitem && isvisable) {
			dataModel.setValue(SERIALBASIS, SerialBasisEnum.IS_BASIS.getType(), entryNo);
		} else if (issortitem && !isvisable) {
			dataModel.setValue(SERIALBASIS, SerialBasisEnum.IS_BASIS_BUT_UNSHOW.getType(), entryNo);
		} else {
			// 提示流水号依据数据错误
			formPlugin.getView().showTipNotification(ResManager.loadKDString("流水号依据数据错误",
					"PageShowEntryPlugin_0", "bos-coderule-formplugin"));
		}

	}

	/**
	 * 日期格式显示
	 */
	public void showFormByFormat() {
		// The current row index goes to the date-format form, so the "selectDateFormat" callback
		// can write the chosen format back to that row.
		int row = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("currentRow", row);
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "selectDateFormat");
		showFormUtil.showForm("bos_coderule_dateformat", params, closeCallBack, ShowType.Modal);
	}

	/**
	 * 属性值显示
	 */
	public void showFormByValueatribute() {
		int row = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
		// A business object is required, because the attribute picker is built from its type.
		if (dataModel.getValue(PageShowPlugin.BIZOBJECTID) == null) {
			formPlugin.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。",
					"PageShowEntryPlugin_2", "bos-coderule-formplugin"));
			return;
		}
		DynamicObject bizobject = (DynamicObject) dataModel.getValue(PageShowPlugin.BIZOBJECTID);
		// The grid's attribute-type cell holds a String here, and it is parsed to an int.
		int attributetype = Integer.parseInt((String) dataModel.getValue(ATTRIBUTETYPE, row));
		Map<String, Object> params = new HashMap<String, Object>();
		// 动态实体Id
		params.put("dynamicObjectType", bizobject.get(1));
		// 属性类型
		params.put(ATTRIBUTETYPE, attributetype);
		// 行数
		params.put("currentRow", row);
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "selectValueatribute");
		showFormUtil.showForm("bos_coderule_attr", params, closeCallBack, ShowType.Modal);
	}

}
