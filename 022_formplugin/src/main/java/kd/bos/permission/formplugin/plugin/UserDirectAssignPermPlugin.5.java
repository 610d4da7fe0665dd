package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <pre>
 *      用户授权 插件
 *      主要用来展示所属用户对象及其有权限的组织或授权档案, 当选择某个组织或权档案后展示功能权限和字段权限.
 * </pre>
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * 当前控制类型(维度类型)
     */
    private String curCtrlType = null;
    /**
     * 当前控制类型(维度类型)中文名称
     */
    private String curCtrlTypeName = null;
    /**
     * 当前控制类型(维度类型)对应的实体编号(如：bos_org)
     */
    private String curCtrlTypeEntNum = null;
    /**
     * 当前控制类型(维度类型)在维度对象列表中的字段标识
     */
    private String curCtrlTypeFieldKey = null;

    /**
     * 是否组织维度
     */
    private boolean isOrgDimType = true;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, for this and every property below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex =e.getChangeSet()[0].getRowIndex();
        if("fieldshowsetup".equals(propName)){
            //可编辑项变更事件
            //选中的组织
            Long curSelDimObjId = getCurSelDimObjId();
            if(null != fieldPermTreeView) {
                refreshPermTreeView(curSelDimObjId.toString(), fieldPermTreeView, (Boolean)newValue);
            }

        }else if("datashowsetup".equals(propName)){
            //可编辑项变更事件
            //选中的组织
            Long curDimObjId = getCurSelDimObjId();
            if(null != dataPermTreeView) {
                refreshPermTreeView(curDimObjId.toString(), dataPermTreeView, (Boolean)newValue);
            }
        }else if("shownum".equals(propName)) {
            boolean isShowNum = (Boolean)getModel().getValue("shownum");
            // The flag is stored as the text "true" or "false". Both trees are then rebuilt so
            // that every node picks up the new number display.
            permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));
            allFuncPermTreeView.deleteAllNodes();
            funcPermTreeView.deleteAllNodes();
            dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
            initialAllFuncPermTree();
            Long userId = (Long)getModel().getValue("user_id");
            EntryGrid eg = this.getControl("orglist");
            int[] selectRows = eg.getSelectRows();
            // Permissions are reloaded only for the first selected row. org_id holds the id as a
            // string.
            if(selectRows.length != 0) {
                String strDimObjId = (String)this.getModel().getValue("org_id", selectRows[0]);
                userFuncPermTreeUtil.loadUserPermFromDB(userId, Long.parseLong(strDimObjId), false);
            }
        }else if ("user".equals(propName)) {
            // A null old value is skipped, so only a change away from an already chosen user is
            // handled.
            if (oldValue == null) {
                //旧值为空时不处理
                return;
            }
            // An empty user is not allowed. The previous user is put back, and the page is not
            // left marked as changed.
            if (newValue == null || (newValue instanceof String && StringUtils.isEmpty((String)newValue))) {
                //切换成空用户，重设新值为上次比对的oldValue
                this.getModel().setValue(propName, oldValue);
                getModel().setDataChanged(false);
            } else {
                //切换用户：切换为普通用户时成功切换；切新用户为用户1时停在当前页面。
                boolean canSwitchToAnotherUser = false;
                Long newUserId = ((DynamicObject) newValue).getLong("id");
                // User 1 cannot be opened through this switch, so the field returns to the
                // previous user. If the previous user is also 1, nothing needs to be put back.
                if (newUserId.equals(1L)) {
                    //新用户为用户1
                    if (oldValue != null) {
                        Long oldUserId = ((DynamicObject) oldValue).getLong("id");
                        if (oldUserId.equals(1L)) {
                            //newVal = oldValue = admin， 已点击用户为管理员用户
                            return;
                        }
                    }
                    //新用户为用户1，重设新值
                    this.getModel().setValue(propName, oldValue);
                } else {
                    //切换为普通用户
                    canSwitchToAnotherUser = true;
                }

                if (canSwitchToAnotherUser) {
                    FormShowParameter param = this.getView().getFormShowParameter();
                    String pageId = this.getView().getPageId();
                    // The page id is split on "|" and its third segment holds the user id, so the
                    // id needs at least three segments. That segment is kept as the previous user
                    // id, and swapping in the new id gives the page id that the new user's page
                    // would have.
                    String[] pageIdSplit = pageId.split("\\|");
                    //旧的pageId避免打开新界面后无法切回旧的pageId，旧双tab无法显示
                    String oldUserId = pageIdSplit[2];

                    pageIdSplit[2] = String.valueOf(newUserId);
                    String newPageId = String.join("|", pageIdSplit);
                    // A non-null view means a page for the new user is already open. That tab is
                    // activated and this page closes, so no second page opens for the same user.
                    IFormView newFv = getView().getView(newPageId);
                    if (newFv != null) {
                        //newPageId的页面已被打开，切换即可
                        Tab tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
                        if (tab != null) {
                            // Before closing, the user field is set back to the previous user and
                            // the dirty flag is cleared. The close then does not treat the switch
                            // as an unsaved edit.
                            getModel().setValue("user", oldUserId);
                            getModel().setDataChanged(false);
                            this.getView().close();

                            tab.activeTab(newPageId);

                            // Activating a tab only takes effect on the client once the actions
                            // are sent through the grandparent view that owns the main tab.
                            this.getView().sendFormAction(this.getView().getParentView().getParentView());
                        }
                    } else {
                        //newPageId的页面未被打开，则复用当前页面showform展示新用户界面
                        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                        param.setPageId(newPageId);
                        StringBuilder sbErrorInfo = new StringBuilder();
                        //释放前任用户的互斥锁
                        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                            // Only a page in EDIT status took the lock for its user, so only such
                            // a page releases it. The release comes before taking the new user's
                            // lock.
                            MutexHelper.release("bos_usergroup_user", "directassign", oldUserId);
                        }
                        // The new user's page opens editable only if the lock is obtained.
                        // Otherwise it opens read-only, and the reason text goes into sbErrorInfo.
                        if (MutexHelper.require("bos_usergroup_user", newUserId, "directassign", true, sbErrorInfo)) {
                            //获取互斥
                            this.getView().setStatus(OperationStatus.EDIT);
                        } else {
                            //没有获取到互斥锁，只读显示
                            this.getView().setStatus(OperationStatus.VIEW);
                        }
                        param.setCustomParam("paramUserId", String.valueOf(newUserId));
                        this.getView().showForm(param);
                        // The current form is reused, so everything belonging to the previous user
                        // must go first. That means the left list, the trees, the grids and all
                        // custom page cache. Page cache can then be reloaded for the new user, and
                        // permissions after that.
                        clearAll();
                        this.loadSomeInfoToPageCache();
                        this.loadPermInfo();
                        setDataChanged(false);

                    }
                }
            }
        }else if ("show_datarulesetup".equals(propName)) {
            //点击数据规则
            if (this.dataRuleTreeView != null) {
                refreshDataRuleTreeView(null, (Boolean)newValue);
            }
            Search dataruleSearch = (Search) this.getControl("datarulesearchap");
            dataruleSearch.setSearchKey("");
            String dataChanged = permPageCacheUtil.get("pgcache_hasset_prefix_show_datarulesetup");
            // The dirty flag is cleared only when the cache records that data rules were not
            // already changed, so an earlier real change stays flagged.
            if ("false".equals(dataChanged)) {
                this.setDataChanged(false);
            }
        } else if("permitem".equals(propName)){
            // The data-rule cache is updated only when both values of a row are set. Here the
            // pairs are permitem with datarule, bdpropkey or bdpropname with bddatarule, and
            // bddatarule with bdentity.
            Object otherValue = getModel().getValue("datarule",rowIndex);
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_datarule");
        } else if("datarule".equals(propName)){
            Object otherValue = getModel().getValue("permitem",rowIndex);
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_datarule");
        } else if("bdpropkey".equals(propName) || "bdpropname".equals(propName) ){
            Object otherValue = getModel().getValue("bddatarule",rowIndex);
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_bddatarule");
        } else if("bddatarule".equals(propName)){
            Object otherValue = getModel().getValue("bdentity",rowIndex);
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_bddatarule");
        }
    }

    /**
     * The full function tree is built once per page, then rebuilt from its cached JSON. The value
     * returned is the cache content read before any build, so it is empty exactly when this call
     * built the tree.
     */
    private String showAllFuncPermTreeView() {
        String allFuncTreeCache = permPageCacheUtil.get("PGCache_hasInitialAllFuncPermTree");
        TreeNode allFuncTree;
        if (StringUtils.isEmpty(allFuncTreeCache)) {
            allFuncTree = this.allFuncPermTreeUtil.initTree(false);
            //将初始完成的全功能权限树存入缓存，供其他组织条目使用。
            String json = SerializationUtils.toJsonString(allFuncTree);
            permPageCacheUtil.put("PGCache_hasInitialAllFuncPermTree", json);
        } else {
            allFuncTree = SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
        }
        showTreeView("tree_allfunctionperm", allFuncTree);
        return allFuncTreeCache;
    }

    private void clearAll() {
        //清除左边分录
        clearDimObjList();
        //清除字段权限页签数据
        this.getModel().deleteEntryData("list_fieldperm");

        //清除数据规则页签信息
        clearDataPermFilterGrid();

        allFuncPermTreeView.deleteAllNodes();

        funcPermTreeView.deleteAllNodes();

        fieldPermTreeView.deleteAllNodes();

        dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());

        clearDataPermFilterGrid();

        // This runs last and drops every custom cache entry, including the cached full tree and
        // the loaded-id set.
        clearAllPageCache();
    }

    private void clearAllPageCache() {
        permPageCacheUtil.removeAllCustomCache();
    }

    @Override
    protected void initialVariable() {
        super.initialVariable();
        entityIdKey = "entitytype.id";
        permItemIdKey="permitem.id";
        String appNum = permPageCacheUtil.get("FormShowParam_appNum");
        this.curCtrlType = getCtrlType();
        this.curCtrlTypeName = getCtrlTypeName();
        this.curCtrlTypeEntNum = getCtrlTypeEntityNum(this.curCtrlType);
        this.curCtrlTypeFieldKey = getCtrlTypeFieldKey(this.curCtrlType);
        //  判断是否是组织维度
        this.isOrgDimType = "DIM_ORG".equals(this.curCtrlType) || "bos_org".equals(this.curCtrlType);
        this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, this.curCtrlType);
        this.userFuncPermTreeUtil = initialUserFuncPermTreeUtil(appNum,this.curCtrlType);
        this.dataRuleTreeUtil = new AllFuncPermTreeUtil(dataRuleTreeView, appNum, this.curCtrlType, false);

        Set<String> strDimObjIds = null;
        // 判断缓存中是否存在pageCache_HasLoadOrgIds
        String cacheStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
        // The loaded-id set is stored as an empty JSON set only when none is cached yet, so a set
        // that already exists is kept.
        if (StringUtils.isEmpty(cacheStr)) {
            strDimObjIds = new HashSet<>();
            permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
        }
        ItemClassTypeEdit icte = this.getControl("dimentitynum");
        List<ComboItem> cboList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
        LocaleString displayName = mainEntityType.getDisplayName();
        // The combo offers exactly one item, the current dimension's entity. Setting the item type
        // makes dim_num pick from that entity.
        ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
        cboList.add(cbi);
        icte.setComboItems(cboList);
        icte.selectedStore(cbi);
        //修改表单标识
        ItemClassTypeProp ictp = (ItemClassTypeProp)this.getModel().getProperty("dimentitynum");
        ictp.setItemType(mainEntityType);

        ItemClassEdit ice = this.getControl("dim_num");
        // The number is used as display property only for basedata entities, because only they
        // have a number property.
        if (mainEntityType instanceof BasedataEntityType) {
            ice.setDisplayProp(((BasedataEntityType)mainEntityType).getNumberProperty());
        }

        hasEnableOldDataRule = true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if(callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes){//点击关闭，并确定丢弃已加载数据
            PermFormCommonUtil.closeClientForm(getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A callback id equal to the dimension entity number means dimension objects were picked.
        // Ids are map keys, so a duplicate pick collapses to one entry.
        if (getLeftEntryEntityNum().equals(actionId)) {
            if (e.getReturnData() instanceof ListSelectedRowCollection) {
                //节点行被选中并确认后，选中的 ID, ID对应的Name
                //将返回的数据填入至单据体中。
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                Map<Long, String> dimObjInfos = new HashMap<>();
                for (ListSelectedRow row : col) {
                    Long dimObjId = (Long) row.getPrimaryKeyValue();
                    String name = row.getName();
                    dimObjInfos.put(dimObjId, name);
                }
                fillLeftEntry(dimObjInfos);
                EntryGrid eg = (EntryGrid) getControl(getLeftEntryControlKey());
                int focusRow = eg.getEntryState().getFocusRow();
                // A focus row of -1 means no row was focused, so the first row is selected.
                if (focusRow == -1) {
                    //当前未选中任何行，选中第0行
                    selectDimObjListRow(0);
                } else {
                    selectDimObjListRow(focusRow);
                }
            }
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            this.refreshDataRulePropKeyByF7(e);
        }

    }

    private void refreshDataRulePropKeyByF7(final ClosedCallBackEvent e) {
        Object retData = e.getReturnData();
        if (retData == null)
            return;
        Map<String, Object> map = null;
        // The F7 may return either a prepared map or selected rows. Rows are converted into the
        // same map shape, with result "returnDataSave", so one path handles both.
        if (retData instanceof Map) {
            map = (Map) retData;
            if (CollectionUtils.isEmpty(map)) {
                return;
            }
        } else if (retData instanceof ListSelectedRowCollection) {
            map = new HashMap<>();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
            Set<String> ids = new HashSet<>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<>();
            Map<String, String> propInfo = new HashMap<>();
            for (ListSelectedRow listSelectedRow : returnData) {
                final String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
                // The primary key is "fieldNum||fieldName" or "fieldNum||fieldName||entityNum".
                // For example "a||b||c" gives field "a", name "b" and entity "c". A key without
                // the third part records no entity, so that row's bdentity is set to null.
                final int index = id2Name.indexOf("||");
                final String fieldNum = id2Name.substring(0, index);
                String fieldName = id2Name.substring(index + 2);
                final int index2 = fieldName.indexOf("||");
                if (index2 != -1) {
                    final String fieldEntNum = fieldName.substring(index2 + 2);
                    fieldName = fieldName.substring(0, index2);
                    fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
                }
                ids.add(fieldNum);
                propInfo.put(fieldNum, fieldName);
            }
            map.put("returnDataResult", "returnDataSave");
            map.put("returnDataSelectedFieldIdArray", ids);
            map.put("returnDataSelectedFieldInfo", propInfo);
            map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
        } else {
            return;
        }

        String returnDataResult = (String) map.get("returnDataResult");
        if ("returnDataCancel".equals(returnDataResult)) {
            //点击了取消按钮
            return;
        }
        if ("returnDataSave".equals(returnDataResult)) {
            //点击了保存按钮
            //返回结果对象:returnData 结果:bdpropkey名称集合(Set<String>)
            Set<String> selBdPropKeys = (Set<String>) map.get("returnDataSelectedFieldIdArray");
            Map<String, String> propInfo = (Map<String, String>) map.get("returnDataSelectedFieldInfo");
            Map<String, String> fieldKeyEntNumMap = (Map<String, String>) map.get("returnData_SelectedFieldEntInfo");
            if (CollectionUtils.isEmpty(propInfo)) {
                return;
            }

            DynamicObjectCollection bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");

            for (String selBdPropKey : selBdPropKeys) {
                String selBdPropName = propInfo.get(selBdPropKey);
                String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
                // （相同基础资料字段，只允许一行）
                boolean ifFound = false;
                // The entry is read again for each selected key, so rows added earlier in this
                // loop also count in the duplicate check. A key chosen twice therefore still
                // yields one row.
                bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");
                for (int i = 0; i < bdRuleEntry.size(); i++) {
                    DynamicObject row = (DynamicObject) bdRuleEntry.get(i);
                    String oldBdPropKey = row.getString("bdpropkey");
                    if (oldBdPropKey.equals(selBdPropKey)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    // Between beginInit and endInit the row values are filled without firing
                    // propertyChanged, so the data-rule page cache is not written for half-filled
                    // rows. The view is refreshed once after the loop.
                    this.getModel().beginInit();
                    int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
                    this.getModel().setValue("bdpropkey", selBdPropKey, curIndex);
                    this.getModel().setValue("bdpropname", selBdPropName, curIndex);
                    this.getModel().setValue("bdentity", propEntNum, curIndex);
                    this.getModel().setValue("bddatarule", null, curIndex);
                    this.getModel().endInit();
                }

            }
            this.getView().updateView("entryentity_bddatarule");
        }

    }

    protected String getLeftEntryControlKey() {
        return "orglist";
    }

    protected String getLeftEntryEntityNum() {
        return this.curCtrlTypeEntNum;
    }

    protected void fillLeftEntry(Map<Long, String> selDimObjInfos) {
        fillDimObjList(selDimObjInfos);
    }

    private void fillDimObjList(Map<Long, String> selDimObjInfos) {
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("org_id");
        vs.addField("dimentitynum");
        vs.addField(this.curCtrlTypeFieldKey);
        vs.addField("dim_name");
        vs.addField("org_include_sub_org");
        for(Map.Entry<Long, String> entry : selDimObjInfos.entrySet()) {
            Long selDimObjId = entry.getKey();
            // The id fills both org_id and the dimension field. Include-sub-org always starts as
            // false.
            vs.addRow(new Object[] {selDimObjId, this.curCtrlTypeEntNum, selDimObjId, entry.getValue(), Boolean.FALSE});
        }
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("orglist", vs);
        this.getModel().endInit();
        this.getView().updateView("orglist");

    }

    @Override
    protected boolean validateBeforeSave() {
        Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
        // The logged-in user may not grant permissions to themselves.
        Long adminId = Long.parseLong(RequestContext.get().getUserId());
        if (adminId.equals(userId)) {
            getView().showErrorNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u7ed9\u81ea\u5df1\u6388\u6743\u3002", "UserDirectAssignPermPlugin_2", "bos-permission-formplugin", new Object[0]));
            return false;
        }

        int dimObjListSize = getModel().getEntryEntity("orglist").size();
        // An empty list is allowed only if this user already has permission records for this
        // dimension type.
        if (dimObjListSize == 0) {
            boolean existUserPermConfig = queryUserPermByUser(userId);
            if (!existUserPermConfig) {
                //当前用户未设置过组织权限的情况
                getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9", "UserDirectAssignPermPlugin_3", "bos-permission-formplugin", new Object[0]) + "\u201d" + this.curCtrlTypeName + "\u201c\u3002");
                return false;
            }
        }

        String[] strDimObjIds = this.getAllDimObjIdsList().toArray(new String[0]);
        // The id at index i is taken to belong to row i of the orglist entry.
        for (int i = 0; i < strDimObjIds.length; i++) {
            String strDimObjId = strDimObjIds[i];
            DynamicObject dimObj = (DynamicObject) getModel().getValue(this.curCtrlTypeFieldKey, i);
            if (dimObj == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u7684%s\u4e3a\u7a7a\u3002", "UserDirectAssignPermPlugin_4", "bos-permission-formplugin", new Object[0]),i + 1, this.curCtrlTypeName));
                return false;
            }
            String dimObjName = dimObj.getString("name");

            if (StringUtils.isNotEmpty(strDimObjId)) {
                Long dimObjId = Long.parseLong(strDimObjId);
                // The cache key is "nodeMap$" plus the id, so id 100 gives "nodeMap$100".
                String cacheKey = new StringBuilder("nodeMap").append('$').append(dimObjId).toString();
                Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, cacheKey, null);
                if (nodeMap == null || nodeMap.size() == 0) {
                    //缓存中无功能权限设置时，查询库中是否已有用户权限设置
                    boolean ifExists = false;
                    // An id of 0 is checked against any record of the user in this dimension type,
                    // not against one object.
                    if (dimObjId.longValue() == 0L) {
                        ifExists = queryUserPermByUser(userId);
                    } else {
                        //判断是否有用户权限设置
                        ifExists = queryUserPermByUserAndDimObj(userId, dimObjId);
                    }
                    if (!ifExists) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("\u5217\u8868\u7b2c%s\u884c\u7684\u201c%s\u201d\u672a\u5206\u914d\u529f\u80fd\u6743\u9650\u3002", "UserDirectAssignPermPlugin_5", "bos-permission-formplugin", new Object[0]),String.valueOf(i+1), dimObjName));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean queryUserPermByUser(Long userId) {
        // Records are matched by user and dimension type.
        QFilter[] arrQf = new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", this.curCtrlType) };
        return queryUserPerm(arrQf);
    }


    /**
     * 查询是否有用户权限设置
     */
    private boolean queryUserPerm(QFilter[] arrQf) {
        boolean exist = QueryServiceHelper.exists("perm_userperm", arrQf);
        return exist;
    }

    private boolean queryUserPermByUserAndDimObj(Long userId, Long dimObjId) {
        QFilter[] arrQf = new QFilter[] { new QFilter("user", "=", userId),
                new QFilter("org", "=", dimObjId), new QFilter("dimtype", "=", this.curCtrlType) };
        return queryUserPerm(arrQf);
    }

}
