/*
 * Card form that lists full-function users (perm_superuser) in an entry grid and supports adding,
 * deleting and quick search. loadSuperUserCard rebuilds the grid and stores the record ids in the
 * page cache under "ids" as JSON, in the same order as the grid rows. afterDeleteRow relies on
 * that order to map deleted rows back to records, delete them, clear the affected user's caches
 * and write a log. Adding opens a modal perm_superuser form whose close callback reloads the grid
 * with the last cached search filter. Add and delete are gated by permission checks, and opening
 * the card by admin checks.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 全功能用户卡片
 *
 */
public class SuperUserCardPlugin extends AbstractBillPlugIn implements ClickListener, SearchEnterListener {
    
    // 全功能用户卡片的Search过滤条件
    public static final String SUPER_CARD_SEARCH_FILTER = "superCardSearchFilter";
    
    // 实体标识
    private static final String PROP_ENTRYENTITY = "entryentity";
    
    //业务实体
    private static final String PERM_SUPERUSER_ENTITY = "perm_superuser";
    
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private final static String SYSTEM_TYPE = "bos-permission-formplugin";
    
    // 日志
    private final static Log logger = LogFactory.getLog(SuperUserCardPlugin.class);
    
    @Override
    public void initialize() {
        
        // Clicks on these keys reach click, and beforeClick can veto the delete button first.
        this.addClickListeners("del_superuser", "btn_new", "usercard_add");
    }
    
    /**
     * 事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search s = (Search)this.getControl("searchap");
        // Pressing Enter in the search box routes to search().
        s.addEnterListener(this);
    }
    
    /**
     * 新增打开全功能用户
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new card starts with every full-function user, unfiltered.
        loadSuperUserCard(null);
    }
    
    /**
     * 新增，删除和检索后的reload
     * 
     * @param filters
     */
    private void loadSuperUserCard(QFilter[] filters) {
        IDataModel model = this.getModel();
        // Clears the grid first so a reload replaces rows rather than appending to them.
        model.deleteEntryData(PROP_ENTRYENTITY);
        // A null filter loads every record; rows are ordered by the user's simplepinyin.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(PERM_SUPERUSER_ENTITY, "user", filters, "user.simplepinyin");
        List<Object> ids = new ArrayList<Object>();
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            int ObjCount = dynamicObjects.length;
            // One row is pre-created per record; rows whose user does not resolve are deleted
            // again, so j always points at the next grid row to fill.
            model.batchCreateNewEntryRow(PROP_ENTRYENTITY, ObjCount);
            int j = 0;
            for (int i = 0; i < ObjCount; i++) {
                DynamicObject row = dynamicObjects[i];
                ids.add(row.getPkValue());
                if (row.get("user.id") != null) {
                    model.setValue("userfield", row.get("user.id"), j++);
                }
                else {
                    // id有没对应存在到用户中的用户
                    this.getPageCache().put("ids", SerializationUtils.toJsonString(ids));
                    // With records a, b, c where b has no user: a fills row 0 and j becomes 1; b
                    // is added (ids [a,b]), then row 1 and ids index 1 are removed; c fills row 1,
                    // leaving ids [a,c].
                    model.deleteEntryRow(PROP_ENTRYENTITY, j);
                    ids.remove(j);
                }
            }
        }
        // Index i of this list is the record behind grid row i.
        this.getPageCache().put("ids", SerializationUtils.toJsonString(ids));
    }
    
    /**
     * 工具栏动作
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Both add buttons open the same modal add form.
        if ("btn_new".equalsIgnoreCase(key) || "usercard_add".equalsIgnoreCase(key)) {
            // 操作权限判断
            boolean hasPermission =
                PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), null, "perm_superusercard", "47156aff000000ac");
            boolean isSuperAdminUser = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()), "10");
            if (isSuperAdminUser || hasPermission) {
                // A null key opens the form in add status; a key would open an existing record for
                // editing.
                showCardAdd(null);
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("没有操作权限!", "SuperUserCardPlugin_2", SYSTEM_TYPE, new Object[0]), 2000);
            }
        }
    }
    
    /**
     * 删除全功能用户
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("del_superuser".equalsIgnoreCase(key)) {
            // 操作权限判断
            boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), null, "perm_superusercard", "4715e1f1000000ac");
            boolean isSuperAdminUser = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()), "10");
            if (hasPermission || isSuperAdminUser) {
                return;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有操作权限!", "SuperUserCardPlugin_2", SYSTEM_TYPE, new Object[0]), 2000);
                // Cancelling stops the delete when neither check passes.
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        // Indexes are copied, sorted and walked from highest to lowest so removing from ids never
        // shifts an index still to be handled: rows [1,3] over ids [a,b,c,d] remove d, then b,
        // leaving [a,c].
        int[] rowIndexs = e.getRowIndexs().clone();
        Arrays.sort(rowIndexs);
        ArrayList<Object> ids = (ArrayList<Object>)SerializationUtils.fromJsonString(this.getPageCache().get("ids"), ArrayList.class);
        for (int k = rowIndexs.length - 1; k >= 0; k--) {
            int rowIndex = rowIndexs[k];
            Object id = ids.remove(rowIndex);
            // The user is read before the delete because the record is gone afterwards.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(id, "perm_superuser").getDynamicObject("user");
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PERM_SUPERUSER_ENTITY), new Object[] {id});

            if (user != null) {
                Object toDeleteId = user.getPkValue();
                String strToDeleteId = toDeleteId.toString();
                // Drops this user's entries from each per-user permission cache keyed by the user
                // id.
                SuperUserCache.removeCache(strToDeleteId);
                Long tempToDelId = Long.parseLong(strToDeleteId);
                UserAppCache.removeCache(tempToDelId);
                UserMenuCache.removeCache(tempToDelId);
                UserHasPermDimObjCache.removeCache(Long.parseLong(strToDeleteId));
                PermFormCommonUtil.addLog(ResManager.loadKDString("删除全功能用户", "SuperUserCardPlugin_3", SYSTEM_TYPE, new Object[0]),
                    "删除全功能用户：" + user.getString("name") + "(id = " + user.getString("id") + ") 成功", PERM_SUPERUSER_ENTITY);

                // 表单域权限
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        List<Long> userIds = new ArrayList<Long>(10);
                        userIds.add(tempToDelId);
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception exception) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", exception);
                    }
                }

            }
        }
        // Writes back the shortened list so later deletes stay aligned with the grid.
        this.getPageCache().put("ids", SerializationUtils.toJsonString(ids));

    }
    
    /**
     * 弹出新增用户form
     * 
     * @param pkValue
     */
    private void showCardAdd(Object pkValue) {

        // 实现编辑数据
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 必须要设置formId
        param.setFormId(PERM_SUPERUSER_ENTITY);
        // 设置传入值
        if (pkValue != null) {
            param.setStatus(OperationStatus.EDIT);
            param.setPkId(pkValue);
        }

        // The "addNew" action id is what closedCallBack matches to trigger a reload.
        param.setCloseCallBack(new CloseCallBack(this, "addNew"));
        this.getView().showForm(param);
    }

    /**
     * 新增用户发起后回调一次reload
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // When the child form returns no data, the grid is left as it is.
        if (e.getReturnData() == null) {
            return;
        }
        if (e.getActionId().equals("addNew")) {
            QFilter[] filters = null;
            // Reapplies the last quick search so a reload after adding keeps the user's filter.
            String searchFilter = this.getPageCache().get(SUPER_CARD_SEARCH_FILTER);
            if (StringUtils.isNotEmpty(searchFilter)) {
                QFilter filter = QFilter.fromSerializedString(searchFilter);
                filters = new QFilter[] {filter};
            }
            loadSuperUserCard(filters);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Grid deletions are already written to the database, so this clears the change flag and
        // removed-item state to avoid an unsaved-changes prompt.
        this.getModel().setDataChanged(false);
        this.getModel().getDataEntity().getDataEntityState().setRemovedItems(Boolean.FALSE);
    }
    
    /**
     * 快速检索全功能用户
     */
    @Override
    public void search(SearchEnterEvent event) {
        QFilter[] filters = null;
        
        String searchText = event.getText();
        List<String> fieldNames = event.getFieldNames();
        QFilter f = null;
        if (StringUtils.isNotEmpty(searchText)) {
            // Each searchable field is matched as a substring and the conditions are combined with
            // OR.
            for (int i = 0; i < fieldNames.size(); i++) {
                if (i == 0) {
                    f = new QFilter(fieldNames.get(i), "like", "%" + searchText + "%");
                } else {
                    f.or(new QFilter(fieldNames.get(i), "like", "%" + searchText + "%"));
                }
            }
            filters = new QFilter[] {f};
        }
        // Empty search text caches null, so later reloads are unfiltered.
        if (f != null) {
            this.getPageCache().put(SUPER_CARD_SEARCH_FILTER, f.toSerializedString());
        } else {
            this.getPageCache().put(SUPER_CARD_SEARCH_FILTER, null);
        }
        loadSuperUserCard(filters);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        boolean isAdminType = PermissionServiceHelper.isAdminUser(curUserId, AdminType.Administrator);
        boolean isVirtualType =PermissionServiceHelper.isAdminUser(curUserId, "10");
        // Opening requires both admin checks together, with user id 1 as the only exception.
        boolean isAdministrator = isAdminType && isVirtualType;
        if(!isAdministrator && curUserId != 1){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("只有administrator才能使用该功能。", "SuperUserCardPlugin_4", SYSTEM_TYPE, new Object[0]));
            return;
        }
    }

}
