/*
 * Manages the country list. It puts the preset-data toolbar buttons (update guide, update log,
 * enable and disable update notifications) behind an update-right check. Before "enable", it drops
 * selected rows whose name already belongs to another enabled country and caches their numbers
 * under "number"; afterDoOperation turns each cached number into an error. Before "delete", it
 * drops rows flagged as system preset data and caches their numbers under a per-user key;
 * handleAfterDelete reports them and clears that key. Hyperlink clicks open the view operation for
 * system rows and the modify operation for the others.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 国家列表插件
 */
public class CountryListPlugin extends AbstractListPlugin {
    private static final Log LOGGER = LogFactory.getLog(CountryListPlugin.class);
    private static final String APP_ID = "basedata";
    private static final String OPERATION_KEY_VIEW = "view";
    private static final String OPERATION_KEY_MODIFY = "modify";
    /**
     * Used to ask whether a country is system preset data, looked up by number before delete and
     * by id on hyperlink clicks.
     */
    private final CountryService service = new CountryService();
    /**
     * Suffix of the page-cache key. The full key is login IP plus user id plus this constant;
     * handleBeforeDelete writes it and handleAfterDelete reads and then removes it.
     */
    private static final String IS_SYSTEM_COUNTRY_CACHE = "is_system_delete_numbers_country_cache";
    /**
     * Permission item passed to PermissionUtil.hasRight in itemClick. All four preset-data buttons
     * require it.
     */
    private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";
    private static final String TBL_PRESET = "tblpreset";
    private static final String SOURCE = "source";
    private static final String PRESET_GUIDE_ENTRY = "bd_predata_guide";

    @Override
    public void initialize() {
        // Registers this plugin for clicks on the tblpreset control, which itemClick handles
        // together with the other preset-data buttons.
        addClickListeners(TBL_PRESET);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The right is checked once per click, before the switch, even for item keys that no case
        // handles. When the right is missing, each case shows the same error and returns.
        boolean hasUpdateRight = PermissionUtil.hasRight(APP_ID, "bd_country", PERM_ITEM_UPDATE);
        switch (evt.getItemKey()) {
            case TBL_PRESET:
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限！", "CountryListPlugin_3", "bos-bd-formplugin"));
                    return;
                }
                // 开启预置数据更新向导
                FormShowParameter parameter = new FormShowParameter();
                // The modal guide form receives the entity number bd_country as its SOURCE custom
                // parameter.
                parameter.setFormId(PRESET_GUIDE_ENTRY);
                parameter.setCustomParam(SOURCE, "bd_country");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
                break;
            case "btn_update_log":
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限！", "CountryListPlugin_3", "bos-bd-formplugin"));
                    return;
                }
                // 开启预置数据更新日志
                ListShowParameter listShowParameter = new ListShowParameter();
                // Opens the preset version log list in a new main tab, passing the same SOURCE
                // parameter as the guide.
                listShowParameter.setBillFormId("bd_preset_version_log");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParam(SOURCE, "bd_country");
                getView().showForm(listShowParameter);
                break;
            case "btn_enable_notify":
                // 启用预置数据更新通知
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限！", "CountryListPlugin_3", "bos-bd-formplugin"));
                    return;
                }
                // Stores isusepresetdata as true first, then swaps the buttons so only the disable
                // button stays visible.
                saveBillParameter(Boolean.TRUE);
                changeNotifyButtonGroup(Boolean.TRUE);
                // 更新通知面板
                Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify("bd_country");
                if (unUpdateVersionId != 0L) {
                    getView().getParentView().setVisible(Boolean.TRUE, "presetnotifyflexpanel");
                    getView().getParentView().getPageCache().put("latestId", unUpdateVersionId.toString());
                    getView().sendFormAction(getView().getParentView());
                }
                getView().showSuccessNotification(ResManager.loadKDString("启用更新通知成功。", "CountryListPlugin_4", "bos-bd-formplugin"));
                break;
            case "btn_disable_notify":
                if (!hasUpdateRight) {
                    getView().showErrorNotification(ResManager.loadKDString("没有更新权限！", "CountryListPlugin_3", "bos-bd-formplugin"));
                    return;
                }
                // Mirrors the enable case: stores false and shows only the enable button. The
                // parent panel is hidden without checking for pending versions.
                saveBillParameter(Boolean.FALSE);
                changeNotifyButtonGroup(Boolean.FALSE);
                // 更新通知面板
                getView().getParentView().setVisible(Boolean.FALSE, "presetnotifyflexpanel");
                getView().sendFormAction(getView().getParentView());
                getView().showSuccessNotification(ResManager.loadKDString("禁用更新通知成功。", "CountryListPlugin_5", "bos-bd-formplugin"));
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success=true;
        if ("enable".equalsIgnoreCase(operateKey)){
            // Holds the JSON array written by cancleSelectdRows during beforeDoOperation. A blank
            // value or "[]" means no row was dropped. For example, ["C01","C02"] yields two
            // errors, each prefixed with its number.
            String numbers = getPageCache().get("number");
            if(StringUtils.isNotBlank(numbers) && !"[]".equals(numbers)){
                List<Object> objects = JSONObject.parseArray(numbers, Object.class);
                List<OperateErrorInfo> operateErrorInfos=new ArrayList<>(10);

                for(int i=0;i<objects.size();i++){
                    OperateErrorInfo errorInfo=new OperateErrorInfo();
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setMessage(objects.get(i)+": "+ResManager.loadKDString("已存在该国家，不允许启用","CountryListPlugin_0","bos-bd-formplugin"));
                    operateErrorInfos.add(errorInfo);
                    // Any single dropped row marks the whole enable validate result as failed.
                    success=false;
                }
                if(!operateErrorInfos.isEmpty()){
                    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    ValidateResult enableValidateResult=new ValidateResult();
                    enableValidateResult.setValidatorKey("enable");
                    enableValidateResult.setSuccess(success);
                    enableValidateResult.setAllErrorInfo(operateErrorInfos);
                    // Adds one per dropped row to the bill count. A count of 2 with one dropped
                    // number becomes 3, so the dropped rows appear in the result totals.
                    operationResult.setBillCount(operationResult.getBillCount()+objects.size());

                    String validKey=ResManager.loadKDString("启用","CountryListPlugin_2","bos-bd-formplugin");
                    // The errors are registered under the localized label for "enable", with
                    // validator key "enable".
                    validateResult.addValidateError(validKey,enableValidateResult);
                    afterDoOperationEventArgs.getOperationResult().setValidateResult(validateResult);
                }
            }
        }else if("delete".equals(operateKey)){
            handleAfterDelete(afterDoOperationEventArgs);
        }
    }
    /**
     * Reads back the numbers saved by handleBeforeDelete and adds a failed "delete" validate
     * result with one error per number. The bill count grows by the size of the set. A missing or
     * empty cache gives an empty set, but the result is still added. Exceptions are logged and
     * swallowed, and the finally block removes the cache key in every case.
     */
    private void handleAfterDelete(AfterDoOperationEventArgs args){
        RequestContext rc=RequestContext.get();
        IPageCache pageCache = getPageCache();
        try {
            Set<String> errorNumberSet=new HashSet<>(16);
            String errorNumberSetString = pageCache.get(rc.getLoginIP()+rc.getUserId()+IS_SYSTEM_COUNTRY_CACHE);
            if(kd.bos.util.StringUtils.isNotEmpty(errorNumberSetString)){
                // Deserializes the JSON array written in handleBeforeDelete back into a set of
                // numbers.
                errorNumberSet=JSON.parseObject(errorNumberSetString, new TypeReference<Set<String>>() {},
                        new Feature[0]);
            }
            List<OperateErrorInfo> operateErrorInfos=new ArrayList<>(10);
            errorNumberSet.forEach(number ->{
                OperateErrorInfo errorInfo=new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s：该数据为厂商预置数据，不允许删除。",
                        "AdminDivisionTreeListPlugin_7","bos-bd-formplugin",number));
                operateErrorInfos.add(errorInfo);
            });
            OperationResult operationResult = args.getOperationResult();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            ValidateResult validateResult=new ValidateResult();
            validateResult.setValidatorKey("delete");
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(ResManager.loadKDString("删除","AdminDivisionTreeListPlugin_9","bos-bd-formplugin"), validateResult);
            // As in the enable branch, the bill count includes the rows that were dropped before
            // deletion.
            operationResult.setBillCount(operationResult.getBillCount()+errorNumberSet.size());
            args.getOperationResult().setValidateResult(validateResultCollection);
        }catch (Exception e){
            LOGGER.error(e.getMessage(), e);
        }finally {
            // Runs even after a parse failure, so numbers from one delete are never reported for
            // the next one.
            getPageCache().remove(rc.getLoginIP()+rc.getUserId()+IS_SYSTEM_COUNTRY_CACHE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Status-change operations first pass checkSelectedRows. When that check fails, the method
        // returns at once and also skips the FormOperate delete check below.
        if (source instanceof StatusConvert) {
            Boolean checked = checkSelectedRows(args);
            if (!checked) {
                return;
            }
            String operateKey = ((StatusConvert) source).getOperateKey();
            if ("enable".equals(operateKey)) {
                // Only "enable" goes on to drop duplicate-name rows. Other status conversions keep
                // their selection.
                cancleSelectdRows(args);
            }
        }
        // A separate check from the StatusConvert block. A delete issued as a FormOperate has its
        // system rows removed before it runs.
        if(args.getSource() instanceof FormOperate){
            FormOperate formOp = (FormOperate)args.getSource();
            String operateKey = formOp.getOperateKey();
            if(operateKey.equals("delete")){
                handleBeforeDelete(args);
            }
        }

    }
    /**
     * Uses the iterator to remove each selected row whose number isSystemFromNumber reports as
     * system data (flag 1), so the delete runs only on the remaining rows. The removed numbers are
     * always cached, as "[]" when none were removed, for handleAfterDelete.
     */
    private void handleBeforeDelete(BeforeDoOperationEventArgs args){
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Iterator<ListSelectedRow> it=listSelectedData.iterator();
        Set<String> errorNumberSet=new HashSet<>(16);
        while (it.hasNext()){
            ListSelectedRow selectedRow = it.next();
            if(service.isSystemFromNumber(selectedRow.getNumber(),1)){
                errorNumberSet.add(selectedRow.getNumber());
                it.remove();
            }
        }
        RequestContext rc=RequestContext.get();
        getPageCache().put(rc.getLoginIP()+rc.getUserId()+IS_SYSTEM_COUNTRY_CACHE, JSON.toJSONString(errorNumberSet));
    }
    /**
     * Rejects only "enable" (case-insensitive) with a null or empty selection, setting a cancel
     * message and returning FALSE. Any other operate key returns TRUE.
     */
    private Boolean checkSelectedRows(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        String optKey = ((StatusConvert) source).getOperateKey();
        if ("enable".equalsIgnoreCase(optKey)) {
            if (listSelectedData == null || listSelectedData.size() <= 0) {
                args.setCancelMessage(ResManager.loadKDString("请选择要执行的数据", "CountryListPlugin_1", "bos-bd-formplugin"));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * For each selected row, looks for another bd_country record (a different id) with the same
     * name that is already enabled. If one exists, the row's number is recorded and the row is
     * removed from the selection. For example, enabling a second record named X while X is enabled
     * drops it. The list is cached only when the selection is non-empty.
     */
    private void cancleSelectdRows(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedDatas = args.getListSelectedData();
        if ( selectedDatas != null && selectedDatas.size() != 0) {
            List<Object> numbers=new ArrayList<>(10);
            Iterator<ListSelectedRow> iterator = selectedDatas.iterator();
            while (iterator.hasNext()) {
                ListSelectedRow dataEntity = iterator.next();
                QFilter nameQ = new QFilter("name", "=", dataEntity.getName());
                QFilter enableQ = new QFilter("enable", "=", "1");
                QFilter idQ = new QFilter("id", "!=", dataEntity.getPrimaryKeyValue());
                // Loads only the enable field, because only the existence of a match matters. This
                // issues one query per selected row.
                DynamicObject[] enables = BusinessDataServiceHelper.load("bd_country", "enable",
                        new QFilter[] { nameQ, enableQ ,idQ});
                if (enables != null && enables.length > 0) {
                     numbers.add(dataEntity.getNumber());
                    iterator.remove();
                }
            }
            getPageCache().put("number",JSONObject.toJSONString(numbers));
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            IListView listView = (IListView) this.getView();
            // In a list whose root control key ends with "f7", the default hyperlink behaviour is
            // kept.
            if (listView.getRootControl().getKey().endsWith("f7")) {
                super.billListHyperLinkClick(args);
                return;
            }
            // Otherwise the default handling is cancelled. The current row opens with the view
            // operation if it is system data (flag 0) and with modify if not. Any exception is
            // logged, and the click then does nothing more.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow selectedRowInfo = billList.getCurrentSelectedRowInfo();
            String id = selectedRowInfo.getPrimaryKeyValue().toString();
            if (service.isSystemFromId(id,0)) {
                this.getView().invokeOperation(OPERATION_KEY_VIEW);
            } else {
                this.getView().invokeOperation(OPERATION_KEY_MODIFY);
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Each data bind reads the stored isusepresetdata parameter to decide which notification
        // button is shown.
        Boolean isUsePresetData = (Boolean) SystemParamServiceHelper.getBillParameter("bd_country", "isusepresetdata");
        changeNotifyButtonGroup(isUsePresetData);
    }
    /**
     * 保存预置数据单据参数
     *
     * @param isUsePresetData
     */
    private void saveBillParameter(Boolean isUsePresetData) {
        try {
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put("isusepresetdata", isUsePresetData);
            // Failures to save the parameter are logged only. The callers still swap the buttons
            // and report success.
            ParameterWriter.saveBillParameter("bd_country", paramMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * 改变按钮显隐
     * @param isUsePresetData
     */
    private void changeNotifyButtonGroup(Boolean isUsePresetData) {
        // The two buttons are always set to opposite visibility, so exactly one of them shows.
        getView().setVisible(!isUsePresetData, "btn_enable_notify");
        getView().setVisible(isUsePresetData, "btn_disable_notify");
    }
}
