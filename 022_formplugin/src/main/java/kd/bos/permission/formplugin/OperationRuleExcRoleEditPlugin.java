/*
 * Lets a user edit the exception roles of one operation rule object, whose id comes in as the
 * custom parameter CustParam_OperationRuleObjId. When the form's data is created, the stored
 * perm_exceptrole records fill the entry "entryentity", one row per record holding its id (infoid)
 * and role. The toolbar opens a multi-select role list whose returned selection replaces the
 * entry, or deletes the selected rows. OK replaces the stored records with the entry's rows in one
 * transaction, clears the operation rule caches and closes the form. Non-admin users may open the
 * form only from two parent forms.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 操作规则插件-排除角色
 *
 */
public class OperationRuleExcRoleEditPlugin extends AbstractFormPlugin {

    /**
     * Records the failures of the delete and save steps in saveExcRoleInfo before they are rolled
     * back and reported.
     */
    private Log logger = LogFactory.getLog(OperationRuleExcRoleEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnnew", "btndel", "btnok", "btncancel");
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Super users and admin users always get through; any other user is refused unless the form
     * was opened from one of two parent forms.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //操作规则列表、或者是界面设计器过来的缺省操作规则之外，其余都不行
        //如果是超级管理员，放行
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            return;
        }
        //如果是管理员，放行
        if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            return;
        }
        String formId = e.getFormShowParameter().getParentFormId();
        // A null parent id also cancels, so for example an ordinary user opening the form
        // directly, with no parent form, gets the no-access message instead of the page.
        if (formId == null || (!formId.equals("perm_operationruleassign") && !formId.equals("ide_formdesigner"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "ExceptRoleEditPlugin_0", "bos-permission-formplugin"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            // The form is closed inside saveExcRoleInfo only after a successful save. Errors surface
            // as the notification raised inside saveExcRoleInfo.
            if (key.equals("btnok")) {
                saveExcRoleInfo();
            } else if (key.equals("btncancel")) {
                this.getView().close();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btnnew")) {
            // The role list opens with the roles now in the entry preselected, and the "btnnew"
            // callback key sends the user's selection to closedCallBack.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true);
            Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(this.getModel(), "entryentity", "role");
            lsp.setSelectedRows(rowIdSet.toArray());
            lsp.setCloseCallBack(new CloseCallBack(this, "btnnew"));
            this.getView().showForm(lsp);
        } else if (itemKey.equals("btndel")) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // Row indexes come from the client's selection state of the entry; with nothing
            // selected the array is empty and no row is removed.
            int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
            if (rowIndexs.length > 0) {
                this.getModel().deleteEntryRows("entryentity", rowIndexs);
            }
        }
    }

    /**
     * Replaces every exception-role record of the rule object given by
     * CustParam_OperationRuleObjId with the rows now in the entry. The delete and the insert run
     * in one transaction, and an error in either is logged, rolls both back and is reported as an
     * error notification.
     */
    private void saveExcRoleInfo() {
        //保存例外角色信息
        try {
            // Both the delete filter and every inserted record use this id, so the save only ever
            // touches the records of the rule object the form was opened for.
            String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
            MainEntityType met = EntityMetadataCache.getDataEntityType("perm_exceptrole");
            //先删除旧数据再新增
            try (TXHandle replaceTx = TX.required()) {
                try {
                    // This step removes all stored records of the rule object first, so rows
                    // dropped from the entry disappear and kept rows are written again as new
                    // records rather than updated.
                    try (TXHandle deleteTx = TX.required()) {
                        try {
                            //将原始所有数据进行删除
                            DeleteServiceHelper.delete("perm_exceptrole", new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)});
                        } catch (Exception e) {
                            logger.error("删除例外角色失败 e = ", e);
                            deleteTx.markRollback();
                            throw e;
                        }
                    }

                    DynamicObjectCollection newDoc = this.getModel().getEntryEntity("entryentity");
                    // With an empty entry only the delete runs, so saving an empty list removes
                    // every exception role of the rule object.
                    if (!CollectionUtils.isEmpty(newDoc)) {
                        ArrayList<DynamicObject> listForInsertObj = new ArrayList<>(newDoc.size());
                        for (int i = 0; i < newDoc.size(); ++i) {
                            //数据进行插入
                            DynamicObject forSaveObj = new DynamicObject(met, null);
                            forSaveObj.set("operationruleobj", opRuleObjId);
                            // Only the primary key of each row's role is copied; the row's infoid
                            // is not reused, so every saved record is new.
                            forSaveObj.set("role", newDoc.get(i).getDynamicObject("role").getPkValue());
                            listForInsertObj.add(forSaveObj);
                        }
                        try (TXHandle saveTx = TX.required()) {
                            try {
                                SaveServiceHelper.save(listForInsertObj.toArray(new DynamicObject[0]));
                                // After the save, each entry row's infoid is set to the id of the
                                // new record that holds the same role.
                                updateId2Model(listForInsertObj);
                            } catch (Exception e) {
                                logger.error("保存例外角色失败 e = ", e);
                                saveTx.markRollback();
                                throw e;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Marking the outer transaction as well and rethrowing means a failed delete
                    // or insert undoes both steps, and the outer catch shows the error and leaves
                    // the form open.
                    replaceTx.markRollback();
                    throw e;
                }
            }
            // The caches are cleared only after the transaction block has closed without an error,
            // so a failed save leaves them untouched.
            CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
            CacheMrg.clearCache(CacheMrg.getType4OperationRule());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OperationRuleExcRoleEditPlugin_2",
                    "bos-permission-formplugin"), 3000);
            this.getView().close();
        } catch (Exception e) {
            logger.error("特殊数据权限-例外角色 保存出错：", e);
            this.getView().showErrorNotification(ResManager.loadKDString("保存出错：", "OperationRuleExcRoleEditPlugin_1", "bos-permission-formplugin") + e.getMessage());
        }
    }

    /**
     * Matches by role id: for each entry row the first saved object with the same role gives its
     * id to that row's infoid. A row with no match keeps its old value, and with duplicate roles
     * every such row gets the id of the first matching object.
     */
    private void updateId2Model(ArrayList<DynamicObject> listForInsertObj) {
        // 将获取到保存之后的主键，赋值给界面的中的infoid字段
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entry.size(); ++i) {
            DynamicObject row = entry.get(i);
            for (DynamicObject savedObj : listForInsertObj) {
                String savedId = savedObj.getString("id");
                String savedExcUserId = savedObj.getString("role");
                String rowExcUserId = row.getDynamicObject("role").getString("id");
                // With three rows and three saved objects this compares up to nine pairs, and the
                // break stops at the first match for each row.
                boolean equal = savedExcUserId.equals(rowExcUserId);
                if (equal) {
                    this.getModel().setValue("infoid", savedId, i);
                    break;
                }
            }
        }
    }

    private void updateIdToModel(ArrayList<DynamicObject> listSavedObj) {
        // 将获取到保存之后的主键，赋值给界面的中的infoid字段
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entry.size(); ++i) {
            DynamicObject row = entry.get(i);
            String rowId = row.getString("infoid");
            if (!StringUtils.isNotEmpty(rowId) || "0".equals(rowId)) {
                for (DynamicObject savedObj : listSavedObj) {
                    String savedId = savedObj.getString("id");
                    String savedExcUserId = savedObj.getString("role");
                    String rowExcUserId = row.getDynamicObject("role").getString("id");
                    boolean equal = savedExcUserId.equals(rowExcUserId);
                    if (equal) {
                        this.getModel().setValue("infoid", savedId, i);
                        break;
                    }
                }
            }
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the role list opened by "btnnew" is handled, and only when it returns a selection,
        // so closing that list without a selection changes nothing.
        if ("btnnew".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            List<String> allNewRoleIds = new ArrayList<>();
            for (ListSelectedRow lsr : lsrc) {
                // The selected roles' primary keys are gathered in selection order and become the
                // rows of the new entry.
                String pkStr = (String) lsr.getPrimaryKeyValue();
                allNewRoleIds.add(pkStr);
            }
            this.fillList(allNewRoleIds);
        }
    }

    private void fillList(List<String> allNewRoleIds) {
        // The entry is emptied first, so after the callback it holds exactly the returned roles;
        // since the list opened with the existing roles preselected, the roles the user kept
        // selected come back as rows. The rebuilt rows carry no infoid, which the save does not
        // need because it deletes and reinserts.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{"role"});
        for (String newRoleId : allNewRoleIds) {
            vs.addRow(new Object[]{newRoleId});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.loadExcRoleInfo();
    }

    /**
     * Runs from afterCreateNewData, so the entry shows the stored state each time the form's data
     * is created.
     */
    private void loadExcRoleInfo() {
        String opRuleObjId = (String) this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptrole", null,
                new QFilter[]{new QFilter("operationruleobj", "=", opRuleObjId)}, null);
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[]{"infoid", "role"});
        for (DynamicObject dObj : doc) {
            // Each record gives one row whose infoid is the record's id and whose role is the id
            // of its role; a rule object with no records leaves the entry empty.
            vs.addRow(new Object[]{dObj.get("id"), dObj.getString("role.id")});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

}
