/*
 * Drives a tree-plus-list page of administrative division levels. The tree, built by
 * AdminDivisionLevelTreeListView, shows countries under a fixed root, and the focused country both
 * filters the list and is passed to the new-record form. Before delete and disable, it removes
 * selected rows that fail its checks from the selection and stores their numbers as JSON in the
 * page cache. After the operation it reads those numbers back and adds one error per number to the
 * operation's validation result. The before and after handlers share state only through these page
 * cache keys.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdminDivisionLevelTreeListPlugin extends AbstractTreeListPlugin implements ItemClickListener {


    /**
     * Id of the synthetic tree root. It is the same value as in the tree view class, and comparing
     * against it separates "no country chosen" from a real country id.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String COUNTRY = "country";

    private static final String DELETE = "delete";

    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    private static final String BD_ADMINDIVISIONLEVEL = "bd_admindivisionlevel";

    private static final String LEVEL = "LEVEL";

    private static final String DISABLE = "disable";

    private static final String ENABLE = "enable";

    private static final String NUMBERS = "numbers";

    private static final String NEW = "new";
    
    /**
     * One view instance per plugin, so refreshTreeView, queryTreeNodeChildren and getTreeView all
     * act on the tree that createTreeListView installs.
     */
    private AdminDivisionLevelTreeListView treelistView = new AdminDivisionLevelTreeListView();

    private static final Integer MAP_INITIAL_CAPACITY = 16;
    private static final Integer LIST_INITIAL_CAPACITY = 10;


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the root node after each data bind, so the tree always starts from the fixed
        // root.
        treelistView.refreshTreeView();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Makes the list use the custom view, which supplies country children and click filtering,
     * instead of a default tree view.
     */
    public void createTreeListView(CreateTreeListViewEvent e) {
        e.setView(treelistView);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        TreeView treeView = (TreeView)this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        // The focused node id is forwarded to the opened form as custom parameter "id". When the
        // root is focused this is the root constant, but handleNewOperate cancels "new" in that
        // case.
        e.getParameter().setCustomParam("id", focusNode.get("id"));
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    //设置过滤
    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        super.setFilter(setFilterEvent);
        // Filters only when a real country is focused. The focus id must then parse as a long,
        // because it is compared with the country reference.
        String nodeId = treelistView.getTreeView().getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(nodeId) && !ROOT_NODE_ID.equals(nodeId)){
            setFilterEvent.getQFilters().add(new QFilter(COUNTRY, "=", Long.valueOf(nodeId)));
        }
    }

    //表头刷新事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getOperationKey()) {
            case "refresh":
                // Reloads the root's children with an empty parent id, which the view treats as a
                // first load and may use to re-select the first country.
                treelistView.queryTreeNodeChildren(ROOT_NODE_ID,"");
                break;
            case DELETE:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        switch (operateKey) {
            case NEW:
                handleNewOperate(args);
                break;
            case DELETE:
                handleDelete(args);
                break;
            case DISABLE:
                //禁用事件前缓存制定数据
                handleDisable(args);
            default:
                break;
        }
    }

    private void handleNewOperate(BeforeDoOperationEventArgs args) {
        TreeView treeView = (TreeView)this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        String focusNodeId = (String) focusNode.get("id");
        // The root stands for all countries, so a new level without a specific country is blocked
        // and the operation is cancelled.
        if(ROOT_NODE_ID.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中具体的国家地区后再新增行政级次", "AdminDivisionLevelTreeListPlugin_0", BOS_BD_FORMPLUGIN, new Object[0]));
            args.setCancel(true);
        }

    }

    //删除事件校验
    private void handleDelete(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Returns early with only a cancel message set, so the later steps never run on an empty
        // selection.
        if(listSelectedData==null || listSelectedData.size()==0) {
            //如果没有选中任何行，则设置取消提示
            args.setCancelMessage(ResManager.loadKDString("请选择要操作的数据行", "AdminDivisionLevelTreeListPlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
            return;
        }
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        //获取勾选行政级次的国家
        DynamicObject[] admindivisionlevels = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType(BD_ADMINDIVISIONLEVEL));
        // Collects each distinct country among the selected levels, so the gap check below runs
        // once per country.
        Set<Long> countryIds =  new HashSet<Long>(MAP_INITIAL_CAPACITY);
        if (admindivisionlevels != null && admindivisionlevels.length != 0) {
            //存放个国家id
            for (DynamicObject admindivisionlevel : admindivisionlevels) {
                countryIds.add(Long.valueOf(admindivisionlevel.getDynamicObject(COUNTRY).getPkValue().toString()));
            }
        }

        //勾选含有缺测级次的行政级次的主键
        List<Object> primaryKeys = new ArrayList<Object>(LIST_INITIAL_CAPACITY);
        for (Long countryId : countryIds) {
            //查询该国家所有的行政级次
            Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(BD_ADMINDIVISIONLEVEL,LEVEL,new QFilter[]{new QFilter(COUNTRY,"=",countryId)});
            //存放该国家所有级次
            Set<Integer> levelSet = new HashSet<>(MAP_INITIAL_CAPACITY);
            ArrayList<Integer> levels = new ArrayList<>(LIST_INITIAL_CAPACITY);
            //遍历选中的行政级次主键
            List<Object> keys = getKeys(dynamicObjects, primaryKeyValues, levelSet,levels);
            // maxLevel is the count of distinct levels in the country, and curMax and curMin come
            // only from the selected rows of this country.
            int maxLevel = levelSet.size();
            Integer curMaxLevel = Collections.max(levels);
            Integer curMinLevel = Collections.min(levels);
            //该国家选中删除数量
            int length = keys.size();
            //容错如果前端直接调接口传入了同一国家的不连续级次
            if (curMaxLevel >= maxLevel && curMinLevel > maxLevel - length){
                //不执行如果删的是与实际结果相符的不存在缺测的行政级次
                continue;
            }
            // Rejects every selected key of this country together, not just the ones that break
            // the rule.
            primaryKeys.addAll(keys);
        }
        //对选中主键要删除的级次行政级次编号添加进行提示
        List<String> numbers = new ArrayList<String>(LIST_INITIAL_CAPACITY);
        //存放不能删除的行政级次
        List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(LIST_INITIAL_CAPACITY);
        //筛选出不能删除的选中行
        for (ListSelectedRow listSelectedRow : listSelectedData) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // Matches by primary key value, so keys loaded from the cache must compare equal to
            // the list's key objects.
            if (primaryKeys.contains(primaryKeyValue)) {
                numbers.add(listSelectedRow.getNumber());
                selectedRows.add(listSelectedRow);
            }
        }
        //不能删除的元素
        this.getPageCache().put(NUMBERS, SerializationUtils.toJsonString(numbers));
        // Removing rows from the selection collection keeps them out of the delete itself. They
        // are collected first and removed afterwards, not while iterating.
        for (ListSelectedRow selectedRow : selectedRows) {
            listSelectedData.remove(selectedRow);
        }
        return;
    }

    /**
     * Fills levelSet with every level of the country and levels with only the selected rows'
     * levels. It returns the selected keys that belong to this country, in map iteration order.
     */
    private List<Object> getKeys(Map<Object, DynamicObject> dynamicObjects, Object[] primaryKeyValues, Set<Integer> levelSet,ArrayList<Integer> levels) {
        List<Object> keys = new ArrayList<Object>(LIST_INITIAL_CAPACITY);
        for (DynamicObject dynamicObject : dynamicObjects.values()) {
            //校验存放该国家所有级次
            levelSet.add(dynamicObject.getInt(LEVEL));
            //去掉不勾选问题
            for (Object primaryKey : primaryKeyValues) {
                // Selected keys from other countries never match here, so each call returns only
                // this country's share of the selection.
                if (primaryKey.equals(dynamicObject.get("ID"))) {
                    levels.add(dynamicObject.getInt(LEVEL));
                    keys.add(primaryKey);
                }
            }
        }
        return keys;
    }

    //禁用事件校验
    private void handleDisable(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Uses the same early return as delete: only a cancel message is set when nothing is
        // selected.
        if(CollectionUtils.isEmpty(listSelectedData)) {
            //如果没有选中任何行，则设置取消提示
            args.setCancelMessage(ResManager.loadKDString("请选择要操作的数据行", "AdminDivisionLevelTreeListPlugin_2", BOS_BD_FORMPLUGIN, new Object[0]));
            return;
        }
        //获取选中行主键
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        List<Object> disableFailedPks = new ArrayList<Object>(LIST_INITIAL_CAPACITY);
        //查询引用该级次的已启用行政区划
        for (Object pk : primaryKeyValues) {
            QFilter eFilter = new QFilter(ENABLE, "=", Character.valueOf('1'));
            QFilter divisionLevelF = new QFilter("basedatafield", "=", pk);
            // A level fails if any enabled division references it through basedatafield. The query
            // runs once per selected key.
            DynamicObject[] adminDivisions = BusinessDataServiceHelper.load("bd_admindivision", ENABLE, new QFilter[]{divisionLevelF, eFilter});
            if (adminDivisions != null && adminDivisions.length > 0) {
                //操作失败主键
                disableFailedPks.add(pk);
            }
        }
        List<String> disableFailedNumbers = new ArrayList<String>(LIST_INITIAL_CAPACITY);
        // An explicit iterator is needed so failing rows can be removed from the selection while
        // scanning it.
        Iterator<ListSelectedRow> it = listSelectedData.iterator();
        while (it.hasNext()) {
            ListSelectedRow listSelectedRow = it.next();
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            if (disableFailedPks.contains(primaryKeyValue)) {
                //操作失败编号
                disableFailedNumbers.add(listSelectedRow.getNumber());
                //较验失败直接移去
                it.remove();
            }
        }
        //禁用缓存操作失败的行政级次
        this.getPageCache().put("disableFailedNumbers", SerializationUtils.toJsonString(disableFailedNumbers));
    }


    // 操作完成后，将校验失败的数据加入操作结果提示
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only delete and disable leave failed numbers in the cache. Other operations go straight
        // out without calling super.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (!DELETE.equals(operateKey) && !DISABLE.equals(operateKey)) {
            return;
        }
        List<OperateErrorInfo> allErrorOrValidateInfo = new ArrayList<OperateErrorInfo>(LIST_INITIAL_CAPACITY);

        if (DELETE.equals(operateKey)){
            String primarykeys = this.getPageCache().get(NUMBERS);
            //获取缓存中失败编码
            List<String> numbers = new ArrayList<String>(LIST_INITIAL_CAPACITY);
            if (StringUtil.isNotBlank(primarykeys)) {
                numbers = SerializationUtils.fromJsonStringToList(primarykeys, String.class);
                for (int i=0; i < numbers.size(); i++) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    // This is string concatenation, not addition. The first entry (size 0) becomes
                    // "errorCode01" and the second becomes "errorCode11".
                    errorInfo.setErrorCode("errorCode" + allErrorOrValidateInfo.size() + 1);
                    errorInfo.setLevel(ErrorLevel.Error);
                    // The row number, not the primary key, is stored as the pk value and prefixed
                    // to the message.
                    errorInfo.setPkValue(numbers.get(i));
                    errorInfo.setTitle(ResManager.loadKDString("删除", "AdminDivisionLevelTreeListPlugin_5", BOS_BD_FORMPLUGIN, new Object[0]));
                    errorInfo.setEntityKey(BD_ADMINDIVISIONLEVEL);
                    errorInfo.setMessage(numbers.get(i) + ResManager.loadKDString(": 存在下级行政级次不能被删除",
                        "AdminDivisionLevelTreeListPlugin_1", BOS_BD_FORMPLUGIN, new Object[0]));
                    allErrorOrValidateInfo.add(errorInfo);
                }
            }
            //对显示数据影响
            reduceValidateResult(afterDoOperationEventArgs, allErrorOrValidateInfo, DELETE,numbers.size());
        }
        if (DISABLE.equals(operateKey)){
            String disableFailedNumbers = this.getPageCache().get("disableFailedNumbers");
            //获取缓存中失败编码
            List<String> failedNumbers = new ArrayList<String>(LIST_INITIAL_CAPACITY);
            if (StringUtil.isNotBlank(disableFailedNumbers)) {
                failedNumbers = SerializationUtils.fromJsonStringToList(disableFailedNumbers, String.class);
                for (int i=0; i < failedNumbers.size(); i++) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                    errorInfo.setErrorCode("errorCode" + allErrorOrValidateInfo.size() + 1);
                    errorInfo.setLevel(ErrorLevel.Error);
                    errorInfo.setPkValue(failedNumbers.get(i));
                    errorInfo.setTitle(ResManager.loadKDString("禁用", "AdminDivisionLevelTreeListPlugin_6", BOS_BD_FORMPLUGIN, new Object[0]));
                    errorInfo.setEntityKey(BD_ADMINDIVISIONLEVEL);
                    errorInfo.setMessage(failedNumbers.get(i) + ResManager.loadKDString(": 该行政级次已存在行政区划，请先禁用该级次下所有行政区划。",
                        "AdminDivisionLevelTreeListPlugin_7", BOS_BD_FORMPLUGIN, new Object[0]));
                    allErrorOrValidateInfo.add(errorInfo);
                }
            }
            //对显示数据影响
            reduceValidateResult(afterDoOperationEventArgs, allErrorOrValidateInfo, DISABLE,failedNumbers.size());
        }
        // super runs only after the extra errors have been merged into the result.
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * <影响单据下方提示信息处理，对于再弹窗提示之后>
     *
     * @param validatorKey 交验主体
     */
    private void reduceValidateResult(final AfterDoOperationEventArgs afterDoOperationEventArgs, List<OperateErrorInfo> allErrorOrValidateInfo,String validatorKey,int validateFailedSize) {
        ValidateResultCollection validateResult = afterDoOperationEventArgs.getOperationResult().getValidateResult() ;
        if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
            ValidateResult singleValidateResult = new ValidateResult();
            singleValidateResult.setAllErrorInfo(allErrorOrValidateInfo);
            validateResult.addValidateError(validatorKey,singleValidateResult);
            OperationResult operationResult=afterDoOperationEventArgs.getOperationResult();
            operationResult.setValidateResult(validateResult);
            //失败总数提示
            operationResult.setBillCount(operationResult.getBillCount()+validateFailedSize);
        }
    }


 }
