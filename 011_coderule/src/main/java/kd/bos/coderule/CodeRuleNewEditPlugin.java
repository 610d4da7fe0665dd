/*
 * Drives the code-rule edit page by handing most work to five helper objects, each built in
 * initialize with this form and its model. Each form event goes to one helper: new data sets up
 * the page, data binding restores it from the page cache, card and format clicks edit entries, and
 * field changes or closed sub-forms update the page. Toolbar items open option sub-forms or save.
 * Saving is blocked for an enabled rule or a read-only view, is validated, and needs confirmation
 * when max-serial rows exist. Closing with unsaved changes asks first.
 */
package kd.bos.coderule;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.newedit.PageCacheUtil;
import kd.bos.coderule.newedit.PageChangeEntryPlugin;
import kd.bos.coderule.newedit.PageChangePlugin;
import kd.bos.coderule.newedit.PageDataPlugin;
import kd.bos.coderule.newedit.PageShowEntryPlugin;
import kd.bos.coderule.newedit.PageShowPlugin;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 基础设置，对标新版本编码规则编辑页
 */
public class CodeRuleNewEditPlugin extends AbstractFormPlugin {

    /**
     * Field key of the business object, which the model holds as a DynamicObject; its primary key
     * selects the entity-cache entry removed in clearCache.
     */
    public static final String BIZOBJECTID = "bizobjectid";

    /**
     * All five helpers are created in initialize, so every event handler below relies on
     * initialize having run first.
     */
    private PageShowPlugin pageShowPlugin;

    private PageShowEntryPlugin pageShowEntryPlugin;

    private PageChangePlugin pageChangePlugin;

    private PageChangeEntryPlugin pageChangeEntryPlugin;

    private PageDataPlugin pageDataPlugin;

    @Override
    public void initialize() {
        // 界面初始化操作
        this.pageShowPlugin = new PageShowPlugin(this, getModel());
        this.pageShowEntryPlugin = new PageShowEntryPlugin(this, getModel());
        this.pageChangePlugin = new PageChangePlugin(this, getModel());
        this.pageChangeEntryPlugin = new PageChangeEntryPlugin(this, getModel());
        this.pageDataPlugin = new PageDataPlugin(this, getModel());

        // Toolbar item clicks arrive in itemClick, while clicks on the four controls registered
        // next arrive in click.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("addcard", "delcard", "format", "valueatributeshow");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 初始化表单（界面显示）
        pageShowPlugin.init();
    }

    @Override
    public void afterBindData(final EventObject e) {
        // 根据缓存中存在的数据，刷新界面
        final DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(this);
        // Nothing is rebuilt when the page cache holds no saved object.
        if (dynamicObject == null) {
            return;
        }
        this.pageChangePlugin.rebuildItem(dynamicObject);
    }

    @Override
    public void click(final EventObject evt) {
        // validateEditOperation shows its own tip, so a blocked click just returns.
        if (this.validateEditOperation()) {
            return;
        }

        // Keys match case-insensitively, and any other key does nothing.
        final String key = ((Control) evt.getSource()).getKey();
        if ("addcard".equalsIgnoreCase(key)) {
            this.pageChangeEntryPlugin.addEntry();
        } else if ("delcard".equalsIgnoreCase(key)) {
            this.pageChangeEntryPlugin.delEntry();
        } else if ("format".equalsIgnoreCase(key)) {
            this.pageShowEntryPlugin.showFormByFormat();
        } else if ("valueatributeshow".equalsIgnoreCase(key)) {
            this.pageShowEntryPlugin.showFormByValueatribute();
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // 根据关闭事件，进行相关操作
        this.pageChangePlugin.changeByShowForm(e);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // 根据字段变更，进行相关操作
        this.pageChangePlugin.changeByProperty(e);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        // The request language is passed on only to the business-scenario form.
        final String langName = RequestContext.get().getLang().name();
        final DynamicObject bizobject = (DynamicObject) getModel().getValue(BIZOBJECTID);
        final String codeRuleId = (String) this.getModel().getValue("id");
        // Every toolbar item needs a business object, and returning here also keeps clearCache
        // from reading a null object.
        if (this.getModel().getValue(BIZOBJECTID) == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("业务对象不能为空。", "CodeRuleNewEditPlugin_4",
                            "bos-coderule-formplugin"));
            return;
        }
        // The key is lower-cased to match the cases, and with no default case an unknown key goes
        // straight to cache clearing.
        switch (evt.getItemKey().toLowerCase()) {
            case "btn_org":
                // 适用组织
                this.pageShowPlugin.showFormByOrg(codeRuleId);
                break;
            case "btn_condition":
                // 适用业务场景
                this.pageShowPlugin.showFormCondition(codeRuleId, bizobject, langName);
                break;
            case "maxserial":
                // 指定最大号
                this.pageShowPlugin.showFormMaxserial();
                break;
            case "intermitno":
                // 中断号
                this.pageShowPlugin.showFormIntermitno();
                break;
            case "btn_option":
                // 选项
                this.pageShowPlugin.showFormOptional();
                break;
            case "btn_save": {
                // 保存
                if (this.validateEditOperation()) {
                    return;
                }

                final StringBuilder errMsg = new StringBuilder();
                // checkData writes its reasons into errMsg, which is shown as it stands.
                if (!this.pageDataPlugin.checkData(errMsg)) {
                    this.getView().showErrorNotification(errMsg.toString());
                    return;
                }
                // A blank id is a rule not yet stored, so it has no max-serial rows to check.
                if (StringUtils.isNotBlank(codeRuleId)) {
                    final DynamicObjectCollection dynamicObjects = QueryServiceHelper
                            .query("bos_coderule_maxserial", "id",
                                    new QFilter("coderuleid", "=", codeRuleId).toArray());
                    // Saving waits for the "coderule_edit" answer in confirmCallBack, and
                    // returning here also skips the cache clearing, which that callback does
                    // itself.
                    if (dynamicObjects.size() > 0) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("该规则下已有“最大号”数据， 是否确认修改规则？", "CodeRuleNewEditPlugin_5",
                                        "bos-coderule-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("coderule_edit", this));
                        return;
                    }
                }

                this.pageDataPlugin.save(codeRuleId, bizobject);
            }
        }
        // Runs after every toolbar item that gets this far, including those that only open a
        // sub-form.
        this.clearCache(bizobject, codeRuleId);

    }

    /**
     * Returns true, after showing a tip, when the rule is blocked from editing: the stored rule is
     * enabled or the form was opened in VIEW status. A rule not found in the database skips the
     * enable check.
     */
    private boolean validateEditOperation() {
        final Object codeRuleIdObj = this.getModel().getValue("id");
        if (codeRuleIdObj != null) {
            final String codeRuleId = (String) codeRuleIdObj;
            // The enable flag comes from the database, not the model, so a change on the page not
            // yet saved does not count.
            final DynamicObjectCollection query = QueryServiceHelper.query("bos_coderule", "enable",
                    new QFilter("id", "=", codeRuleId).toArray());
            if (CollectionUtils.isNotEmpty(query)) {
                final DynamicObject dynamicObject = query.get(0);
                final boolean enable = dynamicObject.getBoolean("enable");
                if (enable) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("启用中的编码规则, 不能进行编辑相关操作, 请禁用后再操作。",
                                    "CodeRuleNewEditPlugin_2", "bos-coderule-formplugin"));
                    return true;
                }
            }
        }
        // VIEW status blocks editing even for a disabled or new rule, with the same message.
        final OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW == operationStatus) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("启用中的编码规则, 不能进行编辑相关操作, 请禁用后再操作。", "CodeRuleNewEditPlugin_2",
                            "bos-coderule-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Removes the business object's entry from the ORM cache for the code-rule type, then the
     * break-number, serial-number and max-serial-number caches whose keys start with the rule id.
     * bizobject must not be null.
     */
    private void clearCache(final DynamicObject bizobject, final String codeRuleId) {
        // 增加使业务对象号缓存失效
        final DynamicObjectType type = CodeRuleUtils.getDynamicObjectType();
        final DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        final String entityId = (String) bizobject.getPkValue();
        cacheManager.removeByPrimaryKey(new Object[]{entityId});

        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), codeRuleId);
    }


    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // A read-only view cannot have unsaved changes, so it closes without asking.
        final OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW == operationStatus) {
            // 如果是查看状态，则直接接关闭即可
            return;
        }
        // The "close" marker is written in confirmCallBack before it closes the view again, so the
        // second pass gets through instead of asking once more.
        if (this.getPageCache().get("close") == null && this.getModel().getDataChanged()) {
            // This close is cancelled, and the confirm answer decides whether close is called
            // again.
            e.setCancel(true);
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("数据已经改变，是否继续退出？",
                                    "CodeRuleNewEditPlugin_3", "bos-coderule-formplugin"),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("continue_close", this));
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageboxclosedevent) {
        // 确认框回调事件
        super.confirmCallBack(messageboxclosedevent);
        // The ids match those given to the two confirms, and a No answer does nothing.
        final String callBackId = messageboxclosedevent.getCallBackId();
        if ("continue_close".equals(callBackId)
                && messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            // The marker must be set before close so that beforeClosed lets it through.
            this.getPageCache().put("close", "");
            this.getView().close();
        } else if ("coderule_edit".equals(callBackId)
                && messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            // 执行保存操作
            this.pageDataPlugin.save((String) this.getModel().getValue("id"),
                    (DynamicObject) this.getModel().getValue(BIZOBJECTID));
            // The id and business object are read again from the model, since the values held
            // during itemClick are gone by now.
            this.clearCache((DynamicObject) this.getModel().getValue(BIZOBJECTID),
                    (String) this.getModel().getValue("id"));
        }
    }
}
