/*
 * List of stored maximum serial numbers per code rule and sort-item value. Before display,
 * sort-item values that hold only separator tokens are blanked. Deleting rows writes an
 * application log for each selected record and clears that rule and sort item from its number
 * generator. A custom data provider replaces each row's stored maxserial, for generators that are
 * not database-backed, with the same figure the edit form computes from the generator.
 */
package kd.bos.coderule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 流水号维护-列表
 */
public class CodeRuleMaxSerialListPlugin extends AbstractListPlugin {

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject dynamicObject : pageData) {
            String sortitemvalue = dynamicObject.getString("sortitemvalue");
            // Strips every "_split_" token and blanks the value if nothing but whitespace remains;
            // for example, "_split__split_" is shown as an empty string.
            if (StringUtils.isBlank(sortitemvalue.replaceAll("_split_", ""))) {
                dynamicObject.set("sortitemvalue", "");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (e.getSource() instanceof AbstractOperate) {
            final AbstractOperate op = (AbstractOperate) e.getSource();
            String operateKey = op.getOperateKey();
            if ("delete".equals(operateKey)) {
                Object[] primaryKeyValues = e.getListSelectedData().getPrimaryKeyValues();
                // Each selected primary key is reloaded individually to get its rule, sort item
                // and number for the log and the generator clean.
                for (Object primaryKeyValue : primaryKeyValues) {
                    String id = String.valueOf(primaryKeyValue);
                    DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load("bos_coderule_maxserial",
                            "coderuleid, sortitemvalue, maxserial", new QFilter("id", "=", id).toArray());
                    if (dynamicObjects == null || dynamicObjects.length <= 0) {
                        // This returns from the whole method, so any selected ids after a missing
                        // record are neither logged nor cleaned; the delete operation itself is
                        // not cancelled.
                        return;
                    }
                    DynamicObject dynamicObject = dynamicObjects[0];
                    DynamicObject codeRuleObj = dynamicObject.getDynamicObject("coderuleid");
                    String coderuleid = codeRuleObj.getPkValue() + "";
                    String sortitemvalue = dynamicObject.getString("sortitemvalue");

                    // 记录应用日志
                    AppLogUtil.insertAppLog(
                            dynamicObject,
                            coderuleid,
                            CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                            ResManager.loadKDString("最大号表删除", "CodeRuleMaxSerialListPlugin_0",
                                    "bos-coderule-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("依据:%s, 号码:%s",
                                    "CodeRuleMaxSerialListPlugin_1", "bos-coderule-formplugin", new Object[0]),
                                    CommonUtil.convertSortItem(sortitemvalue),
                                    dynamicObject.getString("maxserial")
                            )
                    );
                    CodeRuleSigner codeRuleSigner= CodeRuleSignerFactory.newInstance(coderuleid);
                    // Removes the generator's state for this rule and sort item, so the number
                    // shown for that pair no longer comes from this record.
                    codeRuleSigner.clean(coderuleid,dynamicObject.getString("sortitemvalue"));
                }
            }
        }
    }

    /**
     * 替换列表数据提供者，从流水号生成器读取当前最大流水号。
     *
     * @param args the args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Overrides the displayed maxserial with a value derived from the number generator. Only the
     * rows returned to the list change; stored records are not written.
     */
    private static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // All rows on a page share one entity type, so checking the first row decides whether
            // the maxserial column exists at all.
            if (!rows.get(0).getDataEntityType().getProperties().containsKey("maxserial")) {
                return rows;
            }
            // Rule infos for every row on the page are reloaded in one batch call, instead of once
            // per row inside the loop.
            List<String> codeRuleIds = rows.stream().filter(row -> row.get("coderuleid") != null)
                    .map(row -> (String) ((DynamicObject) row.get("coderuleid")).getPkValue())
                    .collect(Collectors.toList());
            String[] codeRuleIdArr = new String[codeRuleIds.size()];
            codeRuleIds.toArray(codeRuleIdArr);
            Map<String, CodeRuleInfo> codeRuleInfoMap = CodeRuleCache
                    .reloadCodeRuleByIds(codeRuleIdArr);

            for (final DynamicObject row : rows) {
                if (row.get("coderuleid") == null) {
                    continue;
                }
                CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory
                        .newInstance((String) ((DynamicObject) row.get("coderuleid")).getPkValue());
                if (!codeRuleSigner.isUseDB()) {
                    DynamicObject coderuleObj = (DynamicObject) row.get("coderuleid");
                    String coderuleid = (String) coderuleObj.getPkValue();
                    Object sortitemObj = row.get("sortitemvalue");
                    CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(coderuleid);
                    CodeRuleEntryInfo codeRuleEntryInfo = codeRuleInfo == null ? null
                            : this.getCodeRuleEntryInfo(codeRuleInfo);
                    if (codeRuleEntryInfo == null) {
                        continue;
                    }
                    // Same derivation as the edit form: the signer value minus the step, floored
                    // at 0. A rule with no sequence entry keeps its stored value.
                    long num = codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, sortitemObj + "", true);
                    num = num - codeRuleEntryInfo.getStep();
                    row.set("maxserial", num < 0 ? 0L : num);
                    // The rule reference is replaced with a fast-tagged clone, matching what the
                    // edit form does after it computes the number.
                    row.set("coderuleid", CodeRuleFastUtil.getCloneAndAddFastTag(coderuleObj));
                }
            }
            return rows;
        }

        /**
         * Same lookup as the edit form: it returns the last entry typed TYPE_SEQ, or null when
         * none exists.
         */
        private CodeRuleEntryInfo getCodeRuleEntryInfo(CodeRuleInfo codeRuleInfo) {
            CodeRuleEntryInfo codeRuleEntryInfo = null;
            for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
                if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum
                        .getEnums(codeRuleEntry.getAttributeType())) {
                    codeRuleEntryInfo = codeRuleEntry;
                }
            }
            return codeRuleEntryInfo;
        }
    }

}
