/*
 * Edit form for one stored maximum serial number of a code rule, keyed by rule and sort-item
 * value. On create and load, reloadNum fills the maxserial field from the rule's number generator,
 * unless that generator is database-backed. On save, beforeDoOperation runs its checks in order,
 * cancelling with a message at the first failure, then writes an application log and calls
 * rebuildSigner. rebuildSigner resets the generator to the entered number, refreshes the parent
 * view, cancels the save and closes the form. propertyChanged stores the old and new maxserial
 * values in the page cache so the save log can report them.
 */
package kd.bos.coderule;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 流水号维护-编辑
 */
public class CodeRuleMaxSerialEditPlugin extends AbstractBasePlugIn {

    /**
     * Field key of the code-rule reference on this form; its value is a DynamicObject whose
     * primary key is used as a String.
     */
    private static final String CODE_RULE = "coderuleid";
    public static final String SORTITEMVALUE = "sortitemvalue";

    @Override
    public void afterCreateNewData(EventObject e) {
        reloadNum();
    }

    @Override
    public void afterLoadData(EventObject e) {
        reloadNum();
    }

    /**
     * Shows the current maximum as the generator's number for this rule and sort item minus the
     * sequence step, never below 0. For example, a generator value of 11 with step 1 shows 10, and
     * a value of 0 with step 1 gives -1, which is shown as 0. Nothing is filled when no rule is
     * selected, when the generator is database-backed, or when the rule has no sequence entry.
     */
    protected void reloadNum() {
        Object codeRuleObj = this.getModel().getValue(CODE_RULE);
        if (codeRuleObj == null) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) codeRuleObj;
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(dynamicObject.getPkValue()));
        CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(codeRuleInfo);
        // 使用数据库流水号/单据号时，后续代码不需要继续执行
        if (codeRuleSigner.isUseDB()) {
            return;
        }
        Object sortitemObj = this.getModel().getValue(SORTITEMVALUE);
        CodeRuleEntryInfo codeRuleEntryInfo = this.getCodeRuleEntryInfo(codeRuleInfo);
        if (codeRuleEntryInfo != null) {
            // The sort item is turned into text by concatenation, so a null value is passed as the
            // text "null".
            long num = codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, sortitemObj + "", true);
            num = num - codeRuleEntryInfo.getStep();
            this.getModel().setValue("maxserial", num < 0 ? 0L : num);

            // 设置数忽略数据变更
            this.getModel().setDataChanged(false);

            // 设置带快速标记的编码规则副本
            this.getModel().setValue(CODE_RULE, CodeRuleFastUtil.getCloneAndAddFastTag(dynamicObject));
        }
    }

    /**
     * Returns the last rule entry whose attribute type maps to TYPE_SEQ, or null when there is
     * none; with several sequence entries the later one wins.
     */
    private CodeRuleEntryInfo getCodeRuleEntryInfo(CodeRuleInfo codeRuleInfo) {
        CodeRuleEntryInfo codeRuleEntryInfo = null;
        for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
            if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType())) {
                codeRuleEntryInfo = codeRuleEntry;
            }
        }
        return codeRuleEntryInfo;
    }

    @Override
    public void afterBindData(EventObject e) {
        // With a rule chosen, the sort-item choices are bound from the model; otherwise the
        // sortitemvalue1 control is hidden.
        if (this.getModel().getValue(CODE_RULE) != null) {
            CodeRuleUtils.bindSortItem(this.getModel());
        } else {
            this.getView().setVisible(Boolean.FALSE, "sortitemvalue1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (e.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) e.getSource();
            String operateKey = op.getOperateKey();
            if ("save".equals(operateKey)) {
                DynamicObject codeRuleObj = (DynamicObject) this.getModel().getValue(CODE_RULE);
                if (codeRuleObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入编码规则",
                            "CodeRuleMaxSerialEditPlugin_0", "bos-coderule-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Reloads the rule with only its entries and the issortitem flag, so the sort-item
                // check uses stored data rather than the form's copy.
                DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(codeRuleObj.getPkValue(),
                        "bos_coderule", "id,ruleentry,issortitem");
                DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");
                if (!this.checkSortItemExist(ruleEntry)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的流水号依据",
                            "CodeRuleMaxSerialEditPlugin_1", "bos-coderule-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // This line assumes sortitemvalue is non-null, because toString is called on it
                // directly.
                String sortItemValue = this.getModel().getValue(SORTITEMVALUE).toString();
                if (this.checkSortItemValueDuplicate(sortItemValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该流水号依据重复",
                            "CodeRuleMaxSerialEditPlugin_2", "bos-coderule-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                this.getModel().setValue(SORTITEMVALUE, sortItemValue);

                // 校验最大流水号
                Object maxserialObj = this.getModel().getValue("maxserial");
                // Rejects an empty or null value and the exact text "0"; the message tells the
                // user to delete the row instead to go back to the initial number.
                if (maxserialObj == null || StringUtils.isBlank(maxserialObj.toString()) || maxserialObj.toString().equals("0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("[最大流水号]请填入有效值, 如果要恢复到初始值, 请直接删除最大号",
                            "CodeRuleMaxSerialEditPlugin_3", "bos-coderule-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // 编码规则启用时，不允许更改最大号相关数据
                Object id = codeRuleObj.getPkValue();
                // If the query finds no row for this id, the enable check is skipped and the save
                // goes on.
                if (id != null) {
                    DynamicObjectCollection query =
                            QueryServiceHelper.query("bos_coderule", "enable", new QFilter("id", "=", (String) id).toArray());
                    if (CollectionUtils.isNotEmpty(query)) {
                        DynamicObject dynamicObject = query.get(0);
                        boolean enable = dynamicObject.getBoolean("enable");
                        if (enable) {
                            this.getView().showTipNotification(ResManager.loadKDString("启用中的编码规则, 不能进行编辑相关操作, 请禁用后再操作。",
                                    "CodeRuleMaxSerialEditPlugin_4", "bos-coderule-formplugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                    }
                }

                DynamicObject dataEntity = this.getModel().getDataEntity();

                // 记录应用日志
                String oldValue = this.getPageCache().get("pagecache_coderule_oldValue");
                String newValue = this.getPageCache().get("pagecache_coderule_newValue");
                if (StringUtils.isEmpty(oldValue)) {
                    oldValue = dataEntity.getString("maxserial");
                }
                if (StringUtils.isEmpty(newValue)) {
                    newValue = dataEntity.getString("maxserial");
                }
                AppLogUtil.insertAppLog(
                        dataEntity,
                        codeRule.getPkValue() + "",
                        CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
                        ResManager.loadKDString("最大号编辑", "CodeRuleMaxSerialEditPlugin_5",
                                "bos-coderule-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("依据:%s, 修改前号码:%s, 修改后号码:%s",
                                "CodeRuleMaxSerialEditPlugin_6", "bos-coderule-formplugin", new Object[0]),
                                CommonUtil.convertSortItem(sortItemValue),
                                oldValue,
                                newValue)
                );

                // 按新的最大号重置流水号生成器
                this.rebuildSigner(codeRuleObj, e);
            }
        }
    }

    /**
     * Parses maxserial with Long.parseLong, so an empty value resets the generator to 0. It
     * returns without cancelling, leaving the normal save to run, when the rule is not found in
     * the cache or the generator is database-backed. Otherwise the reset takes the place of the
     * save: the operation is cancelled, the changed flag is cleared and the form closes.
     */
    protected void rebuildSigner(DynamicObject codeRuleObj, BeforeDoOperationEventArgs e) {
        Object sortitemObj = this.getModel().getValue(SORTITEMVALUE);
        Object maxserialObj = this.getModel().getValue("maxserial");
        long maxserial = 0;
        if (maxserialObj != null) {
            String maxserialStr = maxserialObj.toString();
            if (StringUtils.isNotEmpty(maxserialStr)) {
                maxserial = Long.parseLong(maxserialStr);
            }
        }
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(codeRuleObj.getPkValue()));
        if (codeRuleInfo == null) {
            return;
        }
        CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(codeRuleInfo);
        // 使用数据库流水号/单据号时，后续代码不需要继续执行
        if (codeRuleSigner.isUseDB()) {
            return;
        }
        codeRuleSigner.reset(codeRuleInfo.getId(), sortitemObj + "", maxserial);
        // The parent view is refreshed and sent the form action so its list shows the new maximum.
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
        e.setCancel(true);
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. Each edit overwrites both cache keys, so
        // after edits 5→6→7 the cache holds old 6 and new 7.
        String proName = e.getProperty().getName();
        if (proName.equalsIgnoreCase("maxserial")) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (oldValue != null) {
                this.getPageCache().put("pagecache_coderule_oldValue", oldValue.toString());
            }
            if (newValue != null) {
                this.getPageCache().put("pagecache_coderule_newValue", newValue.toString());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("save".equals(e.getOperateKey())) {
            DynamicObject codeRuleObj = (DynamicObject) this.getModel().getValue(CODE_RULE);
            if (codeRuleObj != null) {
                // Clears the cached rule data for this rule id after a save that was not
                // cancelled, then closes the form.
                CodeRuleUtils.clearCache(new String[]{(String) codeRuleObj.getPkValue()});
            }
            this.getView().close();
        }
    }

    /**
     * 确认所选流水号是否存在，如果存在，是否异常
     *
     * @param ruleentry 规则分录数据
     * @return boolean
     */
    private boolean checkSortItemExist(DynamicObjectCollection ruleentry) {
        // Returns false only in the case described below; every other combination passes.
        boolean sortitemAtRule = this.isSortitemAtRule(ruleentry);

        // Invalid only when the rule has no sort-item entry but a sort-item value was still given;
        // a blank value (the table keeps none as " ") passes.
        if (!sortitemAtRule && !StringUtils.isBlank((String) this.getModel().getValue("sortitemvalue1"))) {
            return false;
        }
        return true;
    }


    /**
     * 判断规则分录中是否存在流水号依据
     *
     * @param ruleentry 规则分录数据
     * @return boolean
     */
    private boolean isSortitemAtRule(DynamicObjectCollection ruleentry) {
        // True as soon as any entry has issortitem set; an empty collection gives false.
        for (DynamicObject rule : ruleentry) {
            if (rule.getBoolean("issortitem")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查流水号依据是否重复
     *
     * @param sortItemValue 流水号依据
     * @return boolean false表示不重复， true表示重复
     */
    private boolean checkSortItemValueDuplicate(String sortItemValue) {
        // Finds stored maximum-serial records with the same sort-item value for the same rule.
        QFilter qf = new QFilter("sortitemvalue", "=", sortItemValue);
        qf.and("coderuleid", "=", (String) ((DynamicObject) this.getModel().getValue(CODE_RULE)).getPkValue());
        DynamicObject[] objs = BusinessDataServiceHelper.load("bos_coderule_maxserial", "id", new QFilter[]{qf});
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }
        Object pkValue = objs[0].getPkValue();
        // Only the first match is compared. If its id equals the record being edited, the match is
        // that record itself and is not counted as a duplicate.
        return !pkValue.equals(this.getModel().getValue("id"));
    }
}
