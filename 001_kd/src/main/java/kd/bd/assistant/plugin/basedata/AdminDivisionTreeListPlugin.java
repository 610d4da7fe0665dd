/*
 * Backs the administrative division tree list. It plugs its own tree-list view into the page and
 * filters the bill list by the focused tree node. It screens delete and enable operations and
 * drives toolbar actions for preset-data updates and the city flag. Before a delete or enable,
 * rejected rows are taken out of the selection and their numbers are stored as JSON in the page
 * cache, under a key built from the login IP, the user ID and a suffix. After the operation, the
 * matching handler reads that key, turns the numbers into validation errors on the operation
 * result, and removes the key. A client callback registered when the page is created decides
 * whether the preset-update notice panel appears, and the panel's buttons act on the version id
 * cached at that point.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 行政区划树形列表插件
 */
public class AdminDivisionTreeListPlugin extends AbstractTreeListPlugin implements ItemClickListener {
    /**
     * Exceptions in the after-operation handlers, in beforeItemClick and in saveBillParameter are
     * written here and not rethrown, so those paths never break the page.
     */
    private static final Log LOGGER = LogFactory.getLog(AdminDivisionTreeListPlugin.class);


    /**
     * 按钮标识
     */
    private static final String BTN_UPDATE_LOG = "btn_update_log";

    /**
     * Form id of the update-log list that BTN_UPDATE_LOG opens in a new main tab, with the
     * division entity passed as the source custom parameter.
     */
    private static final String PRESET_VERSION_LOG_ENTITY = "bd_preset_version_log";

    /**
     * Turns the preset-data update notice on; changeNotifyButtonGroup shows this item only while
     * the notice is off.
     */
    private static final String BTN_ENABLE_NOTIFY = "btn_enable_notify";

    /**
     * Turns the notice off; changeNotifyButtonGroup shows this item only while the notice is on,
     * so the pair always shows exactly one button.
     */
    private static final String BTN_DISABLE_NOTIFY = "btn_disable_notify";

    /**
     * Marks the selected list rows as cities through changeIsCityStatus(true).
     */
    private static final String BTN_ENABLE_CITY = "btn_enable_city";

    /**
     * Clears the city mark on the selected list rows through changeIsCityStatus(false).
     */
    private static final String BTN_DISABLE_CITY = "btn_disable_city";

    /**
     * 区划核心类实例引用
     */
    private final AdminDivisionService adminDivisionService = new AdminDivisionService();
    /**
     * 私有的树形列表
     */
    private final AdminDivisionTreeListView treelistView = new AdminDivisionTreeListView();

    /**
     * 根节点
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * 立即查看
     */
    private static final String VIEW_NOW = "viewnow";
    /**
     * 处理预置数据通知
     */
    private static final String HANDLE_PRESET_NOTIFY = "handlePreSetNotify";
    /**
     * bos 行政区划的实体编码
     */
    private static final String BD_ADMINDIVISION = "bd_admindivision";
    /**
     * 用户ID 字段名
     */
    private static final String USER_ID = "userid";
    /**
     * 忽略的预置数据版本实体编码
     */
    private static final String BD_PRESET_VERSION_IGNORE = "bd_preset_version_ignore";
    /**
     * 预置数据更新通知栏
     */
    private static final String PRESET_NOTIFY_FLEX_PANEL = "presetnotifyflexpanel";
    /**
     * 本次忽略按钮
     */
    private static final String IGNORE = "ignore";
    /**
     * 最新id
     */
    private static final String LATEST_ID = "latestId";
    /**
     * 预置数据版本id字段
     */
    private static final String PRESET_VER_ID = "presetverid";
    /**
     * 不再提示按钮
     */
    private static final String HIDE = "hide";
    /**
     * 树控件标识
     */
    private static final String TREEVIEW = "treeview";

    /**
     * 预置数据更新按钮
     */
    private static final String BTN_PREDATE_UPDATE = "btn_predate_update";
    /**
     * 预置数据更新智能助手标识
     */
    private static final String PRE_DATA_GUIDE = "bd_predata_guide";
    /**
     * 行政区划实体标识
     */
    private static final String ADMIN_DIVISION_ENTITY = "bd_admindivision";
    /**
     * source
     */
    private static final String SOURCE = "source";
    /**
     * 权限项标识:预置数据更新
     */
    private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";
    /**
     * 基础资料 标识
     */
    private static final String APP_ID = "basedata";

    /**
     * 删除操作时,判断是否为系统禁止删除的CacheKye
     */
    private static final String IS_SYSTEM_CACHE = "is_system_delete_numbers_cache";

    /**
     * Suffix of a page cache key that afterDoDelete reads for numbers reported as referenced; when
     * the key holds nothing, the referenced set stays empty and no referenced-data errors are
     * added.
     */
    private static final String IS_DELETED_FLAG = "is_deleted_flag";

    /**
     * 启用操作时,如果上级行政区划下已有相同名称行政区划是否存在的CacheKye
     */
    private static final String IS_ALREADY_EXIST_SAME_CACHE = "is_already_exist_same_cache";

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first so the tree-list listeners of the parent class stay in
        // place.
        super.registerListener(e);
        // Routes clicks on the three controls of the preset notice panel to click().
        addClickListeners(VIEW_NOW, IGNORE, HIDE);
    }

    /**
     * Vets operations before the platform runs them: rows removed from the selection here never
     * reach the delete or enable.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only form operations carry the operate key and the selected rows used below; other
        // sources are ignored.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if (operateKey.equals("delete")) {

                // 检验是否为系统禁止删除的数据
                validateRuleIsSystemForbidDelete(args);
            } else if ("enable".equals(operateKey)) {
                // beforeDoEnable edits this collection in place, which narrows what the enable
                // operation receives.
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                beforeDoEnable(listSelectedData);

            }
        }
    }

    /**
     * Builds the disable confirmation. The message states how many rows were selected and lists
     * the numbers of selected divisions that have children. disableIds caches every descendant id,
     * and confirmCallBack later disables them all under callback id "disable".
     */
    private void confirm() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        // Keyed by id so that the parent ids found below can be turned back into the selected
        // row's number.
        Map<Long, ListSelectedRow> selectedRowMap = new HashMap<>(16);
        for (int i = 0; i < listSelectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = listSelectedRows.get(i);
            Long id = Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString());
            selectedRowMap.put(id, listSelectedRow);
        }
        Set<Long> selectedIds = selectedRowMap.keySet();
        // Besides returning the selected ids plus all their descendants, this call writes the set
        // to the page cache for confirmCallBack.
        Set<Long> ids = disableIds(selectedIds);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable", this);
        confirmCallBacks.setView(this.getView());
        StringBuilder builder = new StringBuilder();
        String tip = ResManager.loadKDString(String.format("禁用数据【%s】条，数据将不再可用。", selectedIds.size()), "AdminDivisionTreeListPlugin_51", "bos-bd-formplugin");
        builder.append(tip).append("\r\n");
        StringBuilder joiner = new StringBuilder();
        // The sizes differ only when some descendant was found. For example, two selected
        // divisions where one has three children give 5 ids against 2 selected, so the extra query
        // runs to find which selected rows are parents.
        if (selectedIds.size() != ids.size()) {
            QFilter[] qFilters = new QFilter("parent", "in", selectedIds).toArray();
            DynamicObject[] parentIds =
                BusinessDataServiceHelper.load("bd_admindivision", "parent", qFilters);
            // A parent with several children is loaded once per child; the set keeps each number
            // to a single mention in the message.
            Set<Long> exists = new HashSet<>(16);
            for (int i = 0; i < parentIds.length; i++) {
                long parent = Long.parseLong(parentIds[i].getDynamicObject("parent").getPkValue().toString());
                if (exists.add(parent)) {
                    // The filter only matches children whose parent is in selectedIds, so the map
                    // lookup finds the selected row.
                    joiner.append(selectedRowMap.get(parent).getNumber()).append(',');
                }
            }
        }
        String tips = "";
        int length = joiner.length();
        if (length != 0) {
            // Drops the trailing comma left by the loop.
            String substring = joiner.substring(0, length - 1);
            tips = ResManager.loadKDString(String.format("其中行政区划【%s】有下级行政区划，此次操作将禁用所选行政区划的所有下级行政区划，是否继续？", substring), "AdminDivisionTreeListPlugin_52", "bos-bd-formplugin");
        }
        builder.append(tips);
        this.getView().showConfirm(builder.toString(), MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * Walks down the parent field level by level. Each round loads divisions whose parent is in
     * the previous round's ids, adds them, and stops when a round finds none. Example: {A} finds
     * {B, C}, then {D}, then nothing, giving {A, B, C, D}.
     */
    private Set<Long> disableIds(Set<Long> ids) {
        Set<Long> admins = new HashSet<>(16);
        admins.addAll(ids);
        Set<Long> pkIds = ids;
        DynamicObject[] admindivisions;
        do {
            QFilter parentIds = new QFilter("parent", "in", pkIds);
            admindivisions =
                BusinessDataServiceHelper.load(BD_ADMINDIVISION, "", parentIds.toArray());
            if (admindivisions != null && admindivisions.length != 0) {
                pkIds = Arrays.stream(admindivisions).map(
                    dynamicObject -> Long.valueOf(dynamicObject.getPkValue().toString()))
                    .collect(Collectors.toSet());
                admins.addAll(pkIds);
            }
        } while (admindivisions != null && admindivisions.length != 0);
        // confirmCallBack reads this set back under the key "ids" when the user answers the
        // dialog.
        this.getPageCache().put("ids", SerializationUtils.toJsonString(admins));
        return admins;
    }

    /**
     * Handles the answer to the disable dialog. The cached ids are read before the callback id and
     * the answer are checked, and the view is refreshed whatever the answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String ids = this.getPageCache().get("ids");
        List<?> objects = SerializationUtils.fromJsonStringToList(ids, Long.class);
        if (Objects.equals("disable", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // One placeholder is added per id, so three ids produce "IN(?,?,?)" with the ids bound
            // in the same order.
            StringBuilder builder = new StringBuilder(" UPDATE T_BD_ADMINDIVISION SET FENABLE = '0' WHERE FID IN(");
            int size = objects.size();
            Object[] params = new Object[size];
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    builder.append("?)");
                } else {
                    builder.append("?,");
                }
                params[i] = objects.get(i);
            }
            // A direct update on the base data route; it sets FENABLE to '0' for every collected
            // id, descendants included, without running an operation.
            DB.update(DBRoute.basedata, builder.toString(), params);
        }
        this.getView().updateView();
    }

    /**
     * 校验规则是否为系统禁止删除
     *
     * @param args 事件参数
     */
    private void validateRuleIsSystemForbidDelete(BeforeDoOperationEventArgs args) {
        // Rows are removed through the iterator, so the delete operation never sees them; their
        // numbers are kept for the error messages.
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Iterator<ListSelectedRow> it = listSelectedData.iterator();
        Set<String> errorNumberSet = new HashSet<>(16);
        while (it.hasNext()) {
            ListSelectedRow selectedRow = it.next();
            // The second argument is passed to the service unchanged; a row is dropped whenever
            // the service reports its number as system data.
            if (adminDivisionService.isSystemFromNumber(selectedRow.getNumber(), 1)) {
                errorNumberSet.add(selectedRow.getNumber());
                it.remove();
            }
        }
        // The key joins login IP, user ID and suffix; afterDoDelete reads the same key and removes
        // it in its finally block.
        RequestContext rc = RequestContext.get();
        this.getPageCache().put(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_CACHE,
            JSON.toJSONString(errorNumberSet));
    }

    /**
     * 启用操作时的校验
     * 当上级行政区划已存在相同名称的下级行政区划时，不予启用
     *
     * @param listSelectedData 启用的列表
     */
    private void beforeDoEnable(ListSelectedRowCollection listSelectedData) {
        // Reloads the selected divisions with just the fields needed for the name checks below.
        Object[] idList = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        QFilter qFilter = new QFilter("id", "in", idList);
        String selectedProps = "id,number,level,name,parent,country";
        DynamicObject[] adminDivisions = BusinessDataServiceHelper.load("bd_admindivision", selectedProps, qFilter.toArray());

        // Rejected numbers come from two checks: duplicates inside the selection itself, and
        // duplicates against existing data through the service in the loop below.
        Set<String> errorNumberSet = new HashSet<>(16);
        // 同时勾选上级行政区划相同且下级行政区划名称相同的区划编码
        errorNumberSet.addAll(listSameNameAndSameParent(listSelectedData, adminDivisions));

        for (DynamicObject adminDivision : adminDivisions) {
            String number = adminDivision.getString("number");
            int level = adminDivision.getInt("level");
            String name = adminDivision.getString("name");
            // Top-level divisions have no parent, so the service receives null as the parent
            // number for them.
            String parentNumber = Optional.ofNullable(adminDivision.getDynamicObject("parent")).map(parent -> parent.getString("number")).orElse(null);
            // The country is read without a null check, so each loaded division needs a country
            // here.
            String countryNumber = adminDivision.getDynamicObject("country").getString("number");
            if (adminDivisionService.isDuplicateNameInParent(number, level, name, parentNumber, countryNumber, null, "enable")) {
                errorNumberSet.add(number);
            }
        }
        // 将选中的行: 同级有名称相同的行政区划取出,不进行启用
        Iterator<ListSelectedRow> it = listSelectedData.iterator();
        while (it.hasNext()) {
            ListSelectedRow next = it.next();
            String number = next.getNumber();
            // Matching is by number, so every selected row whose number was rejected is removed
            // before the enable runs.
            if (errorNumberSet.contains(number)) {
                it.remove();
            }
        }

        // 错误信息暂存
        RequestContext rc = RequestContext.get();
        // Stored for afterDoEnable, which reports these numbers as errors and clears the key.
        this.getPageCache().put(rc.getLoginIP() + rc.getUserId() + IS_ALREADY_EXIST_SAME_CACHE,
            JSON.toJSONString(errorNumberSet));
    }


    /**
     * 返回同时勾选上级行政区划相同且下级行政区划名称相同的区划编码
     *
     * @param listSelectedData 选中行
     * @param adminDivisions   需要启用的集合
     * @return 同时勾选上级行政区划相同且下级行政区划名称相同的区划编码
     */
    private Set<String> listSameNameAndSameParent(ListSelectedRowCollection listSelectedData,
                                                  DynamicObject[] adminDivisions) {
        // 同名的名称
        Set<String> duplicateNameSet = listSelectedData.stream()
            .collect(Collectors.groupingBy(ListSelectedRow::getName, Collectors.counting()))
            .entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey)
            .collect(Collectors.toSet());

        // key:本级行政区划, value:上级行政区划与名称
        Map<String, String> number2ParentNumber = new HashMap<>();

        // 构建number2ParentNumber
        duplicateNameSet.forEach(name -> {
            // Each duplicated name scans all loaded divisions; only those carrying that name get
            // an entry.
            for (DynamicObject adminDivision : adminDivisions) {
                DynamicObject parent = adminDivision.getDynamicObject("parent");
                DynamicObject country = adminDivision.getDynamicObject("country");
                if (adminDivision.getString("name").equals(name)) {
                    // Without a parent, the country number stands in, so top-level divisions are
                    // grouped by country.
                    String upLevelNumber =
                        Optional.ofNullable(parent).map(current -> current.getString("number"))
                            .orElseGet(() -> country.getString("number"));
                    // The JSON text of [upper number, name] serves as one composite key, so equal
                    // parent and name give equal strings.
                    number2ParentNumber.put(adminDivision.getString("number"),
                        JSON.toJSONString(Arrays.asList(upLevelNumber, name)));
                }
            }
        });

        // 过滤得到上级行政区划重复的数据
        Set<String> parentNumberSet =
            number2ParentNumber.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.counting()))
                .entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        // Example: X1 and X2 named "East" under P, and Y named "East" under Q. The value
        // ["P","East"] occurs twice, so numberSet holds X1 and X2 before the step below keeps one
        // of them selected.
        Set<String> numberSet = new HashSet<>();
        // 添加同时勾选上级行政区划相同且下级行政区划存在相同名称的行政区划编码到错误信息集合
        number2ParentNumber.forEach((k, v) -> {
            // Only divisions whose parent-and-name value occurs at least twice are collected; a
            // name repeated under different parents is not a clash.
            if (parentNumberSet.contains(v)) {
                numberSet.add(k);
            }
        });
        // 上级行政区划与名称为key, 本级行政区划为value
        Map<String, String> parentNumber2Number = new HashMap<>();
        // Later puts overwrite earlier ones, so each parent and name ends with exactly one child
        // number. Removing that number from numberSet lets one division per parent and name stay
        // selected.
        number2ParentNumber.forEach((k, v) -> parentNumber2Number.put(v, k));
        // Entries with a unique value were never added to numberSet, so removing them changes
        // nothing. For a clashing group, which member stays depends on HashMap iteration order.
        parentNumber2Number.forEach((parentNumber, number) -> numberSet.remove(number));
        return numberSet;
    }

    /**
     * The tree is updated first for disable, enable and delete; then delete and enable add their
     * own error reporting.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        afterDoOperationHandleTree(args);
        if ("delete".equals(operateKey)) {
            // 删除操作后额外的逻辑处理
            afterDoDelete(args);
        } else if ("enable".equals(operateKey)) {
            // 启用操作后额外的逻辑处理
            afterDoEnable(args);
        }
    }

    /**
     * Keeps the tree in step with the list after operations that change enabled state or remove
     * rows, and clears the client-side city cache for all three.
     */
    private void afterDoOperationHandleTree(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("disable".equals(operateKey) || "enable".equals(operateKey) || "delete".equals(operateKey)) {
            this.getView().executeClientCommand("clearCityDataCache", null);
            if ("disable".equals(operateKey)) {
                TreeView treeView = this.getControl(TREEVIEW);
                // The keys of the bill numbers map are the primary keys of processed rows, which
                // match the tree node ids.
                Map<Object, String> billNos = args.getOperationResult().getBillNos();
                billNos.forEach((key, val) -> {
                    treeView.deleteNode(String.valueOf(key));
                });
            }
            if ("enable".equals(operateKey)) {
                TreeView treeView = this.getControl(TREEVIEW);
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                // With no focused node, the root's children are reloaded; the root has an empty
                // parent id.
                String focusId = ROOT_NODE_ID;
                String focusParentId = "";
                if (null != focusNode) {
                    focusId = (String) focusNode.get("id");
                    focusParentId = (String) focusNode.get("parentid");
                }
                treelistView.queryTreeNodeChildren(focusId, focusParentId);
            }
        }
    }

    /**
     * Takes out of the tree the rows that were deleted, keeping rows that are both system data and
     * referenced. It adds an error for each referenced or system number as a failed validation
     * result. It raises the bill count by the number of system rows pulled from the selection. Any
     * exception is logged, and the system-number key is removed in the finally block.
     */
    private void afterDoDelete(AfterDoOperationEventArgs args) {
        TreeView treeView = this.getControl(TREEVIEW);
        RequestContext rc = RequestContext.get();
        IPageCache pageCache = this.getPageCache();
        try {
            Set<String> errorNumberSet = new HashSet<>(16);
            String errorNumberSetString = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_CACHE);
            if (StringUtils.isNotEmpty(errorNumberSetString)) {
                errorNumberSet =
                    JSON.parseObject(errorNumberSetString, new TypeReference<Set<String>>() {
                    });
            }

            Set<String> refSet = new HashSet<>(16);
            String referencedId = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_DELETED_FLAG);
            if (StringUtils.isNotEmpty(referencedId)) {
                refSet = JSON.parseObject(referencedId, new TypeReference<Set<String>>() {
                });
            }

            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                // The cast expects the primary key value to be a Long.
                long id = (long) selectedRow.getPrimaryKeyValue();
                String number = selectedRow.getNumber();
                // 既是预置数据又被引用的节点保留在树上
                if (errorNumberSet.contains(number) && refSet.contains(number)) {
                    continue;
                }
                // Rows found in only one of the two sets are still removed from the tree.
                treeView.deleteNode(String.valueOf(id));
            }

            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
            // One error entry per referenced number, formatted into the localized message.
            refSet.forEach(number -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s：该数据或者其下级数据被引用，不允许删除。",
                    "AdminDivisionTreeListPlugin_77", "bos-bd-formplugin", number));
                operateErrorInfos.add(errorInfo);
            });

            // One error entry per system number that beforeDoOperation removed from the selection.
            errorNumberSet.forEach(number -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s：该数据为厂商预置数据，不允许删除。",
                    "AdminDivisionTreeListPlugin_7", "bos-bd-formplugin", number));
                operateErrorInfos.add(errorInfo);
            });

            // 生成校验结果
            OperationResult operationResult = args.getOperationResult();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey("delete");
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(ResManager.loadKDString("删除", "AdminDivisionTreeListPlugin_9", "bos-bd-formplugin"),
                validateResult);

            // Adds back the rows taken out before the operation; for example, three selected rows
            // with one system row turn a count of 2 into 3.
            operationResult.setBillCount(operationResult.getBillCount() + errorNumberSet.size());
            args.getOperationResult().setValidateResult(validateResultCollection);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // 删除cache
            this.getPageCache().remove(rc.getLoginIP() + rc.getUserId() + IS_SYSTEM_CACHE);
        }
    }


    /**
     * Reports the numbers beforeDoEnable kept out of the enable, one error per number, and counts
     * them into the result's bill count the same way afterDoDelete does. Exceptions are logged,
     * and the cache key is removed in the finally block.
     */
    private void afterDoEnable(AfterDoOperationEventArgs args) {
        RequestContext rc = RequestContext.get();
        IPageCache pageCache = this.getPageCache();
        try {
            Set<String> errorNumberSet = new HashSet<>(16);
            String errorNumberSetString = pageCache.get(rc.getLoginIP() + rc.getUserId() + IS_ALREADY_EXIST_SAME_CACHE);
            if (StringUtils.isNotEmpty(errorNumberSetString)) {
                errorNumberSet =
                    JSON.parseObject(errorNumberSetString, new TypeReference<Set<String>>() {
                    });
            }

            List<OperateErrorInfo> operateErrorInfos = new ArrayList<>(10);
            errorNumberSet.forEach(number -> {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("%s: 当前上级“行政区划”已存在相同名称的下级行政区划。",
                    "AdminDivisionTreeListPlugin_8", "bos-bd-formplugin", number));
                operateErrorInfos.add(errorInfo);
            });

            // 生成校验结果
            OperationResult operationResult = args.getOperationResult();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();

            ValidateResult validateResult = new ValidateResult();
            validateResult.setValidatorKey("delete");
            validateResult.setSuccess(false);
            validateResult.setAllErrorInfo(operateErrorInfos);
            validateResultCollection.addValidateError(ResManager.loadKDString("启用", "AdminDivisionTreeListPlugin_15", "bos-bd-formplugin"),
                validateResult);

            // Example: four rows selected, one held back for a duplicate name, so a count of 3
            // becomes 4.
            operationResult.setBillCount(operationResult.getBillCount() + errorNumberSet.size());
            args.getOperationResult().setValidateResult(validateResultCollection);


        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            // 删除cache
            this.getPageCache().remove(rc.getLoginIP() + rc.getUserId() + IS_ALREADY_EXIST_SAME_CACHE);
        }
    }

    /**
     * 初始化过滤参数
     */
    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        // Uses the tree of the plugin's own tree-list view, the one handed to the platform in
        // createTreeListView.
        TreeView.TreeState treeState = this.treelistView.getTreeView().getTreeState();
        String nodeId = treeState.getFocusNodeId();
        Map<String, Object> map = treeState.getFocusNode();
        // No filter is added when nothing is focused, the id is empty, or the root is focused, so
        // the whole list shows.
        if (map != null && StringUtils.isNotEmpty(nodeId) && !ROOT_NODE_ID.equals(nodeId)) {
            // A country node limits the list to divisions of that country.
            if (isCountry(nodeId)) {
                setfilterevent.getQFilters().add(new QFilter("country", "=", Long.valueOf(nodeId)));
            } else {
                // A division node shows itself plus its subtree: with longnumber "001.002", the
                // like pattern "001.002.%" matches "001.002.005" but not "001.0021".
                DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(nodeId), "bd_admindivision");
                setfilterevent.getQFilters()
                    .add(new QFilter("id", "=", Long.valueOf(nodeId)).or("longnumber", "like", adminDivision.getString("longnumber") + ".%"));
            }
        }
    }

    /**
     * 创建支持树形列表的表+树，使用{@link AdminDivisionTreeListView}
     **/
    public void createTreeListView(CreateTreeListViewEvent e) {
        // Gives the platform the same view instance that setFilter, search and the refresh item
        // use.
        e.setView(treelistView);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Passes the focused node id and whether it is a country to the bill form as custom
        // parameters; nothing is passed when no node is focused.
        TreeView treeView = this.getControl(TREEVIEW);
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        if (null != focusNode) {
            String focusNodeId = treeState.getFocusNodeId();
            BillShowParameter parameter = e.getParameter();
            parameter.setCustomParam("id", focusNodeId);
            boolean isCountry = focusNodeId != null && this.isCountry(focusNodeId);
            parameter.setCustomParam("isCountry", isCountry);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // The stored "use preset data" bill parameter decides which notify toggle button is
        // visible after data binding.
        Boolean isUsePresetData = (Boolean) SystemParamServiceHelper.getBillParameter(BD_ADMINDIVISION, "isusepresetdata");
        changeNotifyButtonGroup(isUsePresetData);
    }


    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        // Only the base handling runs.
        super.billClosedCallBack(e);
    }

    /**
     * Closed-form callbacks are received but take no action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The permission is checked once per click, before the item is known; only the preset,
        // log, notify and city items act on it.
        boolean hasUpdateRight = PermissionUtil.hasRight(APP_ID, BD_ADMINDIVISION, PERM_ITEM_UPDATE);
        switch (evt.getItemKey()) {
            case "tblrefresh":
                // Refresh resets the root node and reloads its children from the root id.
                treelistView.getTreeView().updateNode(treelistView.getTreeModel().getRoot());
                treelistView.queryTreeNodeChildren(ROOT_NODE_ID, "");
                break;
            case "btnadmaintenance":
                ListShowParameter parameter = new ListShowParameter();
                parameter.setFormId("bd_admindivisionlevellist");
                parameter.setBillFormId("bd_admindivisionlevel");
                parameter.setCaption(ResManager.loadKDString("行政级次", "AdminDivisionTreeListPlugin_0", "bos-bd-formplugin"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            case BTN_PREDATE_UPDATE:
                // 权限管控
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有预置数据更新权限。", "AdminDivisionTreeListPlugin_6", "bos-bd-formplugin"));
                    return;
                }
                FormShowParameter param = new FormShowParameter();
                param.setFormId(PRE_DATA_GUIDE);
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCustomParam(SOURCE, ADMIN_DIVISION_ENTITY);
                this.getView().showForm(param);
                break;
            case BTN_UPDATE_LOG:
                // 权限管控
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有预置数据更新权限。", "AdminDivisionTreeListPlugin_6", "bos-bd-formplugin"));
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(PRESET_VERSION_LOG_ENTITY);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setCustomParam(SOURCE, ADMIN_DIVISION_ENTITY);
                this.getView().showForm(listShowParameter);
                break;
            case BTN_ENABLE_NOTIFY:
                // 启用通知 权限管控
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有预置数据更新权限。", "AdminDivisionTreeListPlugin_6", "bos-bd-formplugin"));
                    return;
                }
                // Saves the parameter, switches the toggle buttons, and then checks for a pending
                // preset version.
                saveBillParameter(Boolean.TRUE);
                changeNotifyButtonGroup(Boolean.TRUE);
                // 控制通知栏显隐
                Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify(ADMIN_DIVISION_ENTITY);
                // A zero id means no pending version, so the panel stays hidden; otherwise the id
                // is cached for the ignore button.
                if (unUpdateVersionId != 0L) {
                    this.getView().setVisible(Boolean.TRUE, PRESET_NOTIFY_FLEX_PANEL);
                    this.getPageCache().put(LATEST_ID, unUpdateVersionId.toString());
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("启用更新通知成功。", "AdminDivisionTreeListPlugin_13", "bos-bd-formplugin"));
                break;
            case BTN_DISABLE_NOTIFY:
                // 禁用通知 权限管控
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有预置数据更新权限。", "AdminDivisionTreeListPlugin_6", "bos-bd-formplugin"));
                    return;
                }
                saveBillParameter(Boolean.FALSE);
                changeNotifyButtonGroup(Boolean.FALSE);
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用更新通知成功。", "AdminDivisionTreeListPlugin_14", "bos-bd-formplugin"));
                break;
            case BTN_ENABLE_CITY:
                // 启用城市 权限管控
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有数据更新权限。", "AdminDivisionTreeListPlugin_16", "bos-bd-formplugin"));
                    return;
                }
                // The success notice shows only when rows were selected; on an empty selection
                // changeIsCityStatus shows its own tip and returns false.
                if (changeIsCityStatus(true)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用城市成功。", "AdminDivisionTreeListPlugin_18", "bos-bd-formplugin"), 5000);
                }
                break;
            case BTN_DISABLE_CITY:
                // 禁用城市 权限管控
                if (!hasUpdateRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有数据更新权限。", "AdminDivisionTreeListPlugin_16", "bos-bd-formplugin"));
                    return;
                }
                if (changeIsCityStatus(false)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用城市成功。", "AdminDivisionTreeListPlugin_19", "bos-bd-formplugin"), 5000);
                }
                break;
            default:
        }
    }

    /**
     * For the "new" item, cancels when the root is focused and otherwise checks that an enabled
     * next level exists under the focused country or division. Any exception cancels the click
     * with a tip and is logged.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        try {
            String operationKey = evt.getOperationKey();
            // 校验新增行政区划
            String focusNodeId = treelistView.getTreeView().getTreeState().getFocusNodeId();
            // When the root is focused, the tip has already cancelled the event, so no further
            // checks run.
            boolean isAddOnRoot = validateAddAdminDivisionBaseOnRoot(evt, operationKey, focusNodeId);
            if (isAddOnRoot) {
                return;
            }
            TreeView treeView = this.getControl(TREEVIEW);
            TreeView.TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            // The level checks run only for "new" with a focused node; other items pass through
            // unchanged.
            if (null != focusNode && "new".equals(operationKey)) {
                boolean isCountry = focusNodeId != null && this.isCountry(focusNodeId);
                if (isCountry) {
                    this.validateAddAdminDivisionBaseOnCountry(evt, focusNodeId);
                } else {
                    this.validateAddAdminDivisionNotBaseOnCountry(evt, focusNodeId);
                }
            }
        } catch (Exception e) {
            this.showTip(evt, ResManager.loadKDString("新增行政区划时发生异常, 请检查后台数据是否正确。", "AdminDivisionTreeListPlugin_2", "bos-bd-formplugin"));
            LOGGER.error(String.format(ResManager.loadKDString("新增行政区划时发生异常: %s", "AdminDivisionTreeListPlugin_10", "bos-bd-formplugin"),
                e.getMessage()), e);
        }
    }

    /**
     * 校验新增行政区划时,下级行政级次是否已维护,如未维护,则提示用户先维护行政级次
     */
    private void validateAdminDivisionLevel(BeforeItemClickEvent evt, String countryId, String currentLevel) {
        // The next level is the current level plus one in the same country: a country (level 0)
        // needs an enabled level 1, and a division at level 2 needs an enabled level 3.
        QFilter qFilter = new QFilter("country", "=", Long.parseLong(countryId));
        qFilter.and("level", "=", Long.parseLong(currentLevel) + 1);
        qFilter.and("enable", "=", Boolean.TRUE);
        DynamicObject nextLevelNodeOnlyIncludeId = BusinessDataServiceHelper.loadSingle("bd_admindivisionlevel", "id", qFilter.toArray());
        if (null == nextLevelNodeOnlyIncludeId) {
            this.showTip(evt, ResManager.loadKDString("所选节点无下级行政级次，请先添加行政级次。", "AdminDivisionTreeListPlugin_3", "bos-bd-formplugin"));
        }
    }

    /**
     * 校验选中行政区划根节点
     */
    private boolean validateAddAdminDivisionBaseOnRoot(BeforeItemClickEvent evt, String operationKey, String focusNodeId) {
        // Adding directly under the root is refused, because a new division needs a country or
        // parent division.
        boolean result = false;
        if ("new".equals(operationKey) && ROOT_NODE_ID.equals(focusNodeId)) {
            this.showTip(evt, ResManager.loadKDString("请选择具体的国家或地区进行新增操作。", "AdminDivisionTreeListPlugin_1", "bos-bd-formplugin"));
            result = true;
        }
        return result;
    }

    /**
     * 校验选中行政区划节点是国家
     */
    private void validateAddAdminDivisionBaseOnCountry(BeforeItemClickEvent evt, String countryId) {
        // Countries are treated as level 0, so their children need level 1.
        String currentLevel = "0";
        this.validateAdminDivisionLevel(evt, countryId, "0");
    }

    /**
     * 校验选中行政区划节点是行政区划
     */
    private void validateAddAdminDivisionNotBaseOnCountry(BeforeItemClickEvent evt, String focusNodeId) {
        // A division node needs both a country and a level record; either one missing cancels the
        // click with its own tip.
        DynamicObject currentNode = BusinessDataServiceHelper.loadSingle(focusNodeId, "bd_admindivision");
        String countryId = Optional.ofNullable(currentNode).map(item -> item.getDynamicObject("country"))
            .map(country -> country.getString("id"))
            .orElse(null);
        if (countryId == null) {
            this.showTip(evt, ResManager.loadKDString("该数据无所属国家或地区，请检查数据的正确性。", "AdminDivisionTreeListPlugin_4", "bos-bd-formplugin"));
            return;
        }
        // The level comes from the "level" of the record in the division's "basedatafield" field;
        // currentNode is known non-null at this point.
        String currentLevel = Optional.of(currentNode).map(currentNodeLevel -> currentNodeLevel.getDynamicObject("basedatafield"))
            .map(levelDynamicObject -> levelDynamicObject.getString("level")).orElse(null);
        if (null == currentLevel) {
            this.showTip(evt, ResManager.loadKDString("该数据无行政级次信息，请检查数据的正确性。", "AdminDivisionTreeListPlugin_5", "bos-bd-formplugin"));
            return;
        }
        this.validateAdminDivisionLevel(evt, countryId, currentLevel);
    }

    /**
     * Shows the tip for two seconds and cancels the click, so the item's operation does not
     * proceed.
     */
    private void showTip(BeforeItemClickEvent evt, String msg) {
        this.getView().showTipNotification(msg, 2000);
        evt.setCancel(true);
    }

    private boolean isCountry(String nodeId) {
        // The country node ids are read from the page cache entry "countryTreeData" as a JSON list
        // of strings, and a node is a country exactly when its id is in that list.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String countryIdListJson = pageCache.get("countryTreeData");
        List<String> countryIdList = JSON.parseObject(countryIdListJson, new TypeReference<ArrayList<String>>() {
        });
        return countryIdList.contains(nodeId);
    }

    public void search(SearchEnterEvent evt) {
        // Search is handed to the custom tree-list view.
        treelistView.search(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the notice panel at creation; the registered callback later shows it only when a
        // pending preset version exists.
        this.getView().addClientCallBack(HANDLE_PRESET_NOTIFY);
        this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // 预置数据更新通知处理
        if (HANDLE_PRESET_NOTIFY.equals(e.getName())) {
            // A nonzero id is cached under LATEST_ID so that the ignore button can record which
            // version was ignored.
            Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify(BD_ADMINDIVISION);
            if (unUpdateVersionId != 0L) {
                this.getView().setVisible(Boolean.TRUE, PRESET_NOTIFY_FLEX_PANEL);
                this.getPageCache().put(LATEST_ID, unUpdateVersionId.toString());
            }
        }
    }

    public void click(EventObject evt) {

        if (evt instanceof ClickEvent) {
            Control source = (Control) evt.getSource();
            // 立即查看预置数据更新
            if (VIEW_NOW.equals(source.getKey())) {
                // The panel is hidden before the permission check, so it closes even when the
                // guide is not opened.
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
                // 权限管控
                if (!PermissionUtil.hasRight(APP_ID, BD_ADMINDIVISION, PERM_ITEM_UPDATE)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有预置数据更新权限。", "AdminDivisionTreeListPlugin_6", "bos-bd-formplugin"));
                    return;
                }
                FormShowParameter param = new FormShowParameter();
                param.setFormId(PRE_DATA_GUIDE);
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCustomParam(SOURCE, ADMIN_DIVISION_ENTITY);
                this.getView().showForm(param);
                return;
            }
            // Hiding only closes the panel for now; nothing is saved.
            if (HIDE.equals(source.getKey())) {
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
                return;
            }
            // 预置数据忽略
            if (IGNORE.equals(source.getKey())) {
                this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
                // The id is present only when BTN_ENABLE_NOTIFY or the client callback found a
                // pending version on this page; otherwise nothing is saved.
                String latestId = this.getPageCache().get(LATEST_ID);
                if (latestId != null) {
                    // Saves an ignore record tying the current user to the cached version id.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BD_PRESET_VERSION_IGNORE);
                    Long userId = Long.valueOf(RequestContext.get().getUserId());
                    dynamicObject.set(USER_ID, userId);
                    dynamicObject.set(PRESET_VER_ID, latestId);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }
        }
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        // Export rows are post-processed by the service before the platform writes them.
        queryValues = adminDivisionService.getAfterExportQueryValues(queryValues);
        e.setQueryValues(queryValues);
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        // Adds the level field to the fields queried for export.
        e.setSelectFields(e.getSelectFields() + ',' + "level");
    }

    /**
     * 保存行政区划参数 “是否使用预置数据”的值
     */
    private void saveBillParameter(Boolean isUsePresetData) {
        // A failed save is only logged; the caller still switches the buttons and shows its
        // success notice.
        try {
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put("isusepresetdata", isUsePresetData);
            ParameterWriter.saveBillParameter(BD_ADMINDIVISION, paramMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * 更新启用禁用通知按钮组
     */
    private void changeNotifyButtonGroup(Boolean isUsePresetData) {
        // Example: true hides the enable button and shows the disable button; false does the
        // reverse.
        getView().setVisible(!isUsePresetData, BTN_ENABLE_NOTIFY);
        getView().setVisible(isUsePresetData, BTN_DISABLE_NOTIFY);
    }

    /**
     * 启用禁用城市
     */
    private boolean changeIsCityStatus(boolean status) {
        // Returns false with a tip when nothing is selected. Otherwise it updates the city flag
        // for the selected primary keys as strings, clears the selection and refreshes the list,
        // then returns true.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminDivisionTreeListPlugin_17", "bos-bd-formplugin"));
            return false;
        }
        List<String> ids = listSelectedRows.stream().map(selectedRow -> selectedRow.getPrimaryKeyValue().toString()).collect(Collectors.toList());
        adminDivisionService.updateIsCityByIds(ids.toArray(new String[0]), status);
        billList.clearSelection();
        billList.refresh();
        return true;
    }
}
