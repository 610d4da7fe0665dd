/*
 * Ties every action on a base data list to one current business org, kept as a string in the page
 * cache under "createOrg". initialize reads the licence's org management mode. In single-org mode
 * it pins the org to the login org, and later handlers hide the org filters and the
 * control-strategy toolbar items. Otherwise filterContainerInit adds an enum "useorg.id" filter
 * column listing the control-unit orgs the user may query, and setFilter turns the chosen org into
 * a base-data use-range filter plus a data-permission filter. Toolbar clicks pass through
 * beforeItemClick, whose selection, permission and data-rule checks can cancel them, then
 * itemClick, which opens the assign, unassign, personalize, org-transfer or strategy-change forms;
 * closedCallBack refreshes the list afterwards. isNewModel, computed once per instance, picks
 * between the new control framework's validators and list provider and the older in-class checks.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.bd.provider.BaseDataListProvider;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.BaseDataChangeCtrlValidator;
import kd.bos.bd.validator.BaseDataChangeOrgValidator;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The class also registers itself in initialize as the filter container's before-F7 listener, so
 * beforeF7Select runs for org pickers opened from the filter panel, alongside the
 * filterContainerBeforeF7Select override.
 */
@SuppressWarnings({"unchecked",})
public class BaseDataListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    // Custom-param key under which filterContainerBeforeF7Select passes the control view's number
    // to the org picker. It is set only when the entity has a control view.
    private static final String ORGVIEWSCHEMENUMBER = "orgViewSchemeNumber";
    /**
     * 查询权限项标识
     */
    private static final String QUERY_PERM = "47150e89000000ac";
    // Org entity. beforeF7Select acts only on pickers that reference it, showCancelAssignForm
    // builds its org list on it, and private getAllUseOrg reads id and name from it.
    private static final String ORG_ENTITY = "bos_org";
    // Org structure entity, holding rows with org.id, view.id and isctrlunit. It is queried for
    // the control units of a view and, in checkAssignDatas, to find whether the current org
    // belongs to the view at all.
    public final static String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

    // Use-range filter built by the private setFilter from the org picked in the filter panel,
    // then appended to the list query by setFilter(SetFilterEvent). It keeps its last value
    // between requests, so a request whose cached filter has no org entry reuses the previous one.
    private QFilter qfilter;
    // Field name of the synthetic org filter column. setFilter removes every QFilter on this
    // property, so the chosen org reaches the query only through the use-range filter in qfilter.
    private final static String USEORG_FILEDNAME = "useorg.id";
    // Control strategy field of the base data. Its values are the string codes "1" to "7" defined
    // by the CTRLSTRATEGY constants below.
    private final static String CTRLSTRATEGY_FILEDNAME = "ctrlstrategy";
    // Null until the first filterContainerInit fills it with default values; afterwards each
    // search click replaces it with that search's values. The null test in filterContainerInit
    // makes the defaults get built and cached only once per plugin instance.
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;

    // List of maps, each with a "FieldName" list and optionally a "Value" list. setFilter rebuilds
    // it from the JSON cached under CUSTOMFILTER on every call, so the page cache, not this field,
    // carries the filter between requests.
    private List<Map<String, List<Object>>> customfilter = null;

    /**
     * 组织权限转让权限项标识
     */
    private final static String ORGPERM_CHANGE = "4730fc9f000000ac";
    /**
     * 变更控制策略权限项标识
     */
    private final static String BDCTRL_CHANGE = "/IN0GIK354+3";
    /**
     * 组织权限转让
     */
    private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack";

    // Close-callback id shared by the assign query, unassign query and per-data assign query
    // forms. closedCallBack refreshes the list for it only when the closed form returned data.
    private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
    /**
     * 下级组织数据查询权限ID
     */
    private static final String LOWERDATA_PERMISSION_ITERMID = "0Q0ZY9JU=CYF";
    // Id of the confirm box that itemClick shows for the strategy-change button. confirmCallBack
    // opens the change page only for this id and a Yes result.
    private static final String BD_CTRLCHANGE_CHANGE_CONFIRM = "bdctrlchangeConfirm";

    // The org filter column created by the first filterContainerInit.
    // filterContainerAfterSearchClick copies the cached org into its default so the panel keeps
    // showing the last chosen org. It stays null in single-org mode and in lookup lists.
    private CommonFilterColumn filterColumn;

    /**
     * 控制策略：按管控单元逐级分配
     **/
    public final static String CTRLSTRATEGY_CU_ASSIGN = "1";

    /**
     * 控制策略：按管控单元自由分配
     **/
    public final static String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";
    // Together with "1" and "2", the codes "3" and "4" form the set of assign-type strategies in
    // the collection overload of checkAssignDatas.
    public final static String CTRLSTRATEGY_OU_ASSIGN = "3";
    public final static String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";
    /**
     * 控制策略：全局共享
     **/
    public final static String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    // personalizeData rejects the literal codes "5" and "6", which equal CTRLSTRATEGY_GLOBAL_SHARE
    // and CTRLSTRATEGY_CU_SHARE.
    public final static String CTRLSTRATEGY_CU_SHARE = "6";
    public final static String CTRLSTRATEGY_PRIVATE = "7";

    // 组织管理模式
    private int modelType = 0;
    // Compared with modelType from the licence service. initialize, filterContainerInit, setFilter
    // and afterBindData branch only on equality with the single-org value 1.
    private int ORG_MANAGE_MODE_SINGLE = 1;
    private int ORG_MANAGE_MODE_MULTI = 2;
    private int ORG_MANAGE_MODE_GROUP = 3;

    // Page-cache key for the current business org id as a decimal string. Nearly every action
    // parses it with Long.parseLong or Long.valueOf. It is also passed as a field name when
    // loading a record's create org object.
    public static final String PRO_CREATEORG = "createOrg";
    // Lower-case field key used to read the create org from loaded or queried records. Depending
    // on the load it yields a DynamicObject or a plain Long id.
    public static final String CREATEORG = "createorg";
    // Page-cache key written next to PRO_CREATEORG each time this class sets the org, so the two
    // hold the same value.
    public static final String VERIFYORG = "verifyOrg";
    public static final String BASEDATALISTPLUGIN_0 = "BaseDataListPlugin_0";
    // Key of the list control whose selected rows supply the primary keys used by the checks and
    // forms.
    public static final String BILLLISTAP = "billlistap";
    public static final String BDCTRLCHANGE = "bdctrlchange";
    public static final String PERSONALIZEDMODIFY = "personalizedmodify";
    public static final String TBLASSIGN = "tblassign";
    public static final String BAR_INDIVIDUATION = "bar_individuation";
    public static final String ORGPERMCHANGE = "orgpermchange";
    public static final String TBLASSIGN_SEARCH = "tblassign_search";
    public static final String TBLUNASSIGN_SEARCH = "tblunassign_search";
    public static final String TBLASSIGN_SEARCHORG = "tblassign_searchorg";
    public static final String USEORG = "useorg";
    // Custom-param keys under which the current org id, as a Long, and the base data entity number
    // are passed to the query forms opened from the toolbar.
    public static final String USEORGID = "useOrgId";
    public static final String ENTITYNUMBER = "entityNumber";

    // Operation type compared case-insensitively in beforeDoOperation. It is also the type
    // argument that makes checkAssignDatas build its "assign" message.
    public static final String ASSIGN = "assign";
    public static final String MASTERID = "masterid";
    public static final String VIEWID = "view.id";
    public static final String ISCTRLUNIT = "isctrlunit";
    // CUSTOMFILTER is both the key of the custom-filter list inside the filter values and the
    // page-cache key of its JSON. FIELDNAME and VALUE are the keys inside each entry map.
    public static final String CUSTOMFILTER = "customfilter";
    public static final String FIELDNAME = "FieldName";
    public static final String VALUE = "Value";

    // Type values for checkAssignDatas. They choose the message word, which permission item is
    // checked, and whether records with differing strategies are allowed.
    private static final String ASSIGN_SEARCH = "assign_search";
    private static final String ASSIGN_CANCEL = "assign_cancel";
    // Custom-param keys for the cancel-assign org picker: the selected data's strategy, and the
    // map from selected id to number.
    private static final String KEY_DATA_STRATEGY = "bd_ctrl_strategy";
    private static final String PARAM_CANCEL_DATA = "cancel_data";
    // Set by the collection overload of checkAssignDatas to the first record's strategy, and only
    // after every check passes. showAssignQueryForm and showCancelAssignForm read it, so they
    // depend on that check having run earlier in the same plugin instance, during beforeItemClick.
    private String assignQueryCtrlStrategy;

    // Toolbar key of the cancel-assign button. It needs a selection, and its permission check is
    // done with the ASSIGN_CANCEL type.
    private static final String BTN_BD_UN_ASSIGN = "btn_bd_unassign";

    // Orgs offered in the org filter, loaded lazily once per instance by filterContainerInit,
    // createTreeListView or beforeCreateListDataProvider. Whichever runs first decides which
    // loader fills it; later callers reuse it.
    private DynamicObjectCollection allUseOrg = null;
    // Boxed cache for isNewModel. Null means the framework check has not run yet for this
    // instance.
    private Boolean newModel = null;


    /**
     * 单组织模式下从过滤中隐藏的字段
     */
    private static List<String> hideFieldsList = new ArrayList<>(10);
    private static final String NUMBER = "number";

    static {
        // hideFieldsList is static, shared by all instances and filled once here. hideFields
        // removes every filter column whose field name is in it, in single-org mode, and the
        // strategy column goes with the org columns. afterBindData separately hides the
        // ctrlstrategy control.
        hideFieldsList.add(CTRLSTRATEGY_FILEDNAME);
        // 隐藏创建组织
        hideFieldsList.add("createorg.number");//$NON-NLS-1$
        hideFieldsList.add("createorg.name");//$NON-NLS-1$

        // 隐藏管理组织
        hideFieldsList.add("org.number");//$NON-NLS-1$
        hideFieldsList.add("org.name");//$NON-NLS-1$

        // 隐藏使用组织编码和名称
        hideFieldsList.add("useorg.number");//$NON-NLS-1$
        hideFieldsList.add("useorg.name");//$NON-NLS-1$

    }

    // Runs before the other handlers. It registers this plugin as the filter container's before-F7
    // listener and stores the licence's org mode in modelType. In single-org mode it writes the
    // login org into createOrg and verifyOrg, so later handlers find a value; in the other modes
    // the org is filled later by filterContainerInit, createTreeListView or a search click.
    @Override
    public void initialize() {
        final FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);

        // 组织管理模式
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        modelType = licenseService.getModeType();
        if (modelType == ORG_MANAGE_MODE_SINGLE) {
            Long orgId = RequestContext.get().getOrgId();
            this.getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
            this.getPageCache().put(VERIFYORG, String.valueOf(orgId));
        }
    }

    // Gate for toolbar buttons. It first checks the new button, then whether rows are selected,
    // then whether a current org exists, then per-button permission and data rules. Setting cancel
    // on the event keeps itemClick from running for that click.
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        final String itemkey = evt.getItemKey();
        // Uses OrgUnitServiceHelper's mode, not the cached modelType. Processing continues after
        // beforeItemClickNew; with no org, the check further down cancels the event again unless
        // the key is tblclose.
        int orgmanagemode = OrgUnitServiceHelper.getOrgmanageMode();
        if ("tblnew".equals(itemkey) && ORG_MANAGE_MODE_SINGLE != orgmanagemode) {
            this.beforeItemClickNew(evt);
        }

        final BillList billList = getView().getControl(BILLLISTAP);
        final ListSelectedRowCollection rows = billList.getSelectedRows();
        // Buttons that need at least one selected row. With nothing selected, org transfer and
        // cancel-assign show a tip and are cancelled. The other four return without cancelling,
        // and itemClick then returns quietly on its own empty check.
        final Set<String>
                itemKeys =
                new HashSet<>(Arrays.asList(BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY,
                        BAR_INDIVIDUATION, BTN_BD_UN_ASSIGN));
        if (itemKeys.contains(itemkey) && rows.isEmpty()) {
            // 未选中数据时提示
            if (ORGPERMCHANGE.equals(itemkey) || BTN_BD_UN_ASSIGN.equals(itemkey)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "BaseDataListPlugin_14", "bos-bd-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }
            return;
        }
        // Primary keys are cast to Long, so the selected list rows must have Long keys.
        final List<Long> ids = new ArrayList<>(rows.size());
        for (final ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Every button except tblclose needs a current org. The org is parsed below with
        // Long.valueOf, so an empty cache value has to be stopped here first.
        if (StringUtils.isEmpty(getPageCache().get(PRO_CREATEORG))) {
            if (!"tblclose".equals(itemkey)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择业务组织。", "BaseDataListPlugin_15", "bos-bd-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }
            return;
        }
        final String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        final Long orgId = Long.valueOf(getPageCache().get(PRO_CREATEORG));
        final String appId = getView().getFormShowParameter().getAppId();
        int permRes = 0;
        // The key is lower-cased before matching, and every case label is lower case. Each branch
        // either sets cancel from the negated result of a check, or runs a permission check that
        // returns 0 when denied.
        switch (itemkey.toLowerCase()) {
            case ORGPERMCHANGE:
                evt.setCancel(!this.checkOrgPermChangeDatas(ids));
                break;
            case BDCTRLCHANGE://变更控制策略
                beforeItemClickBdctrlChange(evt, userId, orgId, appId, entityName, ids);
                break;
            case TBLASSIGN_SEARCH:
                beforeItemClickAssignSearch(evt, orgId, appId, entityName);
                break;
            case PERSONALIZEDMODIFY://个性化编辑
                evt.setCancel(!this.checkPersonalizedModifyDatas(ids));
                break;
            case BAR_INDIVIDUATION:
                checkPermission(evt, userId, orgId, appId, entityName);
                break;
            case TBLUNASSIGN_SEARCH:
                beforeItemClickUNAssignSearch(evt, orgId, appId, entityName);
                break;
            case TBLASSIGN_SEARCHORG:
                // This key is not in the selection set above, so an empty selection reaches here.
                // Returning leaves the event uncancelled and skips checkAssignDatas.
                if (ids.isEmpty()) {
                    return;
                }
                evt.setCancel(!this.checkAssignDatas(ids, ASSIGN_SEARCH)); // 分配查询
                break;
            case "tbl_lowerdata_search": // 下级数据查询
                // Checks the lower-data permission item for the user on the current org, using the
                // "DIM_ORG" dimension. A result of 0 means denied.
                permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                        "DIM_ORG", orgId, appId, entityName, LOWERDATA_PERMISSION_ITERMID);
                if (0 == permRes) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前用户无查询下级数据权限。", "BaseDataListPlugin_17",
                                    "bos-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "tblsubmit":// 使用组织与创建组织相同才能提交
                if (!checkCreateOrgIsCurrentOrg(ids)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("使用组织与创建组织相同才能提交。", "BaseDataListPlugin_75",
                                    "bos-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "tblaudit":// 使用组织与创建组织相同才能审核
                if (!checkCreateOrgIsCurrentOrg(ids)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("使用组织与创建组织相同才能审核。", "BaseDataListPlugin_76",
                                    "bos-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            // Uses the ASSIGN_CANCEL type, which checks the cancel-assign permission item instead
            // of the assign permission item.
            case BTN_BD_UN_ASSIGN:
                evt.setCancel(!this.checkAssignDatas(ids, ASSIGN_CANCEL));
                break;
        }
    }

    /**
     * 检查所选数据的创建组织是否为当前组织
     *
     * @param ids
     * @return
     */
    private boolean checkCreateOrgIsCurrentOrg(List<Long> ids) {
        // Loads the selected records and returns false at the first one whose create org differs
        // from the cached org; an empty load returns true. Whether createorg is an object or a
        // plain Long is tested on the first record and applied to all. Example: cached org 100 and
        // records with create orgs 100 and 200 give false at the second record.
        String selectFields = "id, createOrg,masterid,number";
        QFilter[] qfArr = new QFilter[]{new QFilter("id", "in", ids)};

        DynamicObject[] dyCol = BusinessDataServiceHelper.load(getEntityNumber(), selectFields, qfArr);
        long useOrgId = Long.parseLong(getPageCache().get(PRO_CREATEORG));
        for (int i = 0; i < dyCol.length; i++) {
            Long createorg = 0L;
            if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
                createorg = (Long) dyCol[i].getDynamicObject(CREATEORG).getPkValue();
            } else if (dyCol[0].get(CREATEORG) instanceof Long) {
                createorg = (Long) dyCol[i].get(CREATEORG);
            }
            // createorg is a Long and useOrgId a primitive long, so this compares the numbers
            // after unboxing, not the references.
            if (createorg != useOrgId) {
                return false;
            }
        }
        return true;
    }

    // Checks the personalization function permission for the user on the current org, without the
    // "DIM_ORG" dimension used by most other checks. A result of 0 shows a tip and cancels the
    // click.
    private void checkPermission(BeforeItemClickEvent evt, Long userId, Long orgId, String appId, String entityName) {
        int permRes;
        permRes = PermissionServiceHelper.checkPermission(userId, orgId, appId, entityName, "0DYOW+U/0B9B");
        if (0 == permRes) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前用户无权个性化数据。", "BaseDataListPlugin_16", "bos-bd-formplugin",
                            new Object[0]));
            evt.setCancel(true);
        }
    }

    // Unassign query uses the same permission item as assign query. When the user has it, the
    // entity must still have a control view, or the click is cancelled with an error from
    // checkCtrlStrategy.
    private void beforeItemClickUNAssignSearch(BeforeItemClickEvent evt, Long orgid, String appId, String entityName) {
        int permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                "DIM_ORG", orgid, appId, entityName, "80513208000000ac");
        if (0 == permRes) {
            String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            // The message is two resource fragments wrapped around the form's localized caption.
            this.getView().showTipNotification(ResManager.loadKDString("您没有“", "BaseDataListPlugin_18",
                    "bos-bd-formplugin", new Object[0]) + caption + ResManager.loadKDString("”的“未分配查询”操作的功能权限。",
                    "BaseDataListPlugin_19", "bos-bd-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            // 校验管控视图
            if (!checkCtrlStrategy()) {
                evt.setCancel(true);
            }
        }
    }

    // Reached only outside single-org mode. The error names the useorg property's display name and
    // falls back to a generic resource caption when getOrgPropertyName returns null, as it does
    // for lookup lists.
    private void beforeItemClickNew(final BeforeItemClickEvent evt) {
        final String createOrg = getPageCache().get(PRO_CREATEORG);
        if (StringUtils.isEmpty(createOrg)) {
            LocaleString orgPropertyName = getOrgPropertyName();
            if (orgPropertyName == null) {
                orgPropertyName = new LocaleString(
                        ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0, "BaseDataListPlugin_20",
                                new Object[0]));
            }
            this.getView().showErrorNotification(
                    orgPropertyName + ResManager.loadKDString("为空不能执行新增操作。", "BaseDataListPlugin_21",
                            "bos-bd-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    // Order: function permission, then control view, then validation. In the new model the
    // framework validator gets the event, view, current org and ids, and this method returns right
    // after it. The old model runs checkBdCtrlDatas and then checkFreeAssgin, and either one
    // cancels the click on failure.
    private void beforeItemClickBdctrlChange(final BeforeItemClickEvent evt, final Long userId, final Long orgid,
                                             final String appId, final String entityName, final List<Long> ids) {
        int permRes;
        permRes = PermissionServiceHelper.checkPermission(userId, orgid, appId, entityName, BDCTRL_CHANGE);
        if (0 == permRes) {
            String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有“", "BaseDataListPlugin_18", "bos-bd-formplugin",
                                    new Object[0]) + caption
                            + ResManager.loadKDString("”的“变更控制策略”操作的功能权限。",
                            "BaseDataListPlugin_22", "bos-bd-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        } else {// 校验管控视图
            if (!checkCtrlStrategy()) {
                evt.setCancel(true);
                return;
            }

            if (isNewModel()) {  // 走新的管控框架
                final Long useOrgId = Long.valueOf(getPageCache().get(PRO_CREATEORG));
                new BaseDataChangeCtrlValidator(evt, this.getView()).validate(useOrgId, ids);
                return;
            } else {
                if (!checkBdCtrlDatas(ids)) {
                    evt.setCancel(true);
                    return;
                }
            }

            // Old model only: a free-assign record that is a personalized copy blocks the strategy
            // change.
            boolean isFreeAssgin = checkFreeAssgin(entityName, ids);
            if (isFreeAssgin) {
                evt.setCancel(true);
                return;
            }

        }
    }

    // A record is a personalized copy when its masterid differs from its id. Returns true, after a
    // tip naming the record's number, at the first copy whose strategy is "2". Example: id 11,
    // masterid 10 and strategy "2" gives true; id 10 with masterid 10 gives false.
    private boolean checkFreeAssgin(String entityName, List<Long> ids) {
        ORM orm = ORM.create();

        String selectFilds = "id,number,masterid,ctrlstrategy";
        QFilter filter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[]{filter};
        List<DynamicObject> list = orm.query(entityName, selectFilds, filters);
        for (DynamicObject obj : list) {
            String id = obj.get("id").toString();
            String masterid = obj.get("masterid").toString();
            String ctrlstrategy = obj.get("ctrlstrategy").toString();
            Object number = obj.get("number");
            if (ctrlstrategy.equals(CTRLSTRATEGY_CU_FREE_ASSIGN) && !masterid.equals(id)) {
                this.getView().showTipNotification(number + "："
                        + ResManager.loadKDString("自由分配的个性化数据不允许变更控制策略。", "BaseDataListPlugin_72",
                        "bos-bd-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    // The same permission item and control-view check as the unassign query. Failure shows a
    // message and cancels the click.
    private void beforeItemClickAssignSearch(final BeforeItemClickEvent evt, final Long orgid, final String appId,
                                             final String entityName) {
        final int permRes = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                "DIM_ORG", orgid, appId, entityName, "80513208000000ac");
        if (0 == permRes) {
            final String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有“", "BaseDataListPlugin_18", "bos-bd-formplugin",
                                    new Object[0]) + caption
                            + ResManager.loadKDString("”的“分配查询”操作的功能权限。",
                            "BaseDataListPlugin_23", "bos-bd-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            if (!checkCtrlStrategy()) {
                evt.setCancel(true);
            }
        }
    }

    // Returns false, after an error, when no control view is configured for the entity. Every
    // caller cancels the click on false.
    private boolean checkCtrlStrategy() {
        DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber());
        if (view == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。",
                    "BaseDataListPlugin_24", "bos-bd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    // Returns null for lookup lists, a blank entity type or missing metadata; otherwise it returns
    // the useorg property's display name. The property is cast to BasedataProp, so useorg must be
    // a base data property.
    private LocaleString getOrgPropertyName() {
        final ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        LocaleString orgPropertyName = null;
        if (listShowParameter.isLookUp()) { // 用户选择的时候，isLookUp为true
            return orgPropertyName;
        }
        final String entityType = ((AbstractListView) getView()).getEntityTypeId();
        if (StringUtils.isEmpty(entityType)) {
            return orgPropertyName;
        }
        final DynamicObjectType dt = (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityType);
        if (dt == null || dt.getProperties() == null) {
            return orgPropertyName;
        }
        final BasedataProp orgProp = (BasedataProp) dt.getProperties().get(USEORG);
        if (orgProp != null) {
            orgPropertyName = orgProp.getDisplayName();
        }
        return orgPropertyName;
    }

    // Runs only for clicks that beforeItemClick did not cancel. Most branches open a modal form
    // with the selected ids, current org and entity. Strategy change only asks for confirmation
    // here; the form opens in confirmCallBack.
    @Override
    public void itemClick(final ItemClickEvent evt) {
        final String itemKey = evt.getItemKey().toLowerCase();
        final BillList billList = getView().getControl(BILLLISTAP);
        final ListSelectedRowCollection rows = billList.getSelectedRows();
        final Set<String>
                itemKeys =
                new HashSet<>(Arrays.asList(BDCTRLCHANGE, ORGPERMCHANGE, TBLASSIGN, PERSONALIZEDMODIFY,
                        BAR_INDIVIDUATION, BTN_BD_UN_ASSIGN));
        // Same empty-selection guard as beforeItemClick, for the buttons that were let through
        // there without being cancelled.
        if (itemKeys.contains(itemKey) && rows.isEmpty()) {
            return;
        }

        switch (itemKey) {
            case ORGPERMCHANGE: // 组织权限转让
                itemClickOrgPermChange(rows);
                break;
            case BDCTRLCHANGE:// 变更控制策略
                this.getView().showConfirm(
                        ResManager.loadKDString("变更控制策略将会影响基础资料的使用，请慎重！确认要变更吗？",
                                "BaseDataListPlugin_25", "bos-bd-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BD_CTRLCHANGE_CHANGE_CONFIRM, this));
                break;
            case TBLASSIGN_SEARCH: // 分配查询
                showAssignForm(rows, "bd_assign_query_new");
                break;
            case PERSONALIZEDMODIFY: // 个性化编辑
                showPersonalForm(rows);
                break;
            case BAR_INDIVIDUATION: // 个性化
                itemClickIndividuation(rows);
                break;
            case TBLUNASSIGN_SEARCH: // 未分配查询
                showAssignForm(rows, "bd_unassign_query");
                break;
            case TBLASSIGN_SEARCHORG:
                showAssignQueryForm(rows);// 分配查询
                break;
            case "tbl_clearcache":
                this.itemClickClearcache();
                break;
            case "tbl_lowerdata_search":
                // The lower-data query gets only the org and entity, not the selection, and no
                // close callback, so the list is not refreshed when it closes.
                Map<String, Object> params = new HashMap(16);
                params.put(USEORGID, Long.valueOf(getPageCache().get(PRO_CREATEORG)));
                params.put(ENTITYNUMBER, this.getEntityNumber());
                showForm("bd_lowerdata_query", params, null, ShowType.Modal);
                break;
            case BTN_BD_UN_ASSIGN:
                showCancelAssignForm(rows);
                break;
            default:
                break;
        }
    }

    // Shared by assign query and unassign query, which differ only in form id.
    // ASSIGN_QUERY_CALLBACK makes closedCallBack refresh the list when the form returns data.
    private void showAssignForm(ListSelectedRowCollection rows, final String fromId) {
        // 打开分配查询表单
        Map<String, Object> params = new HashMap(16);
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        params.put("ids", ids);
        params.put(USEORGID, Long.valueOf(getPageCache().get(PRO_CREATEORG)));
        params.put(ENTITYNUMBER, this.getEntityNumber());
        CloseCallBack callBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
        showForm(fromId, params, callBack, ShowType.Modal);
    }

    // Opens the org tree picker on the org entity, limited to control units. It passes the
    // id-to-number map, current org, entity and the strategy stored by checkAssignDatas. It does
    // nothing when the entity has no control view, and it sets no close callback.
    private void showCancelAssignForm(ListSelectedRowCollection rows) {
        final String entity = this.getEntityNumber();
        final DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return;
        }
        Map<Long, String> dataMap = new HashMap<>(rows.size());
        // The map is keyed by primary key, so several rows with the same key collapse into one
        // entry.
        rows.forEach(row -> dataMap.put((Long) row.getPrimaryKeyValue(), row.getNumber()));
        Long currentOrgId = Long.valueOf(getPageCache().get(PRO_CREATEORG));
        final ListShowParameter parameter = ShowFormHelper.createShowListForm(ORG_ENTITY, true);
        parameter.setFormId("bos_bd_orgtreelistf7");
        parameter.setCustomParam("orgFuncId", ctrlView.getString("number"));
        parameter.setCustomParam(USEORGID, currentOrgId);
        parameter.setCustomParam(KEY_DATA_STRATEGY, this.assignQueryCtrlStrategy);
        parameter.setCustomParam(PARAM_CANCEL_DATA, dataMap);
        parameter.setCustomParam("entityNumber", entity);
        // Only strategy "1" roots the picker tree at the current org.
        if ("1".equals(this.assignQueryCtrlStrategy)) {
            parameter.setCustomParam("rootId", currentOrgId);
        }

        // The existing list filter parameter is reused when present, so other settings on it are
        // kept.
        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            parameter.setListFilterParameter(listFilterParameter);
        }
        listFilterParameter.setFilter(new QFilter("structure.isctrlunit", "=", true));// 只显示管控单元
        this.getView().showForm(parameter);
    }

    // Like showAssignForm, but also passes the strategy that checkAssignDatas stored in
    // assignQueryCtrlStrategy when it checked this click.
    private void showAssignQueryForm(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        String entityNumber = this.getEntityNumber();
        Map<String, Object> params = new HashMap(16);
        params.put("ids", ids);
        params.put(USEORGID, Long.valueOf(getPageCache().get(PRO_CREATEORG)));
        params.put(ENTITYNUMBER, entityNumber);
        params.put("ctrlstrategy", this.assignQueryCtrlStrategy);
        // 分配查询表单回调
        CloseCallBack assignQueryCallBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
        showForm("bd_assign_query_by_data", params, assignQueryCallBack, ShowType.Modal);
    }

    // Opens the first selected record for editing in a new main tab with the isPersonalizedModify
    // flag. checkPersonalizedModifyDatas allowed exactly one id. No close callback is set.
    private void showPersonalForm(ListSelectedRowCollection rows) {
        final BaseShowParameter para = new BaseShowParameter();
        para.setBillStatus(BillOperationStatus.ADDNEW);
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setFormId(this.getEntityNumber());
        Map<String, Object> params = new HashMap<>(16);
        params.put("isPersonalizedModify", Boolean.TRUE);
        para.setCustomParams(params);
        para.setPkId(rows.get(0).getPrimaryKeyValue().toString());
        para.setStatus(OperationStatus.EDIT);
        this.getView().showForm(para);
    }

    // For the current org it calls BaseDataServiceImpl with the entity and an empty list, clears
    // the base-data filter cache, refreshes the use range for that one org, and reloads the list
    // last before the success message.
    private void itemClickClearcache() {
        long useorgId = Long.parseLong(getPageCache().get("createOrg"));
        BaseDataServiceImpl baseDataServiceImpl = new BaseDataServiceImpl();
        baseDataServiceImpl.fixExcTable(this.getEntityNumber(), new ArrayList<>(1));
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(this.getEntityNumber(), useorgId);
        List<Long> orgIDList = new ArrayList<Long>(1);
        orgIDList.add(useorgId);
        BaseDataServiceHelper.refreshBaseDataUseRange(this.getEntityNumber(), orgIDList);
        this.reload();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("清除缓存完成。", "BaseDataListPlugin_26", "bos-bd-formplugin", new Object[0]));
    }

    // The list may contain several rows with the same primary key, so distinct keys are counted.
    // Example: keys 5 and 5 personalize record 5; keys 5 and 6 stop with a tip as soon as the
    // second key is seen.
    private void itemClickIndividuation(ListSelectedRowCollection rows) {
        if (rows.size() > 1) {
            Set<Object> rowCount = new HashSet<>();
            for (final ListSelectedRow row : rows) {
                rowCount.add(row.getPrimaryKeyValue());
                if (rowCount.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持同时个性化多条数据，请选择一条数据。",
                            "BaseDataListPlugin_27", "bos-bd-formplugin", new Object[0]));
                    return;
                }
            }
        }
        this.personalizeData(rows.get(0).getPrimaryKeyValue());
    }

    /**
     * 判断当前组织下是否已有该数据的其他个性化数据（不含当前数据本身）
     *
     * @param saveObj
     * @return
     */
    private boolean havePersonaliedData(DynamicObject saveObj, String useOrgID) {
        // Queries records created by the given org that share saveObj's masterid. Returns true if
        // any of them is a personalized copy (masterid not equal to id) other than saveObj itself.
        // Example: master 10, with the org holding record 12 whose masterid is 10, gives true.
        final String entity = saveObj.getDataEntityType().getName();
        Long masterID = 0L;
        if (saveObj.get("masterid") instanceof Long) {
            masterID = (Long) saveObj.get("masterid");
        } else if (saveObj.get("masterid") instanceof DynamicObject) {
            masterID = (Long) ((DynamicObject) saveObj.get("masterid")).getPkValue();
        }
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("createorg", "=", Long.valueOf(useOrgID));
        ORM orm = ORM.create();
        filters[1] = new QFilter("masterid", "=", masterID);
        final DynamicObjectCollection doc = orm.query(entity, "id, masterid", filters);
        for (DynamicObject obj : doc) {
            final Object masterid = obj.get(MASTERID);
            final Object dataId = obj.get("id");
            boolean notSaveData = !saveObj.get("id").equals(dataId);
            if (null != masterid && !masterid.equals(dataId) && notSaveData) {
                return true;
            }
        }
        return false;
    }

    // The create org is read from the first selected record only, but every selected id is sent to
    // the transfer page. The control view's treetype and number are passed only when a view
    // exists.
    private void itemClickOrgPermChange(ListSelectedRowCollection rows) {
        final Map<String, Object> params = new HashMap<>(16);
        final String entityName = this.getEntityNumber();

        final List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add((Long) row.getPrimaryKeyValue()));
        // 获取创建组织
        final DynamicObject data =
                BusinessDataServiceHelper.loadSingle(ids.get(0), entityName, PRO_CREATEORG);
        // Without a control view the page opens without orgFunc and viewNum.
        final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityName);
        if (null != ctrlview) {
            final String orgFunc = ctrlview.getString("treetype");
            final String viewNum = ctrlview.getString("number");
            params.put("orgFunc", orgFunc);
            params.put("viewNum", viewNum);
        }

        final DynamicObject createOrg = data.getDynamicObject(PRO_CREATEORG);
        params.put("ids", ids);// 同时选了多条的时候，也要支持把这些都转给别人
        params.put(PRO_CREATEORG, createOrg.getPkValue());
        params.put("objecttype", entityName);
        // 组织权限转让表单回调
        CloseCallBack callBack = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
        showForm("orgpermchangepage", params, callBack, ShowType.Modal);
    }

    /**
     * 变更控制策略确认回调
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        // Handles only the strategy-change confirm, and only on Yes. It reads the selection again
        // at this point, and takes the strategy and create org from the first record. It reuses
        // ORGPERM_CHANGE_CALLBACK, so closedCallBack refreshes the list when the change page
        // returns data.
        String callBackId = e.getCallBackId();
        final String entityID = ((AbstractListView) this.getView()).getEntityTypeId();
        if (BD_CTRLCHANGE_CHANGE_CONFIRM.equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                final BillList billList = getView().getControl(BILLLISTAP);
                final ListSelectedRowCollection rows = billList.getSelectedRows();
                final Map<String, Object> params = new HashMap<>();
                final String entityName = this.getEntityNumber();
                final List<Long> ids = new ArrayList<>(rows.size());
                for (final ListSelectedRow row : rows) {
                    ids.add((Long) row.getPrimaryKeyValue());
                }
                // The field list is a single string, so this loads only the ctrlstrategy and
                // createOrg fields of the first record.
                DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingle(ids.get(0), entityName,
                                "ctrlstrategy ," + PRO_CREATEORG);
                params.put("ids", ids);
                params.put("bdctrl", dynamicObject.getString(CTRLSTRATEGY_FILEDNAME));// 当前数据的控制策略
                params.put("objecttype", entityName);
                params.put(PRO_CREATEORG, dynamicObject.getDynamicObject(PRO_CREATEORG).getPkValue());
                params.put(USEORG, this.getPageCache().get(PRO_CREATEORG));// 此处为当前页面的createorg，不是页面卡片数据的createorg
                params.put("entityID", entityID);
                final CloseCallBack ccb = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
                showForm("bdctrlchangepage", params, ccb, ShowType.Modal);
            }
        }
    }

    // Every operation started from this list gets a batch size of 5000. The later branches add
    // settings per operation type.
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        // 设置批量操作的批次大小
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(5000));
        // The cached org as a string; it may be null if no org was chosen yet.
        String useOrgID = this.getPageCache().get(PRO_CREATEORG);
        // Assign checks the selection again at operation time and cancels the operation when
        // checkAssignDatas fails. That run also sets assignQueryCtrlStrategy.
        if (ASSIGN.equalsIgnoreCase(operate.getType())) {
            final BillList billList = getView().getControl(BILLLISTAP);
            final ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>(rows.size());
            for (final ListSelectedRow row : rows) {
                ids.add((Long) row.getPrimaryKeyValue());
            }
            args.cancel = !this.checkAssignDatas(ids, ASSIGN);
        } else if ("delete".equalsIgnoreCase(operate.getType())) {
            // Delete, unaudit, enable and disable receive the current org as the option variable
            // "createOrg".
            operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
        } else if ("unaudit".equalsIgnoreCase(operate.getType())) {
            operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
        } else if ("enable".equalsIgnoreCase(operate.getType())) {
            operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
        } else if ("disable".equalsIgnoreCase(operate.getType())) {
            operate.getOption().setVariableValue(PRO_CREATEORG, useOrgID);
        }
    }

    // Checks, in order: the data was not created by the current org; its strategy is not "5" or
    // "6"; for strategies "1" and "2", no other personalized copy exists in this org. It then
    // opens the record for editing with the personalize flags and a "personalizeData" callback,
    // using the form's configured show type.
    private void personalizeData(final Object id) {
        final String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        final DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityName);
        String useOrg = this.getPageCache().get(PRO_CREATEORG);
        Long createOrgId = 0L;
        DynamicObject createorg = null;
        if (obj.get(CREATEORG) instanceof DynamicObject) {
            createorg = obj.getDynamicObject(CREATEORG);
            createOrgId = (Long) createorg.getPkValue();
        } else if (obj.get(CREATEORG) instanceof Long) {
            createOrgId = (Long) obj.get(CREATEORG);
        }
        // Compared as strings. Example: cache "100" and create org 100L are equal, so an org
        // cannot personalize its own data.
        if (useOrg.equals(createOrgId.toString())) {
            this.getView().showTipNotification(obj.getString("number")
                    + ResManager.loadKDString("： 当前组织不能个性化自己创建的数据。", "BaseDataListPlugin_28",
                    "bos-bd-formplugin", new Object[0]));
            return;
        }
        final String ctrlstrategy = obj.getString(CTRLSTRATEGY_FILEDNAME);
        if ("5".equals(ctrlstrategy)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“控制策略”为“全局共享”的数据不允许个性化。",
                            "BaseDataListPlugin_29", "bos-bd-formplugin", new Object[0]));
            return;
        }
        if ("6".equals(ctrlstrategy)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“控制策略”为“管控范围内共享”的数据不允许个性化。",
                            "BaseDataListPlugin_30", "bos-bd-formplugin", new Object[0]));
            return;
        }
        final Long pk = (Long) obj.getPkValue();
        Long masterId = 0L;
        if (obj.get(MASTERID) instanceof DynamicObject) {
            final DynamicObject masterObj = obj.getDynamicObject(MASTERID);
            masterId = (Long) masterObj.getPkValue();
        } else if (obj.get(MASTERID) instanceof Long) {
            masterId = (Long) obj.get(MASTERID);
        }
        if (null != pk && !pk.equals(masterId) && useOrg.equals(createOrgId.toString())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已做过个性化的数据不允许再做个性化。", "BaseDataListPlugin_31",
                            "bos-bd-formplugin", new Object[0]));
            return;
        }
        // The copy-already-exists check runs only for the two control-unit assign strategies.
        if (CTRLSTRATEGY_CU_ASSIGN.equals(ctrlstrategy) || CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlstrategy)) {
            if (havePersonaliedData(obj, useOrg)) {// 已被其他用户个性化
                this.getView().showTipNotification(
                        ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。",
                                "BaseDataListPlugin_32", "bos-bd-formplugin", new Object[0]));
                return;
            }
        }
        final BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(entityName);
        baseShowParameter.setPkId(id);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
        baseShowParameter.setCustomParam("isPersonalizeData", Boolean.TRUE);
        baseShowParameter.setCustomParam("isPersonalizedModify", Boolean.TRUE);
        baseShowParameter.setCustomParam(CTRLSTRATEGY_FILEDNAME, ctrlstrategy);
        // closedCallBack refreshes the list for this id whether or not the form returns data.
        final CloseCallBack callBack = new CloseCallBack(this, "personalizeData");
        baseShowParameter.setCloseCallBack(callBack);
        // The edit form opens in the show type configured for the entity's form.
        final ShowType viewShowType = FormMetadataCache.getFormConfig(entityName).getViewShowType();
        baseShowParameter.getOpenStyle().setShowType(viewShowType);

        this.getView().showForm(baseShowParameter);
    }

    // For the "useorg.id" column's picker, limits the choice to control units in the entity's
    // control view, or in view id 16 when none is configured. Only orgs the user may query are
    // offered, unless the user holds all-org permission. It also adds any extra org filter from
    // the entity's control plugin. A null permission result adds nothing.
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final String fieldName = args.getFieldName();

        if (USEORG_FILEDNAME.equals(fieldName)) {
            final long userId = Long.parseLong(RequestContext.get().getUserId());
            final String appid = getAppId();
            // Uses the same permission item id as QUERY_PERM.
            final HasPermOrgResult result =
                    PermissionServiceHelper.getAllPermOrgs(userId, appid, this.getEntityNumber(), "47150e89000000ac");
            if (result == null) {
                return;
            }
            QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
            final List<QFilter> filterList = new ArrayList();
            final String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
            final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
            // 如果找不到控制策略的管控视图，则说明该基础资料没有设置过控制策略，用默认的管控视图
            final List<Long> viewOrgIds = new ArrayList<>();
            String view = "";
            if (null == ctrlview) {
                view = "16";
            } else {
                view = ctrlview.getString("id");
                args.getCustomParams().put(ORGVIEWSCHEMENUMBER, ctrlview.getString("number"));
            }

            // view.id is compared as a Long, so the control view's id string must parse as one.
            final QFilter f2 = new QFilter(VIEWID, "=", Long.valueOf(view));
            final QFilter f3 = new QFilter(ISCTRLUNIT, "=", true);
            // With all-org permission the permitted-org filter is left out, so every control unit
            // in the view qualifies.
            QFilter[] qfilters = null;
            //用户有所有的组织查询权限
            if (result.hasAllOrgPerm()) {
                qfilters = new QFilter[]{f2, f3};
            } else {
                qfilters = new QFilter[]{f2, f3, idsFilter};
            }
            // 查询管控视图中的管控单元
            ORM ormOV = ORM.create();
            // try-with-resources closes the DataSet after reading. Null ids are skipped, and the
            // contains test removes duplicates while keeping first-seen order.
            try (DataSet ds = ormOV.queryDataSet(BaseDataListPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, "org.id",
                    qfilters)) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    final Row row = iter.next();
                    if (row.getLong("org.id") != null && !viewOrgIds.contains(row.getLong("org.id"))) {
                        viewOrgIds.add(row.getLong("org.id"));
                    }
                }
            }
            // The final picker filter is "id in" the control-unit org ids. The earlier "org in
            // permitted" filter only narrows the structure query above.
            idsFilter = new QFilter("id", "in", viewOrgIds);
            filterList.add(idsFilter);

            final IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
            if (baseDataCtrlPlugin != null) {
                final QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
                if (extendOrgQFilter != null) {
                    filterList.add(extendOrgQFilter);
                    // 给F7增加过滤
                    args.getQfilters().add(extendOrgQFilter);
                }
            }
            // 给F7增加过滤
            args.getQfilters().add(idsFilter);
        }
    }

    // In single-org mode it removes the hidden fields from the common, scheme and fast columns and
    // stops. Otherwise, outside lookup lists, it puts a required enum org column first, listing
    // the permitted control units, with the cached org or a default preselected. On the first call
    // it also builds and caches default filter values that setFilter reads.
    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The three iterators come from the event's live lists, so hideFields removes the columns
        // from the panel itself.
        if (modelType == ORG_MANAGE_MODE_SINGLE) {
            Iterator<FilterColumn> commonFilterColumns =
                    args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            hideFields(commonFilterColumns);
            Iterator<FilterColumn> schemeFilterColumns =
                    args.getFilterContainerInitEvent().getSchemeFilterColumns().iterator();
            hideFields(schemeFilterColumns);
            Iterator<FilterColumn> fastFilterColumns =
                    args.getFilterContainerInitEvent().getFastFilterColumns().iterator();
            hideFields(fastFilterColumns);
            return;
        }

        // The common column list is changed in place; the org column added below appears in the
        // panel.
        final List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        final LocaleString orgPropertyName = getBizOrgName();

        final ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        final String entityType = listShowParameter.getBillFormId();
        // 使用组织过滤字段，标题为业务组织名称
        final CommonFilterColumn orgColumn = new CommonFilterColumn();
        // Caption from getBizOrgName, which falls back to a generic caption when useorg has no
        // display name.
        orgColumn.setCaption(orgPropertyName);
        orgColumn.setFieldName(USEORG_FILEDNAME);
        orgColumn.setMustInput(true);
        orgColumn.setEntityField(false);
        // 判断之前是否加过
        if (filterColumnList.contains(orgColumn)) {
            return;
        }

        // A null entry in the org list is skipped. Each combo value is the org id as a string,
        // matching the string form kept in the page cache.
        final List<ComboItem> combos = new ArrayList<>();
        if (this.allUseOrg == null) {
            this.allUseOrg = getAllUseOrg(entityType);
        }
        // getDefaultUseOrg returns null for an empty list, leaving the column with no default.
        String defaultOrg = getDefaultUseOrg(this.allUseOrg);
        for (final DynamicObject org : this.allUseOrg) {
            if (org == null) {
                continue;
            }
            final ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(String.valueOf(org.get("id")));
            combos.add(item);
        }

        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");

        // 设置默认值
        final String createOrg = getPageCache().get(PRO_CREATEORG);
        // A cached org, set by initialize, createTreeListView or a search, takes priority over the
        // computed default.
        if (StringUtils.isBlank(createOrg)) {
            orgColumn.setDefaultValue(defaultOrg);
        } else {
            orgColumn.setDefaultValue(createOrg);
        }
        filterColumnList.add(0, orgColumn);

        // Runs once per instance. It walks every common column, including the org column just
        // added at index 0.
        if (filterValues == null) { // buildFilter
            filterValues = new HashMap<>();
            filterValues.put("fastfilter", new ArrayList<>());
            filterValues.put(CUSTOMFILTER, new ArrayList<>());
            for (final FilterColumn filterColumn : filterColumnList) {// 第一次进入界面强制设置筛选值
                final Map<String, List<Object>> customFiter = new HashMap<>();
                final List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put(FIELDNAME, fieldName);
                // The org column's value and the cached createOrg and verifyOrg get the same org,
                // so the cache and the stored filter agree from the first load. Other columns keep
                // only non-empty defaults, and columns left without a value are dropped.
                if (USEORG_FILEDNAME.equals(filterColumn.getFieldName())) {
                    final List<Object> value = new ArrayList<>();
                    if (StringUtils.isBlank(createOrg)) {
                        value.add(defaultOrg);
                        getPageCache().put(PRO_CREATEORG, defaultOrg);
                        getPageCache().put(VERIFYORG, defaultOrg);
                    } else {
                        value.add(createOrg);
                        getPageCache().put(PRO_CREATEORG, createOrg);
                        getPageCache().put(VERIFYORG, createOrg);
                    }
                    customFiter.put(VALUE, value);
                } else {
                    if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                        customFiter.put(VALUE, filterColumn.getDefaultValues());
                    }
                }
                if (customFiter.get(VALUE) != null) {
                    filterValues.get(CUSTOMFILTER).add(customFiter);
                }
            }
            customfilter = filterValues.get(CUSTOMFILTER);
            this.filterColumn = orgColumn;

            // Stored as JSON because setFilter rebuilds the list from the page cache on each
            // request. The org value here is a string, which private setFilter parses with
            // Long.valueOf.
            final String customfilterSer = SerializationUtils.toJsonString(customfilter);

            // 缓存默认过滤条件，setFilter时从缓存中取使用组织的值
            getPageCache().put(CUSTOMFILTER, customfilterSer);

        }
    }

    // Removal goes through Iterator.remove, which deletes from the underlying list during
    // iteration without a ConcurrentModificationException.
    private void hideFields(Iterator<FilterColumn> filterColumns) {
        while (filterColumns.hasNext()) {
            FilterColumn filterColumn = filterColumns.next();
            if (hideFieldsList.contains(filterColumn.getFieldName())) {
                filterColumns.remove();
            }
        }
    }

    /**
     * 获取组织名称
     *
     * @return
     */
    private LocaleString getBizOrgName() {
        // Unlike getOrgPropertyName, this never returns null: lookup lists and entities without a
        // useorg display name get the generic caption. It resolves the entity through
        // getEntityNumber, and expects its metadata to exist.
        LocaleString orgPropertyName = null;
        final ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) { // F7选择时isLookUp为true
            return new LocaleString(
                    ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0, "BaseDataListPlugin_20",
                            new Object[0]));
        }
        final String entityType = getEntityNumber();
        if (!StringUtils.isEmpty(entityType)) {
            BasedataProp orgProp = null;
            final DynamicObjectType dt = (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityType);
            orgProp = (BasedataProp) dt.getProperties().get(USEORG);
            if (orgProp != null) {
                orgPropertyName = orgProp.getDisplayName();
            }
        }
        if (orgPropertyName == null) {
            orgPropertyName =
                    new LocaleString(
                            ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0, "BaseDataListPlugin_20",
                                    new Object[0]));
        }
        return orgPropertyName;
    }

    // Builds the strategy combo: an empty value first as "no restriction", then the codes "1",
    // "2", "5", "6" and "7". Codes "3" and "4" are not offered.
    private void setComboItems(final List<ComboItem> ctrCombos) {
        // 控制策略
        final ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("不限", "BaseDataListPlugin_34",
                "bos-bd-formplugin", new Object[0])));
        item1.setValue("");
        ctrCombos.add(item1);

        {
            final ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(
                    ResManager.loadKDString("按管控单元逐级分配", "BaseDataListPlugin_7",
                            "bos-bd-formplugin", new Object[0])));
            item.setValue("1");
            ctrCombos.add(item);
        }
        {
            final ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(
                    ResManager.loadKDString("按管控单元自由分配", "BaseDataListPlugin_6",
                            "bos-bd-formplugin", new Object[0])));
            item.setValue("2");
            ctrCombos.add(item);
        }
        {
            final ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("全局共享", "BaseDataListPlugin_35",
                    "bos-bd-formplugin", new Object[0])));
            item.setValue("5");
            ctrCombos.add(item);
        }
        {
            final ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("管控范围内共享",
                    "BaseDataListPlugin_36", "bos-bd-formplugin", new Object[0])));
            item.setValue("6");
            ctrCombos.add(item);
        }
        {
            final ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("私有", "BaseDataListPlugin_37",
                    "bos-bd-formplugin", new Object[0])));
            item.setValue("7");
            ctrCombos.add(item);
        }
    }

    // Only on the first tree creation for the page, marked by "isFirstCreateTree" in the page
    // cache, it writes the default org into createOrg, replacing any value set earlier. Later
    // creations keep the user's choice. verifyOrg is not written here.
    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);

        // 首次创建树时设置默认业务组织
        String isFirstCreateTree = getPageCache().get("isFirstCreateTree");
        if (StringUtils.isEmpty(isFirstCreateTree)) {
            final String entityType = getEntityNumber();
            if (this.allUseOrg == null) {
                this.allUseOrg = getAllUseOrg(entityType);
            }
            final String defaultOrg = getDefaultUseOrg(this.allUseOrg);
            this.getPageCache().put(PRO_CREATEORG, defaultOrg);
            this.getPageCache().put("isFirstCreateTree", "true");
        }

    }

    // Skipped in single-org mode or before a filter has been cached. It finds the first
    // "useorg.id" entry, builds qfilter from it and, when needed, sets the provider's org. It then
    // drops any QFilter on "useorg.id", adds qfilter, adds a data-permission filter outside lookup
    // lists, and calls super.
    @Override
    public void setFilter(final SetFilterEvent e) {
        if (modelType == ORG_MANAGE_MODE_SINGLE) {
            return;
        }
        final String customFilterSer = getPageCache().get(CUSTOMFILTER);
        if (customFilterSer == null) {
            return;
        }
        // Both flags are computed once before the loop. isNewModel is cached per instance.
        boolean isNewModel = isNewModel();
        boolean isBaseDataListProvider = isBaseDataListProvider(e);
        final List<Long> orgIds = new ArrayList<>(1);
        // The JSON comes back as raw lists and maps. orgIds collects the org used so the
        // data-permission rule below can be scoped to it.
        this.customfilter = SerializationUtils.fromJsonString(customFilterSer, ArrayList.class);
        for (Map<String, List<Object>> customFilter : this.customfilter) {
            List<Object> fieldNames = customFilter.get(FIELDNAME);
            if (CollectionUtils.isEmpty(fieldNames)) {
                continue;
            }
            // Only the first field name of an entry is tested. Every branch with a matching org
            // builds qfilter; only a new-model list backed by a BaseDataListProvider also passes
            // the org to the provider. A matching entry ends the loop in every branch.
            boolean includeUseOrgId = USEORG_FILEDNAME.equals(fieldNames.get(0));
            if (!isNewModel && includeUseOrgId) {
                setFilter(customFilter, orgIds);
                break;
            }

            if (!isBaseDataListProvider && isNewModel && includeUseOrgId) {
                setFilter(customFilter, orgIds);
                break;
            }
            if (isNewModel && includeUseOrgId) {
                setFilter(customFilter, orgIds);
                // 设置provider的组织
                List<Object> orgFilterIds = customFilter.get(VALUE);
                if (!CollectionUtils.isEmpty(orgFilterIds)) {
                    Object orgId = orgFilterIds.get(0);
                    if (StringUtils.isNotBlank(orgId)) {
                        setProviderOrgId(Long.valueOf(orgId.toString()));
                    }
                }
                break;
            }

        }
        // This is the event's own list, so the removals and additions below change the event's
        // filters even when setQFilters is not called.
        final List<QFilter> filters = e.getQFilters();
        // 移除使用组织字段的过滤，改用基础资料使用范围过滤
        filters.removeIf(filter -> filter.getProperty().equals(USEORG_FILEDNAME));
        // When no org entry has ever been processed, qfilter is null and no use-range filter is
        // added.
        if (qfilter != null) {
            filters.add(qfilter);
            e.setQFilters(filters);
        }

        // Lookup (F7) lists skip the data-permission filter below.
        final long userId = Long.parseLong(RequestContext.get().getUserId());
        // 查看是否是f7选择界面
        final ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (!parameter.isLookUp()) {
            String appId = getAppId();
            final PermissionService permissionService =
                    ServiceFactory.getService(PermissionService.class);
            // 数据权限过滤
            final QFilter dataPermissionFilter =
                    permissionService.getDataRuleWithoutDim(userId, appId, this.getEntityNumber(), "47150e89000000ac",
                            orgIds);
            // The rule comes from PermissionService for the query permission item, scoped to
            // orgIds. A null rule adds nothing.
            if (dataPermissionFilter != null) {
                filters.add(dataPermissionFilter);
            }
        }

        super.setFilter(e);
    }

    /**
     * 判断当前provider是否是BaseDataListProvider
     *
     * @param e
     * @return
     */
    private boolean isBaseDataListProvider(SetFilterEvent e) {

        // The event source is cast to BillList. A missing list or model counts as not a
        // BaseDataListProvider.
        BillList billList = (BillList) e.getSource();
        if (null == billList) {
            return false;
        }

        IListModel listModel = billList.getListModel();

        if (null == listModel) {
            return false;
        }
        IListDataProvider provider = listModel.getProvider();
        return provider instanceof BaseDataListProvider;
    }

    // Uses only the first value. Missing, null or blank gives "id = -1", which yields an empty
    // list. A Long is used as is; a String is parsed. Example: ["100"] gives
    // getBaseDataFilter(entity, 100L) and adds 100 to orgIds. Any other value type leaves qfilter
    // and orgIds unchanged.
    private void setFilter(final Map<String, List<Object>> customFiter, final List<Long> orgIds) {
        final List<Object> orgFilterIds = customFiter.get(VALUE);
        if (orgFilterIds == null || orgFilterIds.size() == 0 || orgFilterIds.get(0) == null
                || StringUtils.isBlank(orgFilterIds.get(0))) {
            // 返回空数据，值是-1
            qfilter = new QFilter("id", "=", -1L);
        } else if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof Long) {
            qfilter = BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(), (Long) orgFilterIds.get(0));
            orgIds.add((Long) orgFilterIds.get(0));
        } else if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof String) {
            qfilter =
                    BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(),
                            Long.valueOf((String) orgFilterIds.get(0)));
            orgIds.add(Long.valueOf((String) orgFilterIds.get(0)));
        }
    }

    /**
     * 触发查询，动态修改组织字段的内容
     */
    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        // The whole custom list, including the org entry, is serialized to the cache before the
        // org entry is removed from the live list below. So setFilter still finds the org in the
        // cache, while the framework never turns it into a plain QFilter.
        this.filterValues = args.getSearchClickEvent().getFilterValues();
        final List<Map<String, List<Object>>> customFiterList = this.filterValues.get(CUSTOMFILTER);
        if (customFiterList == null) {
            return;
        }

        // 将每次的查询条件序列化
        final String customfilterSer = SerializationUtils.toJsonString(customFiterList);
        // Removing first and then putting replaces the previous search's cached JSON.
        getPageCache().remove(CUSTOMFILTER);
        getPageCache().put(CUSTOMFILTER, customfilterSer);

        String orgId = null;
        // Only the first entry whose first field name is "useorg.id" and that has values is used.
        for (final Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator(); iterator.hasNext(); ) {
            final Map<String, List<Object>> customFiter = iterator.next();
            final List<Object> fieldNames = customFiter.get(FIELDNAME);
            if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            final List<Object> orgIds = customFiter.get(VALUE);
            if (orgIds == null || orgIds.size() == 0) {
                continue;
            }
            // String.valueOf takes a Long or a String value. Example: 100L becomes "100", which is
            // then written as createOrg and verifyOrg.
            orgId = String.valueOf(orgIds.get(0));

            // 移除使用组织的过滤条件，避免被作为普通QFilter
            iterator.remove();
            getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
            getPageCache().put(VERIFYORG, orgId);
            break;
        }
        super.filterContainerSearchClick(args);
    }

    // Copies the org recorded by filterContainerSearchClick into the org column's default. It does
    // nothing when the column was never created.
    @Override
    public void filterContainerAfterSearchClick(final FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);

        final String useOrg = getPageCache().get(PRO_CREATEORG);

        if (filterColumn == null) {
            return;
        }
        // 同步组织过滤列的默认值
        filterColumn.setDefaultValue(useOrg);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Single-org mode hides the management, assign, unassign, transfer, strategy-change,
        // personalize and clear-cache items and the ctrlstrategy field.
        if (modelType == ORG_MANAGE_MODE_SINGLE) {
            getView().setVisible(false, new String[]{"tblmanage"});
            getView().setVisible(false, new String[]{TBLASSIGN});
            getView().setVisible(false, new String[]{"tblassign_search"});
            getView().setVisible(false, new String[]{"orgpermchange"});
            getView().setVisible(false, new String[]{"bdctrlchange"});
            getView().setVisible(false, new String[]{"btn_batchgroup"});
            getView().setVisible(false, new String[]{TBLASSIGN});
            getView().setVisible(false, new String[]{"tblassign_search"});
            getView().setVisible(false, new String[]{"tblunassign_search"});
            getView().setVisible(false, new String[]{"tblassign_searchorg"});
            getView().setVisible(false, new String[]{"bar_manage"});
            getView().setVisible(false, new String[]{"bar_individuation"});
            getView().setVisible(false, new String[]{"bdctrlchange"});
            getView().setVisible(false, new String[]{"orgpermchange"});
            getView().setVisible(false, new String[]{"tbl_clearcache"});
            getView().setVisible(false, new String[]{CTRLSTRATEGY_FILEDNAME});
            getView().setVisible(false, new String[]{"btn_bd_unassign"});
        }
    }

    /**
     * 获取基础资料实体标识
     *
     * @return
     */
    private String getEntityNumber() {
        // The view holds the list form id. The form config maps it to the entity type id, which
        // all queries and permission checks here use.
        String entity = ((AbstractListView) this.getView()).getBillFormId();// 这里是表单标识
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }

    /**
     * @param col 组织集合
     * @return 默认组织，优先取登录组织；集合为空时返回null
     */
    private String getDefaultUseOrg(final DynamicObjectCollection col) {
        // Picks the first org, then switches to the login org if it is in the list; an empty list
        // gives null. Example: orgs [100, 200] with login 200 give "200"; with login 300 they give
        // "100".
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg = String.valueOf(col.get(0).get("id"));
        }
        final long longinOrg = RequestContext.get().getOrgId();
        for (final DynamicObject obj : col) {
            if (longinOrg == obj.getLong("id")) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }
        return defaultUseOrg;
    }

    // Shared helper. Null params or callback are left unset, so a form shown without a callback
    // does not trigger closedCallBack.
    private void showForm(final String formId, final Map<String, Object> params, final CloseCallBack closeCallBack,
                          final ShowType showType) {
        final FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final FilterContainer filterContainer = this.getControl("filtercontainerap");
        // This listener runs after each search click, along with the
        // filterContainerAfterSearchClick override.
        filterContainer.addAfterSearchClickListener(searchClickEvent -> refreshTreeRootNode());
    }

    /**
     * 刷新树根节点并定位到当前节点
     */
    private void refreshTreeRootNode() {
        // Acts only when the list has a tree whose group property needs refreshing and is a
        // ParentBasedataProp. It refreshes the root in the model and the view, then expands the
        // current node's parent and focuses the node when it can be found under the root.
        final ITreeListView iTreeListView = ((ListView) this.getView()).getTreeListView();
        if (iTreeListView != null && iTreeListView.getTreeModel() != null
                && iTreeListView.getTreeModel().getGroupProp() != null
                && iTreeListView.getTreeModel().getGroupProp().isNeedRefreshTree()) {
            final GroupProp prop = iTreeListView.getTreeModel().getGroupProp();
            if (((Object) prop) instanceof ParentBasedataProp) {// 基础资料本身是父子节点时特殊处理
                final TreeNode root = iTreeListView.getTreeModel().getRoot();
                final ITreeModel treemodel = iTreeListView.getTreeModel();
                treemodel.refreshNode(root.getId());
                iTreeListView.refreshTreeNode(root.getId(), false);
                final Object currentId = iTreeListView.getTreeModel().getCurrentNodeId();
                if (currentId != null) {
                    final TreeNode afterNode = root.getTreeNode(currentId.toString(), 20);
                    if (afterNode != null) {
                        iTreeListView.getTreeView().expand(afterNode.getParentid());
                        iTreeListView.getTreeView().focusNode(afterNode);
                    }
                }
            }

        }
    }

    // Every bill opened from the list receives the cached org as the "useorgId" custom parameter.
    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        final BillShowParameter param = e.getParameter();
        final String useOrgID = getPageCache().get(PRO_CREATEORG);
        param.setCustomParam("useorgId", useOrgID);
    }

    /**
     * 控制分配操作，是否符合分配条件
     *
     * @param ids
     * @return
     */
    private boolean checkAssignDatas(final List<Long> ids, String type) {
        // Order: an org must exist; the message word is chosen; permission is checked (the assign
        // item, or the cancel item for ASSIGN_CANCEL); records are queried; a free-assign record
        // needs the current org as its create org; the per-record checks run; then permission
        // again, the control view, membership of the view, and control-unit status for strategies
        // "1" and "2".
        final String createOrg = getPageCache().get(PRO_CREATEORG);
        if (createOrg == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据。", "BaseDataListPlugin_40", "bos-bd-formplugin", new Object[0]));
            return false;
        }

        String message;
        // Any type other than ASSIGN or ASSIGN_CANCEL, such as ASSIGN_SEARCH, gets the "assign
        // query" wording.
        if (ASSIGN.equals(type)) {
            message = ResManager.loadKDString("分配", "BaseDataListPlugin_38", "bos-bd-formplugin", new Object[0]);
        } else if (ASSIGN_CANCEL.equals(type)) {
            message = ResManager.loadKDString("取消分配", "BaseDataListPlugin_82", "bos-bd-formplugin", new Object[0]);
        } else {
            message = ResManager.loadKDString("分配查询", "BaseDataListPlugin_39", "bos-bd-formplugin", new Object[0]);
        }

        if (!ASSIGN_CANCEL.equals(type)) {
            // 当前用户需有分配权限
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // Here permission must equal 1, while most other checks in this class treat only 0 as
            // denied.
            if (1 != PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg),
                    getAppId(), this.getEntityNumber(), "80513208000000ac")) {
                String caption = FormMetadataCache.getFormConfig(this.getEntityNumber()).getCaption().getLocaleValue();
                this.getView().showTipNotification(
                        ResManager.loadKDString("您没有“", "BaseDataListPlugin_18", "bos-bd-formplugin",
                                        new Object[0]) + caption
                                + ResManager.loadKDString("”的“", "BaseDataListPlugin_44",
                                "bos-bd-formplugin", new Object[0])
                                + message
                                + ResManager.loadKDString("”操作的功能权限。", "BaseDataListPlugin_45",
                                "bos-bd-formplugin", new Object[0]));
                return false;
            }
        } else {  //取消分配需要判断当前业务组织的取消分配权限
            // The cancel check uses the current user id and no "DIM_ORG" dimension, and treats
            // only 0 as denied.
            RequestContext context = RequestContext.get();
            int permRes =
                    PermissionServiceHelper.checkPermission(Long.valueOf(context.getCurrUserId()),
                            Long.valueOf(Long.parseLong(createOrg)), this.getAppId(), this.getEntityNumber(),
                            "80513209000000ac");
            if (permRes == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该用户没有取消分配权限。", "BaseDataListPlugin_45",
                                "bos-bd-formplugin", new Object[0]));
                return false;
            }
        }

        final String selectFields = "id, ctrlstrategy, status, createorg ,enable ,number,masterid";
        final QFilter[] qfArr = new QFilter[]{new QFilter("id", "in", ids)};
        // QueryServiceHelper returns flat rows, so createorg reads as an id through getLong.
        final DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, qfArr);
        // An empty result returns false without a message.
        if (dyCol.size() == 0) {
            return false;
        }
        final DynamicObject baseData = dyCol.get(0);
        long orgId = baseData.getLong(CREATEORG);
        String ctrlStrategy = baseData.getString(CTRLSTRATEGY_FILEDNAME);
        // Compares the cached org string with the first record's create org turned into a string.
        // Example: "100" against 100 passes; "200" against 100 fails.
        if (CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy) && !createOrg.equals(orgId + "")) {// 按管控单元自由分配
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("当前组织不是数据的%1$s，不能%2$s。",
                            "BaseDataListPlugin_73", "bos-bd-formplugin", new Object[0]), getCreateOrgName(),
                            message));
            return false;
        }

        // The per-record checks also set assignQueryCtrlStrategy when they pass.
        if (!checkAssignDatas(dyCol, message, type)) {
            return false;
        }

        long userId;
        {
            userId = Long.parseLong(RequestContext.get().getUserId());
            final String appid = getAppId();
            // ASSIGN_CANCEL skips this second permission check.
            final boolean hasRight = ASSIGN_CANCEL.equals(type)
                    || 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", Long.parseLong(createOrg), appid,
                            this.getEntityNumber(), "80513208000000ac");
            if (!hasRight) {
                final String caption =
                        FormMetadataCache.getFormConfig(this.getEntityNumber()).getCaption().getLocaleValue();
                this.getView().showTipNotification(
                        ResManager.loadKDString("您没有“", "BaseDataListPlugin_18", "bos-bd-formplugin",
                                        new Object[0]) + caption
                                + ResManager.loadKDString("”的“", "BaseDataListPlugin_44",
                                "bos-bd-formplugin", new Object[0])
                                + message
                                + ResManager.loadKDString("”操作的功能权限。", "BaseDataListPlugin_45",
                                "bos-bd-formplugin", new Object[0]));
                return false;
            }

            // 当前业务组织需在管控视图中，按管控单元分配的数据需为管控单元
            final String selectProperties = "isctrlunit,name";
            // Loads the org structure row of the current org within the entity's control view. A
            // missing row means the org is not in the view.
            final QFilter orgFilter = new QFilter("org", "=", Long.valueOf(createOrg));
            final DynamicObject view = BaseDataServiceHelper.getCtrlview(this.getEntityNumber()); // 获取管控视图
            if (view == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("获取控制策略的管控视图失败， 请在“基础数据管控策略”中先配置新增。",
                                "BaseDataListPlugin_24", "bos-bd-formplugin", new Object[0]));
                return false;
            }
            final QFilter viewFilter = new QFilter("view", "=", view.get("id"));
            final QFilter[] filters = new QFilter[]{orgFilter, viewFilter};
            final DynamicObject useOrg =
                    BusinessDataServiceHelper.loadSingle(ENTITYID_ORG_STRUCTURE, selectProperties, filters);

            if (useOrg == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前业务组织不在管控视图中。", "BaseDataListPlugin_46",
                                "bos-bd-formplugin", new Object[0]));
                return false;
            }
            // Control-unit strategies "1" and "2" require the current org to be flagged as a
            // control unit in the view.
            if ((CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy) || CTRLSTRATEGY_CU_ASSIGN
                    .equals(ctrlStrategy)) && !useOrg.getBoolean(ISCTRLUNIT)) {
                String ctrlstrategyName = null;
                if (CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy)) {
                    ctrlstrategyName = ResManager.loadKDString("按管控单元自由分配", "BaseDataListPlugin_6",
                            "bos-bd-formplugin", new Object[0]);
                } else {
                    ctrlstrategyName = ResManager.loadKDString("按管控单元逐级分配", "BaseDataListPlugin_7",
                            "bos-bd-formplugin", new Object[0]);
                }
                this.getView().showErrorNotification(
                        ResManager.loadKDString("使用组织", "BaseDataListPlugin_8", "bos-bd-formplugin",
                                        new Object[0])
                                + useOrg.getString("name") +
                                ResManager.loadKDString("不是管控单元，不能分配“控制策略”为", "BaseDataListPlugin_47",
                                        "bos-bd-formplugin", new Object[0])
                                + ctrlstrategyName
                                + ResManager.loadKDString("的基础数据。", "BaseDataListPlugin_48",
                                "bos-bd-formplugin", new Object[0]));

                return false;
            }
        }
        return true;
    }

    // Uses the first record's strategy and create org as the reference for the batch. Each record
    // must be audited and enabled, meet the free-assign copy rules, and pass the strategy and
    // create-org rules for the type. On success it stores the reference strategy for the assign
    // forms.
    private boolean checkAssignDatas(final DynamicObjectCollection dyCol, String message, String type) {
        final String entityType = this.getEntityNumber();
        final DynamicObjectType dataEntityType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityType);

        final DynamicObject data = dyCol.get(0);
        final String ctrlStrategy = data.getString(CTRLSTRATEGY_FILEDNAME);
        long orgId = data.getLong(CREATEORG);

        // Assign-type strategies are "1" to "4". The share strategies "5" and "6" and the private
        // strategy "7" are rejected.
        final Set<String>
                strategies =
                new HashSet<>(Arrays.asList(CTRLSTRATEGY_CU_ASSIGN, CTRLSTRATEGY_CU_FREE_ASSIGN,
                        CTRLSTRATEGY_OU_ASSIGN, CTRLSTRATEGY_OU_FREE_ASSIGN));
        // 按管控单元自由分配时，查询数据在当前组织的分配结果
        Map<Object, List<Long>> allAssignResult = null;
        // The assign lookup runs only for strategy "2", the same condition under which
        // allAssignResult is read below.
        if (CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy)) {
            allAssignResult = getAllAssignResult(dyCol);
        }

        for (DynamicObject baseData : dyCol) {
            // Status must be "C", compared case-insensitively, and enable must be "1".
            if (!"C".equalsIgnoreCase(baseData.getString("status"))) {
                getView().showErrorNotification(ResManager.loadKDString("未审核的数据不能", "BaseDataListPlugin_49",
                        "bos-bd-formplugin", new Object[0]) + message + "。");
                return false;
            }
            if (!"1".equalsIgnoreCase(baseData.getString("enable"))) {
                getView().showErrorNotification(baseData.getString("number")
                        + ResManager.loadKDString(" 数据未启用，请先启用再", "BaseDataListPlugin_50",
                        "bos-bd-formplugin", new Object[0]) + message + "。");
                return false;
            }
            // 按管控单元自由分配的个性化数据
            if (CTRLSTRATEGY_CU_FREE_ASSIGN.equals(ctrlStrategy) && !baseData.getString("id").equals(
                    baseData.getString(MASTERID))) {
                // A personalized copy with strategy "2" passes only when the entity's masterid
                // type is 2 and the copy has no assign rows for the current org.
                if (dataEntityType instanceof BasedataEntityType) {
                    final BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
                    final String number = baseData.getString("number");
                    if (2 != basedataEntityType.getMasteridType()) {
                        this.getView().showTipNotification(String.format("%s：", number)
                                + ResManager.loadKDString(" 个性化的“自由分配”类型数据不能",
                                "BaseDataListPlugin_51", "bos-bd-formplugin", new Object[0])
                                + message + "。");
                        return false;
                    }
                    // Looks the copy up by its primary key. The map's keys come from rs.getLong,
                    // so they match Long keys.
                    final List<Long> assignResult = allAssignResult.get(baseData.getPkValue());
                    if (assignResult != null && assignResult.size() > 0) {
                        this.getView()
                                .showTipNotification(String.format("%s：", number)
                                        + ResManager.loadKDString(" 个性化的“自由分配”类型数据不能",
                                        "BaseDataListPlugin_51", "bos-bd-formplugin",
                                        new Object[0]) + message
                                        + "。");
                        return false;
                    }
                }
            }
            final String strategy = baseData.getString(CTRLSTRATEGY_FILEDNAME);
            // Assign query needs only an assign-type strategy for each record. The other types
            // also need every record to share the first record's strategy.
            if (ASSIGN_SEARCH.equals(type) && !strategies.contains(strategy)) { // 单个数据都不符合分配类型
                this.getView().showTipNotification(
                        ResManager.loadKDString("“控制策略”为“分配”类型的数据才能",
                                "BaseDataListPlugin_43", "bos-bd-formplugin", new Object[0])
                                + message + "。");
                return false;
            }

            if (!ASSIGN_SEARCH.equals(type)) {
                if (!ctrlStrategy.equals(strategy)) {
                    // 批量的控制策略相同
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("“控制策略”相同的数据才能批量", "BaseDataListPlugin_53",
                                    "bos-bd-formplugin", new Object[0])
                                    + message + "。");
                    return false;
                }
                if (!strategies.contains(strategy)) { // 单个数据都不符合分配类型
                    this.getView().showTipNotification(
                            ResManager.loadKDString("“控制策略”为“分配”类型的数据才能",
                                    "BaseDataListPlugin_43", "bos-bd-formplugin", new Object[0])
                                    + message + "。");
                    return false;
                }
            }

            // 非逐级分配时，创建组织需相同
            if (!CTRLSTRATEGY_CU_ASSIGN.equals(ctrlStrategy) && orgId != baseData.getLong(CREATEORG)) {
                // Every strategy except "1" also needs all records to share the first record's
                // create org.
                this.getView().showErrorNotification(
                        ResManager.loadKDString("按管控单元自由分配", "BaseDataListPlugin_6",
                                        "bos-bd-formplugin", new Object[0])
                                + this.getCreateOrgName() + // 基础数据的创建组织
                                ResManager.loadKDString("相同的数据才能批量", "BaseDataListPlugin_52",
                                        "bos-bd-formplugin", new Object[0])
                                + message + "。");
                return false;
            }
        }
        // Reached only when every record passed.
        this.assignQueryCtrlStrategy = ctrlStrategy;
        return true;
    }

    // Returns an empty map for a base data entity whose masterid type is not 2. Otherwise it reads
    // the assign rows of the current org for the given records from the entity alias's "UseReg"
    // table. Example: ids 11 and 12 with one row (org 100, data 11) give {11: [100]}.
    private Map<Object, List<Long>> getAllAssignResult(final DynamicObjectCollection dyCol) {
        final String entityType = this.getEntityNumber();
        final DynamicObjectType dataEntityType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityType);

        if (dataEntityType instanceof BasedataEntityType) {
            final BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            if (2 != basedataEntityType.getMasteridType()) {
                return new HashMap<>(1);
            }
        }

        // The use-register table name is the entity's table alias with "UseReg" appended, read
        // through the entity's own DB route.
        String baseDataTableName = dataEntityType.getAlias();
        String dataTableUseName = baseDataTableName + "UseReg";
        String dbRouteKey = dataEntityType.getDBRouteKey();
        final DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String useOrg = getPageCache().get(PRO_CREATEORG);

        // The trailing comma is cut off with substring, which needs at least one record. The
        // caller has already returned on an empty result.
        StringBuilder sbd = new StringBuilder();
        dyCol.forEach(obj -> sbd.append(obj.getPkValue()).append(','));
        // The org goes in as the bind parameter; the ids are written into the SQL text.
        String sql =
                " SELECT  mu.fuseorgid uoid,mu.fdataid dataid from " + dataTableUseName + " mu  " + " where "
                        + "mu.fdataid in ( " + sbd.substring(0, sbd.length() - 1) + ")" + " and mu.fuseorgid = ?"
                        + " and mu.FisAssign = '1' ";

        // The handler groups the rows into a list of use org ids per data id.
        return DB.query(dbRoute, sql, new Object[]{Long.valueOf(useOrg)}, rs -> {
            final Map<Object, List<Long>> allAssignResult1 = new HashMap<>(16);
            while (rs.next()) {
                final Long useOrgId = rs.getLong(1);
                final Long dataId = rs.getLong(2);
                List<Long> useOrgIds = null;
                if (null == allAssignResult1.get(dataId)) {
                    useOrgIds = new ArrayList<>(16);
                } else {
                    useOrgIds = allAssignResult1.get(dataId);
                }
                useOrgIds.add(useOrgId);
                allAssignResult1.put(dataId, useOrgIds);
            }
            return allAssignResult1;
        });
    }

    /**
     * 组织转让
     *
     * @param ids
     * @return
     */
    private boolean checkOrgPermChangeDatas(final List<Long> ids) {
        // The new model delegates to BaseDataChangeOrgValidator. The old model needs every
        // selected record to share the first record's org, that org to equal the current org, the
        // records not to be personalized copies, to share one strategy and to have no assign rows,
        // and finally the transfer permission on that org.
        final long useOrgId = Long.parseLong(getPageCache().get(PRO_CREATEORG));
        if (isNewModel()) {  // 使用新框架进行判断
            return new BaseDataChangeOrgValidator(this.getView()).validate(ids, useOrgId);
        } else {
            final String entityNumber = this.getEntityNumber();

            final DynamicObject data =
                    BusinessDataServiceHelper.loadSingle(ids.get(0), entityNumber,
                            "id, org, createorg,masterid,ctrlstrategy");
            // isMaterialInfo is set when the entity's masterid type is 2. It then takes numbers
            // from masterid.number and skips the personalized-copy check.
            boolean isMaterialInfo = false;
            if (null == data) {
                return false;
            }
            final IDataEntityType dataEntityType = data.getDataEntityType();
            if (dataEntityType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
                if (2 == basedataEntityType.getMasteridType()) {
                    isMaterialInfo = true;
                }
            }
            String selectFields = null;
            if (isMaterialInfo) {
                selectFields = "id, ctrlstrategy, org ,masterid,masterid.number";
            } else {
                selectFields = "id, ctrlstrategy, org ,masterid,number";
            }
            final QFilter[] qfArr = new QFilter[]{new QFilter("id", "in", ids)};
            final DynamicObjectCollection dyCol = QueryServiceHelper.query(entityNumber, selectFields, qfArr);
            if (dyCol.size() == 0) {
                return false;
            }

            // The org and strategy of the first record are the reference that every record is
            // compared with.
            final long orgId = dyCol.get(0).getLong("org");
            final String ctrlstrategy = dyCol.get(0).getString(CTRLSTRATEGY_FILEDNAME);
            for (int i = 0; i < dyCol.size(); i++) {
                Object number =
                        isMaterialInfo ? dyCol.get(i).get("masterid.number") + "：" : dyCol.get(i).get("number") + "：";
                // Messages start with the failing record's number followed by a colon.
                if (orgId != dyCol.get(i).getLong("org")) {
                    this.getView().showTipNotification(
                            number
                                    + ResManager.loadKDString("管理业务组织相同的数据才能转让管理权。",
                                    "BaseDataListPlugin_54", "bos-bd-formplugin",
                                    new Object[0]));
                    return false;
                }

                if (orgId != useOrgId) {
                    this.getView().showTipNotification(
                            number + ResManager.loadKDString("当前组织与",
                                    "BaseDataListPlugin_77", "bos-bd-formplugin",
                                    new Object[0]) + this.getCreateOrgName()
                                    + ResManager.loadKDString("相同时才能转让管理权。",
                                    "BaseDataListPlugin_56", "bos-bd-formplugin",
                                    new Object[0]));
                    return false;
                }

                // id等于masterid的才是非个性化数据
                if (!isMaterialInfo && !dyCol.get(i).getString("id").equals(dyCol.get(i).getString(MASTERID))) {
                    this.getView().showTipNotification(
                            number
                                    + ResManager.loadKDString(" 个性化数据不允许转让管理权。",
                                    "BaseDataListPlugin_57", "bos-bd-formplugin",
                                    new Object[0]));
                    return false;
                }
                // 所选控制策略相同的数据才能转让管理权
                if (!ctrlstrategy.equals(dyCol.get(i).getString(CTRLSTRATEGY_FILEDNAME))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("“控制策略”相同的数据才能转让管理权。",
                                    "BaseDataListPlugin_58", "bos-bd-formplugin", new Object[0]));
                    return false;
                }
                // 已分配的数据不能转让管理权
                if (checkIfAssign(entityNumber, dyCol)) {
                    // checkIfAssign covers the whole selection, not only record i, so any assigned
                    // record stops the transfer.
                    this.getView().showTipNotification(
                            number + ResManager.loadKDString(" 数据未分配才能转让管理权。",
                                    "BaseDataListPlugin_58", "bos-bd-formplugin", new Object[0]));
                    return false;
                }
            }

            // The transfer permission is checked on the records' shared org, not on the cached
            // org; the loop has already required the two to be equal.
            final int permRes =
                    PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                            "DIM_ORG", orgId, getAppId(), this.getEntityNumber(), ORGPERM_CHANGE);

            if (0 == permRes) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("该用户没有选中数据",
                                "BaseDataListPlugin_59", "bos-bd-formplugin", new Object[0])
                                + this.getCreateOrgName() +
                                ResManager.loadKDString("的管理权转让权限。",
                                        "BaseDataListPlugin_60", "bos-bd-formplugin",
                                        new Object[0]));
                return false;
            }
            return true;
        }
    }

    // Returns true when any of the given records has a row with FisAssign '1' in the entity's
    // "UseReg" table. The id list is written into the SQL, and building it needs at least one
    // record.
    private boolean checkIfAssign(final String entityNumber, final DynamicObjectCollection dyCol) {
        StringBuilder dataIdsbd = new StringBuilder();
        for (final DynamicObject obj : dyCol) {
            dataIdsbd.append(obj.get("id")).append(',');
        }
        // Drops the trailing comma. Example: ids 11 and 12 give "11,12".
        String dataIds = dataIdsbd.substring(0, dataIdsbd.length() - 1);

        final DynamicObjectType dataEntityType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityNumber);
        String baseDataTableName = dataEntityType.getAlias();
        String dataTableUseName = baseDataTableName + "UseReg";
        String dbRouteKey = dataEntityType.getDBRouteKey();
        final DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String sql =
                " SELECT  mu.fuseorgid uoid from " + dataTableUseName + " mu " + " where mu.fdataid in( " + dataIds
                        + " " + ") and mu.FisAssign = '1' ";

        final List<String> AssignResult = DB.query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> list = new ArrayList<>(8);
                while (rs.next()) {
                    list.add(rs.getString(1));
                }
                return list;
            }
        });

        if (AssignResult != null && AssignResult.size() > 0) {
            return true;
        }
        return false;

    }

    /**
     * 变更控制策略规则
     *
     * @param ids
     * @return
     */
    public boolean checkBdCtrlDatas(final List<Long> ids) {
        // Takes the first record's create org as the reference, from an object or a plain Long.
        // checkBdCtrlDatas_1 checks the records, and the strategy-change permission is then
        // checked on that org. Returns false when nothing loads.
        final String selectFields = "id, ctrlstrategy, createOrg,masterid,number";
        final QFilter[] qfArr = new QFilter[]{new QFilter("id", "in", ids)};
        final DynamicObject[] dyCol = BusinessDataServiceHelper.load(this.getEntityNumber(), selectFields, qfArr);
        final String appId = this.getView().getFormShowParameter().getAppId();
        if (dyCol == null || dyCol.length == 0) {
            return false;
        }
        Long orgId = 0L;
        if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
            orgId = (Long) dyCol[0].getDynamicObject(CREATEORG).getPkValue();
        } else if (dyCol[0].get(CREATEORG) instanceof Long) {
            orgId = (Long) dyCol[0].get(CREATEORG);
        }
        // The per-record rules run before the permission check, so their messages come first.
        if (!checkBdCtrlDatas_1(dyCol, orgId)) {
            return false;
        }

        if (0 == PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
                orgId, appId, this.getEntityNumber(), BDCTRL_CHANGE)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该用户没有变更控制策略权限。",
                            "BaseDataListPlugin_61", "bos-bd-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    private boolean checkBdCtrlDatas_1(final DynamicObject[] dyCol, final Long orgId) {
        final String ctrlstrategy = dyCol[0].getString(CTRLSTRATEGY_FILEDNAME);

        // The current org from the cache; every record's create org must equal it.
        final long useOrgId = Long.parseLong(getPageCache().get(PRO_CREATEORG));

        // Table alias and DB route come from the first record's entity type; all records are of
        // the same entity.
        String baseDataTableName = dyCol[0].getDataEntityType().getAlias();
        String dataTableUseName = baseDataTableName + "UseReg";
        String dbRouteKey = dyCol[0].getDataEntityType().getDBRouteKey();
        final DBRoute dbRoute = DBRoute.of(dbRouteKey);

        for (int i = 0; i < dyCol.length; i++) {
            Long createorg = 0L;
            // As in checkCreateOrgIsCurrentOrg, the first record decides whether createorg is read
            // as an object or a Long.
            if (dyCol[0].get(CREATEORG) instanceof DynamicObject) {
                createorg = (Long) dyCol[i].getDynamicObject(CREATEORG).getPkValue();
            } else if (dyCol[0].get(CREATEORG) instanceof Long) {
                createorg = (Long) dyCol[i].get(CREATEORG);
            }

            // 创建组织相同的数据才能变更控制策略
            if (!orgId.equals(createorg)) {
                this.getView().showTipNotification(
                        getCreateOrgName() + ResManager.loadKDString("相同的数据才能变更控制策略",
                                "BaseDataListPlugin_62", "bos-bd-formplugin", new Object[0]));
                return false;
            }

            if (!ctrlstrategy.equals(dyCol[i].getString(CTRLSTRATEGY_FILEDNAME))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("“控制策略”相同的数据才能变更控制策略。",
                                "BaseDataListPlugin_63", "bos-bd-formplugin", new Object[0]));
                return false;
            }
            // 当前组织需为创建组织
            if (orgId.longValue() != useOrgId) {
                // Example: reference create org 100 with cached org 200 fails here for every
                // record.
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("使用组织与%s相同时才能变更控制策略。",
                                        "BaseDataListPlugin_78", "bos-bd-formplugin",
                                        new Object[0]), getCreateOrgName()));
                return false;
            }

            // One query per record. Any row with FisAssign '1' means the record is assigned and
            // the change is refused.
            final String sql = " SELECT  mu.fuseorgid uoid from " + dataTableUseName + " mu  " + " where mu.fdataid = "
                    + dyCol[i].getPkValue() + " and mu.FisAssign = '1' ";
            final List<String> AssignResult = DB.query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {

                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> list = new ArrayList<String>(8);
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                }
            });

            if (AssignResult != null && AssignResult.size() > 0) {
                this.getView().showTipNotification(
                        dyCol[i].get("number")
                                + ResManager.loadKDString(" 数据未分配才能变更控制策略。",
                                "BaseDataListPlugin_66", "bos-bd-formplugin",
                                new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * 检查是否满足个性化条件
     *
     * @param ids 所选数据
     * @return
     */
    private boolean checkPersonalizedModifyDatas(final List<Long> ids) {
        // Needs a cached org, exactly one selected id, a current org that is not the record's
        // create org, and the modify permission on the current org.
        final String orgId = getPageCache().get(PRO_CREATEORG);
        final LocaleString orgPropertyName = getBizOrgName();
        if (orgId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择", "BaseDataListPlugin_67",
                            "bos-bd-formplugin", new Object[0]) + orgPropertyName);
            return false;
        }
        if (ids.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据进行操作。",
                            "BaseDataListPlugin_68", "bos-bd-formplugin", new Object[0]));
            return false;
        }
        final String selectFields = "id, ctrlstrategy, createorg";
        final DynamicObjectCollection dyCol =
                QueryServiceHelper.query(this.getEntityNumber(), selectFields,
                        new QFilter[]{new QFilter("id", "=", ids.get(0))});
        if (dyCol.size() == 0) {
            return false;
        }
        // getString on the flat createorg id, compared as text with the cached org string.
        final String createOrgId = dyCol.get(0).getString(CREATEORG);
        if (orgId.equals(createOrgId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前业务组织是该数据的", "BaseDataListPlugin_69", "bos-bd-formplugin",
                            new Object[0]) + getCreateOrgName());
            return false;
        }

        if (0 == PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
                Long.parseLong(orgId), this.getAppId(), this.getEntityNumber(), "4715a0df000000ac")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该用户没有修改权限。", "BaseDataListPlugin_70",
                            "bos-bd-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String callBackId = closedCallBackEvent.getActionId();
        final Object returnData = closedCallBackEvent.getReturnData();
        // Operators group as (transfer or assign query, with return data) or personalizeData. The
        // latter refreshes even without return data. The old model also refreshes the bill list
        // itself.
        if ((ORGPERM_CHANGE_CALLBACK.equals(callBackId) || ASSIGN_QUERY_CALLBACK.equals(callBackId))
                && null != returnData
                || "personalizeData".equals(callBackId)) {
            final BillList billList = getControl(BILLLISTAP);
            // The selection is cleared before refreshing, so the rows acted on are no longer
            // selected.
            billList.clearSelection();
            ((IListView) this.getView()).refresh();
            if (!isNewModel()) {
                billList.refresh();
            }
        }
    }

    // Listener method for pickers in the filter container, acting only on pickers for the org
    // entity. It builds the same control-unit filter as filterContainerBeforeF7Select and also
    // sets the useorg property's org function from the control view's treetype. The filters are
    // added only when useorg is an org property found in the entity.
    public void beforeF7Select(final BeforeFilterF7SelectEvent event) {

        if (!ORG_ENTITY.equals(event.getRefEntityId())) {
            return;
        }
        final long userId = Long.parseLong(RequestContext.get().getUserId());

        final String appid = getAppId();

        final HasPermOrgResult result =
                PermissionServiceHelper.getAllPermOrgs(userId, appid, this.getEntityNumber(), "47150e89000000ac");
        if (result == null) {
            return;
        }
        // Sets the reference entity to the org entity, which the check above already required.
        event.setRefEntityId(ORG_ENTITY);

        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
        final List<QFilter> filterList = new ArrayList();
        final String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
        final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        // 如果找不到控制策略的管控视图，则说明该基础资料没有设置过控制策略，用默认的管控视图
        final List<Long> viewOrgIds = new ArrayList<>();
        String view = "";
        // With no control view the fixed view id 16 is used, and orgFunc is left unset further
        // down.
        if (null == ctrlview) {
            view = "16";
        } else {
            view = ctrlview.getString("id");
        }

        // Control units in the view, narrowed to permitted orgs unless the user holds all-org
        // permission.
        final QFilter f2 = new QFilter(VIEWID, "=", Long.valueOf(view));
        final QFilter f3 = new QFilter(ISCTRLUNIT, "=", true);
        QFilter[] qfilters = null;
        //用户有所有的组织查询权限
        if (result.hasAllOrgPerm()) {
            qfilters = new QFilter[]{f2, f3};
        } else {
            qfilters = new QFilter[]{f2, f3, idsFilter};
        }
        // 查询管控视图中的管控单元
        ORM ormOV = ORM.create();
        // Duplicates and null ids are dropped, as in filterContainerBeforeF7Select.
        try (DataSet ds = ormOV.queryDataSet(BaseDataListPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, "org.id",
                qfilters)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                final Row row = iter.next();
                if (row.getLong("org.id") != null && !viewOrgIds.contains(row.getLong("org.id"))) {
                    viewOrgIds.add(row.getLong("org.id"));
                }
            }
        }
        // The "org in permitted" filter above only narrows the structure query; the picker gets
        // "id in" the resulting org ids.
        idsFilter = new QFilter("id", "in", viewOrgIds);
        filterList.add(idsFilter);

        this.beforeF7Select(filterList, entityType);

        // A missing useorg property returns before any filter is added, so the picker is then
        // unrestricted by this method.
        final Map<String, ?> map = EntityMetadataCache.getDataEntityType(entityType).getAllFields();
        final OrgProp pro = (OrgProp) map.get(USEORG);
        if (pro == null) {
            return;
        }

        if (ctrlview != null) {
            pro.setOrgFunc(ctrlview.getString("treetype"));// 按管控视图设置组织职能

        }

        event.getQfilters().addAll(filterList);
    }

    // Appends the extra org filter from the entity's control plugin when one is defined.
    private void beforeF7Select(final List<QFilter> filterList, final String entityType) {
        final IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            final QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (extendOrgQFilter != null) {
                filterList.add(extendOrgQFilter);
            }
        }
    }

    // A null permission result gives an empty collection, which leads to a null default org.
    private DynamicObjectCollection getAllUseOrg(final String entityType) {

        final long userId = Long.parseLong(RequestContext.get().getUserId());
        final String appid = getAppId();

        final String entityNumber = this.getEntityNumber();
        final HasPermOrgResult result =
                PermissionServiceHelper.getAllPermOrgs(userId, appid, entityNumber, "47150e89000000ac");

        if (result == null) {
            return new DynamicObjectCollection();
        }
        return getAllUseOrg(entityType, entityNumber, result);
    }

    // Filters: the org-function flag property must be true when a use-org function is configured;
    // ids must be enabled control units of the entity's control view (view id 16 when none is
    // configured), permitted unless the user has all-org permission; plus the control plugin's
    // filter. Results are ordered by id.
    private DynamicObjectCollection getAllUseOrg(final String entityType, final String entityNumber,
                                                 final HasPermOrgResult result) {
        final String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityNumber);
        // 加上组织职能的过滤
        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
        // All filters here are combined into one query on the org entity.
        final List<QFilter> filterList = new ArrayList<>();
        if (!StringUtils.isEmpty(useOrgFunc)) {
            final String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
            if (StringUtils.isNotEmpty(orgFuncPro)) {
                final QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", Boolean.TRUE);
                filterList.add(orgFuncFilter);
            }
        }
        // 如果找不到控制策略的管控视图，则说明该基础资料没有设置过控制策略，用默认的管控视图
        final DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        // Falls back to view id 16 when the entity has no control view.
        Long view = 0L;
        if (null == ctrlview) {
            view = 16L;
        } else {
            view = ctrlview.getLong("id");
        }

        final QFilter f2 = new QFilter("view.id", "=", view);
        final QFilter f3 = new QFilter("isctrlunit", "=", true);
        final QFilter f4 = new QFilter("enable", "=", true);
        QFilter[] qfilters = null;
        //用户有所有的组织查询权限
        if (result.hasAllOrgPerm()) {
            qfilters = new QFilter[]{f2, f3, f4};
        } else {
            qfilters = new QFilter[]{f2, f3, f4, idsFilter};
        }

        // A HashSet removes duplicate org ids from the structure rows.
        final Set<Long> viewOrgIds = new HashSet<>(16);

        // 查询管控视图中的管控单元
        final ORM ormOV = ORM.create();
        try (DataSet ds = ormOV.queryDataSet(BaseDataListPlugin.class.getName(), ENTITYID_ORG_STRUCTURE, "org.id",
                qfilters)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                final Row row = iter.next();
                final Long orgId = row.getLong("org.id");
                if (orgId == null) {
                    continue;
                }
                viewOrgIds.add(orgId);
            }
        }

        idsFilter = new QFilter("id", "in", viewOrgIds);
        filterList.add(idsFilter);
        getAllUseOrg(filterList, entityType);
        final QFilter[] filters = filterList.toArray(new QFilter[0]);

        // Ordering by id matters: getDefaultUseOrg takes the first org when the login org is not
        // in the list.
        return QueryServiceHelper.query(ORG_ENTITY, "id,name", filters, "id");

    }

    // Same as the two-argument beforeF7Select helper: appends the control plugin's extra org
    // filter if defined.
    private void getAllUseOrg(final List<QFilter> filterList, final String entityType) {
        final IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            final QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (extendOrgQFilter != null) {
                filterList.add(extendOrgQFilter);
            }
        }
    }

    // Turns the app number from the show parameter into an app id. If that lookup throws, the
    // entity's own app id is used instead. A blank app number returns null.
    private String getAppId() {
        MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());

        String appNumber = getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {

                appid = met.getAppId();
            }
        }
        return appid;
    }

    /**
     * 获取创建组织字段的显示名称
     *
     * @return
     */
    private String getCreateOrgName() {
        // The display name of the createorg property on the list's bill form, with a generic
        // resource caption when it has none.
        final String entityID = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        final IDataEntityProperty createorgPro = (IDataEntityProperty) EntityMetadataCache
                .getDataEntityType(entityID).getProperties().get(CREATEORG);
        if (null != createorgPro) {
            return createorgPro.getDisplayName().getLocaleValue();
        }
        return ResManager.loadKDString("创建组织", "BaseDataListPlugin_71", "bos-bd-formplugin",
                new Object[0]);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // New model only. The org comes from the lookup parameter in F7 lists, otherwise from the
        // cache or the default permitted org. It then creates a BaseDataListProvider with that org
        // or updates the existing provider's org.
        super.beforeCreateListDataProvider(args);
        String entity = ((AbstractListView) this.getView()).getBillFormId();// 这里是表单标识

        if (StringUtils.isBlank(entity)) {
            return;
        }

        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        if (StringUtils.isBlank(entity)) {
            return;
        }

        if (isNewModel()) {
            ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
            String orgId;
            // Lookup lists take the org passed in the show parameter, not the cached org.
            if (parameter.isLookUp()) {
                orgId = String.valueOf(parameter.getUseOrgId());
            } else {
                orgId = getPageCache().get(PRO_CREATEORG);
                // With no cached org yet, the default is computed from the permitted orgs; it is
                // not written back to the cache here.
                if (StringUtils.isBlank(orgId)) {
                    if (this.allUseOrg == null) {
                        this.allUseOrg = getHasPermOrgCollection(entity);
                    }
                    orgId = getDefaultUseOrg(allUseOrg);
                }
            }
            // An existing provider is cast, so it must be a BaseDataListProvider.
            BaseDataListProvider provider = (BaseDataListProvider) args.getListDataProvider();
            // Example: "100" gives 100L; a blank value gives null.
            Long bizOrgId = StringUtils.isNotBlank(orgId) ? Long.valueOf(orgId) : null;
            if (null == provider) {
                provider = new BaseDataListProvider(entity, bizOrgId, getView());
                args.setListDataProvider(provider);
            } else {
                provider.setOrgId(bizOrgId);
            }

        }
    }

    private DynamicObjectCollection getHasPermOrgCollection(String entity) {
        // Same result as the one-argument getAllUseOrg, except that the app id is resolved from
        // the passed entity instead of getEntityNumber, and that entity is used for both entity
        // arguments.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        final MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String appId = null;
        String appNumber = getView().getFormShowParameter().getAppId();

        if (!StringUtils.isBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }
        final HasPermOrgResult result =
                PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, "47150e89000000ac");
        if (result == null) {
            return new DynamicObjectCollection();
        }
        return getAllUseOrg(entity, entity, result);
    }

    private void setProviderOrgId(Long orgId) {
        // Does nothing unless the list has a model whose provider is a BaseDataListProvider.
        BillList billList = getControl("billlistap");
        if (null == billList) {
            return;
        }

        IListModel listModel = billList.getListModel();

        if (null == listModel) {
            return;
        }
        IListDataProvider provider = listModel.getProvider();
        if (provider instanceof BaseDataListProvider) {
            BaseDataListProvider p = (BaseDataListProvider) provider;
            p.setOrgId(orgId);
        }
    }

    private boolean isNewModel() {
        // Computed on first use and kept for the rest of this plugin instance.
        if (null == this.newModel) {
            String entityNumber = this.getEntityNumber();
            this.newModel = BaseDataCommonService.isNewModel(entityNumber);
        }
        return this.newModel;
    }

}
