/*
 * Converts the code-rule page's "entryentity" grid rows into "bos_coderule_entry" records and
 * saves them under a given code rule. saveCodeRuleEntry first reads the serial-number step from
 * the rule's existing "ruleentry" rows. It then builds one entry per grid row, copying the row's
 * field values into the entry. When a serial-number row's step differs from that earlier step,
 * updateStepForSortItems pushes the new step to every max-serial record of the rule through a
 * CodeRuleSigner.
 */
package kd.bos.coderule.newedit;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.enums.SerialBasisEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 保存编码规则
 */
public class PageDataEntryPlugin {
	public static final String FORMAT = "format";
	public static final String ATTRIBUTETYPE = "attributetype";
	/**
	 * Page data model that supplies the grid row values, which are read by row index.
	 */
	private IDataModel dataModel;

	public PageDataEntryPlugin(IDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
 	 * 将Entry实体中的数据转换为Coderule实体中的RuleEntry分录数据。
 	 */
	public void saveCodeRuleEntry(DynamicObject coderule) {
		// Stays null when the rule has no stored serial-number row, so a rule saved for the first
		// time never triggers a step update.
		Integer oldStep = null;
		DynamicObjectCollection ruleentry = coderule.getDynamicObjectCollection("ruleentry");
		if (CollectionUtils.isNotEmpty(ruleentry)) {
			// If several rows have the serial-number type, the step of the last one wins.
			for (DynamicObject dynamicObject : ruleentry) {
				String attributetype = dynamicObject.getString(ATTRIBUTETYPE);
				if (attributetype.equals(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr())) {
					oldStep = dynamicObject.getInt("step");
				}
			}
		}

		// One new entry is built for each grid row, and the array is sized to match so that every
		// slot is filled before saving.
		int rowCount = dataModel.getEntryRowCount("entryentity");
		DynamicObjectType dtEntry = EntityMetadataCache.getDataEntityType("bos_coderule_entry");
		DynamicObject[] coderuleEntryArr = new DynamicObject[rowCount];
		for (int row = 0; row < rowCount; row++) {
			DynamicObject dynamicObject = new DynamicObject(dtEntry);
			// The "id" property takes the parent rule object itself, and "seq" takes the 0-based
			// grid position.
			dynamicObject.set("id", coderule);
			dynamicObject.set("seq", row);
			dynamicObject.set(ATTRIBUTETYPE, dataModel.getValue(ATTRIBUTETYPE, row));
			// Row 0 never gets a separator, because a separator sits between a segment and the one
			// before it; the reading side in PageShowEntryPlugin also skips row 0.
			if (row != 0) {
				// The separator text is normalised by SplitsignUtil before the blank test, and a
				// blank result stores no separator with issplitsign false.
				boolean isSplitsign = StringUtils.isBlank(SplitsignUtil.convertSpecialToEmpty(dataModel.getValue("splitsignentry", row).toString()));
				if (isSplitsign) {
					dynamicObject.set("issplitsign", false);
					dynamicObject.set("splitsign", null);
				} else {
					dynamicObject.set("issplitsign", true);
					dynamicObject.set("splitsign", SplitsignUtil.convertSpecialToEmpty(dataModel.getValue("splitsignentry", row).toString()));
				}
			}
			Object fixval = dataModel.getValue("fixval", row);
			Object format = dataModel.getValue(FORMAT, row);
			// Date and system-time segments store only the date format. Other segments store the
			// fixed text if it is non-empty, else the format. If both are empty, "format" is left
			// unset.
			if (CodeRuleEntryTypeEnum.TYPE_DATE_FIELD.getTypeStr().equals(dataModel.getValue(ATTRIBUTETYPE, row).toString())
					|| CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD.getTypeStr().equals(dataModel.getValue(ATTRIBUTETYPE, row).toString())) {
				dynamicObject.set(FORMAT, format);
			} else {
				if (fixval != null && !"".equals(fixval.toString())) {
					dynamicObject.set(FORMAT, fixval);
				} else if (format != null && !"".equals(format.toString())) {
					dynamicObject.set(FORMAT, format);
				}
			}

			dynamicObject.set("attusingmode", dataModel.getValue("attusingmode", row));
			dynamicObject.set("length", dataModel.getValue("length", row));
			dynamicObject.set("step", dataModel.getValue("step", row));
			// 初始值
			dynamicObject.set("initial", dataModel.getValue("initial", row));
			dynamicObject.set("valueatribute", dataModel.getValue("valueatribute", row));
			dynamicObject.set("addchar", dataModel.getValue("addchar", row));
			dynamicObject.set("addstyle", dataModel.getValue("addstyle", row));
			dynamicObject.set("cutstyle", dataModel.getValue("cutstyle", row));
			// 流水号依据 转换为 Boolean
			Object serialbasisObj = dataModel.getValue("serialbasis", row);
			// 流水号依据字段
			int serialbasis = Integer.parseInt(serialbasisObj.toString());
			boolean issortitem = false;
			boolean isvisable = true;
			// 为流水号依据赋值
			if (SerialBasisEnum.ISNOT_BASIS.getType() == serialbasis) {
				// 为Entry实体赋值
				issortitem = false;
				isvisable = true;
			} else if (SerialBasisEnum.IS_BASIS.getType() == serialbasis) {
				// 为Entry实体赋值
				issortitem = true;
				isvisable = true;
			} else if (SerialBasisEnum.IS_BASIS_BUT_UNSHOW.getType() == serialbasis) {
				// 为Entry实体赋值
				issortitem = true;
				isvisable = false;
			}
			dynamicObject.set("issortitem", issortitem);
			dynamicObject.set("isvisable", isvisable);
			coderuleEntryArr[row] = dynamicObject;
			// The step check runs only after the entry is built, so it compares the step just read
			// from the grid against the stored one.
			if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(dynamicObject.getString(ATTRIBUTETYPE))) {
				Integer newStep = dynamicObject.getInt("step");
				if(oldStep != null){
					if (!newStep.equals(oldStep)) {
						String codeRuleId = coderule.getString("id");
						// The counters are updated before the entries are saved, and this happens
						// once per serial-number row whose step changed.
						updateStepForSortItems(codeRuleId, newStep);
					}
				}
			}
		}
		// All entries are saved in one call after the loop.
		SaveServiceHelper.save(coderuleEntryArr);
	}

	/**
	 * Loads every "bos_coderule_maxserial" record whose "coderuleid" equals the rule id, reading
	 * only "sortitemvalue". For each record it asks a signer from CodeRuleSignerFactory to apply
	 * the new step to that sort-item value. A new signer is created for each record. When there
	 * are no records, nothing happens.
	 */
	private void updateStepForSortItems(String codeRuleId, Integer newStep) {
		QFilter qf = new QFilter("coderuleid", "=", codeRuleId);
		DynamicObject[] objs = BusinessDataServiceHelper.load("bos_coderule_maxserial", "sortitemvalue", new QFilter[]{qf});
		for(DynamicObject obj : objs){
			String sortitemvalue = obj.getString("sortitemvalue");
			CodeRuleSigner codeRuleSigner=CodeRuleSignerFactory.newInstance(codeRuleId);
			codeRuleSigner.updateStep(codeRuleId,sortitemvalue,newStep);
		}
	}
}
