/*
 * Drives a list page that shows, for one base-data record picked in an F7 field, the organizations
 * using that record, each with the name of the organization that assigned it, and lets the user
 * cancel those assignments. The page cache holds the shared state: the selectable record ids used
 * by the F7 filter, the listed use-org ids used by setFilter, a use-org-id to assigner-name map
 * read by the inner data provider, and the search terms. afterCreateNewData fills that state for
 * the first selectable record, propertyChanged and refresh rebuild it, and the list then loads
 * through setFilter and AssignQueryListDataProvider. Each step splits into a service-based path
 * for the new data model and a direct-SQL path for the old one.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.BaseDataCancelAssignValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.bdctrl.service.BaseDataCancelAssignService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Description: 分配查询列表插件
 */
public class AssignQueryListPlugin extends AbstractListPlugin implements SearchEnterListener, SetFilterListener {

    private static final Log LOGGER = LogFactory.getLog(AssignQueryListPlugin.class);
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    /**
     * Organization entity. It is used to look up assigner names, and its cloned type is the
     * template for every row the data provider returns.
     */
    private static final String ENTITY_ASSIGN_ORG = "bd_assign_org";
    /**
     * 分配组织字段
     */
    private static final String FIELD_ASSIGN_ORG_NAME = "assignorgname";
    /**
     * 取消分配按钮
     */
    private static final String BTN_CANCEL_ASSIGN = "btn_assign_cancel";
    /**
     * 基础资料选项卡key
     */
    private static final String PROP_BASE_DATA = "basedata";
    /**
     * Field key used in place of "basedata" when isMaterialInfo is true for the opened entity, so
     * every lookup picks one of the two keys.
     */
    private static final String PROP_BD_MATERIEL = "materiel";
    /**
     * 把基础资料id放进缓存
     */
    private static final String KEY_SELECT_DATA_ID = "select_bd_ids";
    /**
     * 分配组织id
     */
    private static final String KEY_ASSIGN_ORG_ID = "assign_org_ids";
    /**
     * 使用组织id与分配组织中文名称映射map
     */
    private static final String KEY_BD_ASSIGN_MAP = "assign_org_map";
    /**
     * Written by search() and read by getSearchFilter(). They hold the JSON list of searched field
     * names and the JSON list of space-split terms.
     */
    private static final String KEY_BD_SEARCH_FIELDS = "search_field";
    private static final String KEY_BD_SEARCH_VALUES = "search_value";

    /**
     * 打开该页面时传入的使用组织id参数名称
     */
    private static final String PARAM_USE_ORG_ID = "useOrgId";
    /**
     * Read as a boolean string. "true" means the ids come from the asignedDatas JSON parameter
     * instead of the "ids" parameter.
     */
    private static final String PARAM_QUERY_TYPE = "assign_query";
    private static final String PARAM_BD_ENTITY = "entityNumber";
    private static final String PARAM_ASSIGNED_DATA_ID = "asignedDatas";
    /**
     * fisassign value that marks a use-registration row as directly assigned. It is checked only
     * for records with the free strategy "2".
     */
    private static final String REG_IS_ASSIGN = "1";

    /**
     * Result of isNewModel, computed on first use and reused for the rest of this plugin instance.
     */
    private Boolean newModel = null;

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click() would never receive presses of the cancel-assign
        // button.
        addClickListeners(BTN_CANCEL_ASSIGN);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("search");
        if (null != search) {
            search.addEnterListener(this);
        }
        // 所有组织下拉加载监听
        BillList billList = this.getControl("billlistap");
        if (null != billList) {
            billList.addSetFilterListener(this);
            // Swaps in the provider that rebuilds each row with the assigner-name column taken
            // from the page cache.
            billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new AssignQueryListDataProvider(this.getView())));
        }
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        // The opened entity decides which of the two base-data fields is live, here and in every
        // later handler.
        String key = isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        // 根据基础资料打开界面上那个控件给的基础资料编码不同而做不同的处理
        BasedataEdit bd = this.getControl(key);
        if (null != bd) {
            IPageCache pageCache = getPageCache();
            // Runs when the F7 opens, after afterCreateNewData has cached the selectable ids. The
            // lookup is then scoped to the page's use org and limited to ids in that cache.
            bd.addBeforeF7SelectListener(event -> {
                Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
                ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
                if (null != orgParam && null != parameter) {
                    // The useOrgId parameter must be numeric text, or Long.parseLong throws.
                    parameter.setUseOrgId(Long.parseLong(orgParam.toString()));
                }
                String cacheValue = pageCache.getBigObject(KEY_SELECT_DATA_ID);
                List<?> dataIds = SerializationUtils.fromJsonStringToList(cacheValue, Long.class);
                event.addCustomQFilter(new QFilter("id", QCP.in, dataIds));
            });
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        if (StringUtils.isEmpty(entity)) {
            // With no entity parameter, the original form type is kept unchanged.
            return;
        }
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(entity);
        MainEntityType mainType;
        try {
            // The changes below apply to this copy. The copy becomes the new type, and the type
            // held by args is left untouched.
            mainType = (MainEntityType) args.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error("克隆实体异常", e);
            return;
        }
        boolean isMaterialInfo = isMaterialInfo(entity);
        String key = isMaterialInfo ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        BasedataProp baseProp = (BasedataProp) mainType.findProperty(key);
        // Repoints the base-data field at the entity passed in, so F7 lookups and value loading
        // use that entity's metadata.
        baseProp.setComplexType(baseType);
        baseProp.setBaseEntityId(baseType.getName());
        DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainType.findProperty(baseProp.getRefIdProp().getName());
        // The old reference-id property is removed before a new one is built from the retargeted
        // field, so only one id property for the field remains on the type.
        mainType.getProperties().remove(refIdProp);
        refIdProp = baseProp.createRefIDProp();
        refIdProp.setPrimaryKey(false);
        if (StringUtils.isEmpty(baseProp.getAlias())) {
            // With no alias, the id property has no column of its own and is excluded from DB
            // mapping. Otherwise it shares the field's alias and table group.
            refIdProp.setDbIgnore(true);
        } else {
            refIdProp.setAlias(baseProp.getAlias());
            refIdProp.setTableGroup(baseProp.getTableGroup());
        }
        // For example, field "basedata" gets the id property "basedata_id", and the same name is
        // registered back on the field on the next lines.
        refIdProp.setName(baseProp.getName() + "_id");
        mainType.addProperty(refIdProp);
        baseProp.setRefIdPropName(baseProp.getName() + "_id");
        baseProp.setRefIdProp(refIdProp);
        args.setNewEntityType(mainType);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        // StringUtils.isEmpty takes the raw parameter object here. Without a use org or an entity
        // there is nothing to query, so the page stays empty.
        if (StringUtils.isEmpty(orgParam) || null == entity) {
            return;
        }
        BillList billList = this.getControl("billlistap");
        boolean isMaterialInfo = isMaterialInfo(entity);
        // 物料详情实体基础资料控件不同的处理
        this.getView().setVisible(isMaterialInfo, PROP_BD_MATERIEL);
        // Exactly one of the two base-data fields is shown, matching the key chosen below.
        this.getView().setVisible(!isMaterialInfo, PROP_BASE_DATA);
        String key = isMaterialInfo ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        BasedataEdit bd = this.getControl(key);
        if (null == billList || bd == null) {
            return;
        }
        billList.addSetFilterListener(this);
        billList.addCreateListDataProviderListener(args -> args.setListDataProvider(new AssignQueryListDataProvider(this.getView())));
        // The use org parameter must be numeric text, or Long.valueOf throws.
        Long currentOrgId = Long.valueOf(orgParam.toString());
        BasedataProp basedataProp = (BasedataProp) bd.getProperty();
        basedataProp.setBaseEntityId(entity);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entity));
        setBaseDataCaption(entity, bd);

        // The list is cached even when empty, so the F7 filter always reads the list for the
        // current page.
        List<Long> dataIds = getEnableSelectDataIds(entity, currentOrgId);
        // 将可选的基础资料id放进缓存，之后在查询可选下拉的时候会查询缓存中是否有数据，有则只能选择缓存中的数据
        this.getPageCache().putBigObject(KEY_SELECT_DATA_ID, SerializationUtils.toJsonString(dataIds));
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        // The first selectable record is preselected. For example, ids [101, 205] put 101 into the
        // field and load its name, creator and assignments.
        Long dataId = dataIds.get(0);
        this.getModel().setValue(key, dataId);
        setFormPageBaseDataInfo(dataId, entity, key);
        // 查询分配组织信息并放进缓存
        if (isNewModel(entity)) {
            Set<Long> orgIds = initAssignOrgIdsOnNewModel(dataId, entity, currentOrgId);
            initBaseDataOrgInfo(entity, dataId, currentOrgId, orgIds, key);
        } else {
            intiBdAssignOrgAndAssignRel(entity, dataId, currentOrgId, key);
        }
        // Drops any selection that belonged to rows of a previous record.
        billList.clearSelection();
    }

    /**
     * 获取可基础资料可选的下拉选项
     *
     * @param entity       基础资料编码
     * @param currentOrgId 当前组织id
     * @return 可选基础资料下拉框数据id
     */
    private List<Long> getEnableSelectDataIds(String entity, Long currentOrgId) {
        // Source precedence: the asignedDatas JSON when opened from the assign page, otherwise the
        // "ids" parameter. If either source yields null or empty, the ids are read from the
        // database.
        boolean isFromAssignPage = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(PARAM_QUERY_TYPE));
        List<Long> dataIds = Collections.emptyList();
        if (isFromAssignPage) {
            String cacheDataId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ASSIGNED_DATA_ID);
            if (!StringUtils.isEmpty(cacheDataId)) {
                dataIds = SerializationUtils.fromJsonStringToList(cacheDataId, Long.class);
            }
        } else {
            // Unchecked cast of the raw parameter. A value that is not a list of Long fails here
            // or later when used.
            dataIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
        }
        if (CollectionUtils.isEmpty(dataIds)) {
            dataIds = getBaseDataIdsFromDb(entity, currentOrgId);
        }
        return dataIds;
    }

    /**
     * 查询该使用组织在DB表中具有来源分配的直接可用或者自由资料的分配页面基础资料id
     *
     * @param entity       资料实体编码
     * @param currentOrgId 使用组织id
     * @return 基础资料id集合
     */
    private List<Long> getBaseDataIdsFromDb(String entity, Long currentOrgId) {
        // The entity's table alias and DB route feed both SQL branches below.
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        if (isNewModel(entity)) {
            // New model: candidate ids come from the service. Those with free strategy "2" that
            // were created by an organization other than the current one are then dropped.
            List<Long> dataIds = new AssignQueryService().getAssignTypeDataList(entity, currentOrgId);
            if (dataIds.isEmpty()) {
                return dataIds;
            }
            SqlBuilder builder = new SqlBuilder();
            builder.append(String.format("select fid from %s where fcreateorgid != ", dt.getAlias())).append(currentOrgId.toString());
            builder.append(" and fctrlstrategy = '2' and ");
            builder.appendIn("fid", new ArrayList<>(dataIds));
            Set<Long> freeOrgIds = DB.query(route, builder, rs -> {
                Set<Long> result = new HashSet<>(16);
                while (rs.next()) {
                    result.add(rs.getLong("fid"));
                }
                return result;
            });
            // removeIf changes the list returned by the service. For example, candidates [1,2,3]
            // where only 2 is free and created by another org give [1,3].
            dataIds.removeIf(freeOrgIds::contains);
            return dataIds;
        }
        String tableName = dt.getAlias();
        // Old model: enabled records with strategy "1" or "2" that have a row for this use org in
        // the "<table>_u" table.
        String selectSql = String.format("select fid, fmasterid, fctrlstrategy from  %s where fctrlstrategy in ('1','2') and fenable = '1' and fid in (select fdataid from %s_u where fuseorgid  = %s);", tableName, tableName, currentOrgId);
        return DB.query(route, selectSql, rs -> {
            List<Long> dataIds = new ArrayList<>(10);
            while (rs.next()) {
                // 管控策略为2时，fid与fmasterid值相同才行
                Long dataId = rs.getLong("fid");
                // Strategy "1" rows are always kept. Strategy "2" rows are kept only when fid
                // equals fmasterid. For example, fid 7 with fmasterid 7 is kept, and fid 8 with
                // fmasterid 7 is skipped.
                if ("1".equals(rs.getString("fctrlstrategy"))) {
                    dataIds.add(dataId);
                } else if (dataId.equals(rs.getLong("fmasterid"))) {
                    dataIds.add(dataId);
                }
            }
            return dataIds;
        });
    }

    /**
     * 设置基础资料选项卡标题
     *
     * @param entity 基础资料编码
     * @param bd     基础资料控件
     */
    private void setBaseDataCaption(String entity, BasedataEdit bd) {
        // The caption of the entity's form becomes the field label. If the form has no caption,
        // the label is left unchanged.
        FormConfig formConfig = FormMetadataCache.getFormConfig(entity);
        LocaleString caption = formConfig.getCaption();
        if (null == caption) {
            return;
        }
        // The localized colon is appended, so "Customer" becomes "Customer：".
        String value = caption.getLocaleValue() + ResManager.loadKDString("：", "AssignQueryListPlugin_0", SYSTEM_TYPE);
        LocaleString s = new LocaleString(value);
        bd.setCaption(s);
    }

    /**
     * 设置基础资料名称
     *
     * @param dataId 数据id
     * @param entity 基础资料编码
     * @param key    基础资料编码——物料基础资料编码可能是"materiel"或是"basedata"
     */
    private void setFormPageBaseDataInfo(Long dataId, String entity, String key) {
        // The record already loaded in the field is preferred. A query by id is the fallback when
        // the field is empty.
        DynamicObject baseData = (DynamicObject) this.getModel().getValue(key);
        if (null == baseData) {
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("id", QCP.equals, dataId);
            baseData = QueryServiceHelper.queryOne(entity, "name, createorg, masterid", filters);
        }
        // If the record cannot be found, both display fields are cleared so values from the
        // previous record do not remain.
        if (null == baseData) {
            // 基础资料名称控件
            this.getModel().setValue("name", null);
            // 创建组织
            this.getModel().setValue("createorg", null);
            return;
        }
        if (isMaterialInfo(entity)) {
            // Material records take their name from the master object referenced by masterid, not
            // from the record itself.
            DynamicObject material = baseData.getDynamicObject("masterid");
            this.getModel().setValue("name", material.getString("name"));
        } else {
            // 基础资料名称控件
            this.getModel().setValue("name", baseData.getString("name"));
        }
        // A record without a creating org clears that field instead of keeping the previous value.
        DynamicObject org = baseData.getDynamicObject("createorg");
        if (null == org) {
            // 创建组织
            this.getModel().setValue("createorg", null);
            return;
        }
        // 创建组织
        this.getModel().setValue("createorg", org.getString("name"));
    }

    /**
     * 初始化使用组织与分配组织名称的映射并放进缓存
     *
     * @param entity       资料类型编码
     * @param dataId       数据id
     * @param useOrgId     分配页面使用组织id
     * @param orgIds       分配数据数据组织id信息
     * @param basedataProp 具体属性，如果是物料详情应是【materiel】
     */
    private void initBaseDataOrgInfo(String entity, Long dataId, Long useOrgId, Set<Long> orgIds, String basedataProp) {
        // The record in the field is used if present. Otherwise only ctrlstrategy is queried by
        // id.
        DynamicObject baseData = (DynamicObject) this.getModel().getValue(basedataProp);
        if (null == baseData) {
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("id", QCP.equals, dataId);
            baseData = QueryServiceHelper.queryOne(entity, "ctrlstrategy", filters);
        }
        IPageCache pageCache = getPageCache();
        // The name map is removed first. If the record is missing, the strategy is neither "1" nor
        // "2", or no control view exists, the provider then finds no map and leaves the assigner
        // column empty.
        pageCache.removeBigObject(KEY_BD_ASSIGN_MAP);
        if (null == baseData) {
            //不做任何操作
            return;
        }
        String ctrlStrategy = baseData.getString("ctrlstrategy");
        // Free strategy: every listed org gets the current org's name as its assigner.
        if ("2".equals(ctrlStrategy)) {
            // 自由分配查询
            initFreeDataAssignOrgInfo(useOrgId, orgIds);
            return;
        }
        // Control strategy: each listed org's assigner is its direct parent in the entity's
        // control view.
        if ("1".equals(ctrlStrategy)) {
            // 查询视图中使用组织的直接上级组织
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            if (null == ctrlView) {
                return;
            }
            // 直接上级组织
            Map<Long, String> assignOrgMap = getDirectSuperiorOrg((Long) ctrlView.getPkValue(), orgIds);
            pageCache.putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(assignOrgMap));
        }

    }

    /**
     * 查询视图中使用组织的直接上级组织,并返回使用组织id与上级组织名称一一映射的map
     *
     * @param orgIds  使用组织id集合
     * @param viewId  管控视图id
     * @return 使用组织id与上级组织名称一一映射的map
     */
    private Map<Long, String> getDirectSuperiorOrg(Long viewId, Collection<Long> orgIds) {
        // Loads the org-structure rows of the given view for the listed orgs, reading only the org
        // and parent references.
        QFilter viewFilter = new QFilter("view", QCP.equals, viewId);
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
        String selectFields = "org,parent";
        Map<Object, DynamicObject> parentMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters);
        if (CollectionUtils.isEmpty(parentMap)) {
            return new HashMap<>(0);
        }
        Map<Long, String> orgParentMap = new HashMap<>(parentMap.size());
        // Rows without an org or without a parent are skipped. For example, org 10 under "HQ"
        // gives {10: "HQ"}, and a root org adds nothing.
        for (DynamicObject parent : parentMap.values()) {
            DynamicObject orgObj = parent.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            Long orgId = orgObj.getLong("id");
            DynamicObject parentOrgObj = parent.getDynamicObject("parent");
            if (parentOrgObj != null) {
                orgParentMap.put(orgId, parentOrgObj.getString("name"));
            }
        }
        return orgParentMap;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The list rows are keyed by use-org id, so the cached org ids decide which rows can
        // appear.
        List<QFilter> filters = e.getQFilters();
        IPageCache pageCache = this.getPageCache();
        String orgCache = pageCache.getBigObject(KEY_ASSIGN_ORG_ID);
        if (StringUtils.isEmpty(orgCache)) {
            // 没有对应数据
            filters.add(new QFilter("id", QCP.in, Collections.emptyList()));
        } else {
            List<?> dataIds = SerializationUtils.fromJsonStringToList(orgCache, Long.class);
            filters.add(new QFilter("id", QCP.in, dataIds));
        }
        // The search-box filter is ANDed with the id filter through the same filter list.
        QFilter searchFilter = getSearchFilter();
        if (null != searchFilter) {
            filters.add(searchFilter);
        }

    }

    /**
     * 获取搜索框搜索筛选QFilter
     *
     * @return 搜索框搜索筛选QFilter
     */
    private QFilter getSearchFilter() {
        IPageCache pageCache = this.getPageCache();
        String searchFieldCache = pageCache.getBigObject(KEY_BD_SEARCH_FIELDS);
        String searchValueCache = pageCache.getBigObject(KEY_BD_SEARCH_VALUES);
        // Both cache entries must be present. A search that was cleared by search() therefore adds
        // no filter.
        if (!StringUtils.isEmpty(searchFieldCache) && !StringUtils.isEmpty(searchValueCache)) {
            QFilter searchFilter = null;
            List<?> fieldNames = SerializationUtils.fromJsonStringToList(searchFieldCache, String.class);
            List<?> values = SerializationUtils.fromJsonStringToList(searchValueCache, String.class);
            // Per-field filters are ORed. For fields [number, name] and terms [a, b], the result
            // is (number like %a% or number like %b%) or (name like %a% or name like %b%).
            for (Object fieldName : fieldNames) {
                if (null == searchFilter) {
                    searchFilter = getSearchFilter(values, fieldName.toString());
                } else {
                    searchFilter = searchFilter.or(getSearchFilter(values, fieldName.toString()));
                }
            }
            return searchFilter;
        }
        return null;
    }

    /**
     * 关键字搜索的内容构造filter
     *
     * @param values 搜索内容集合
     * @param field  关键字搜索的字段——不同的字段之间应是or关系
     * @return 当前搜索的字段构造的filter
     */
    private QFilter getSearchFilter(List<?> values, String field) {
        // With no terms there is no filter for this field.
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        // 一个字段上不同关键字搜索应是or关系
        QFilter result = null;
        for (Object value : values) {
            // Blank terms, such as those from doubled spaces, are skipped. If every term is blank,
            // the result is null.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // Contains-match: the term is wrapped in % on both sides.
            QFilter filter = new QFilter(field, QCP.like, "%" + value + "%");
            if (null == result) {
                result = filter;
            } else {
                result = result.or(filter);
            }
        }
        return result;
    }

    @Override
    public void search(SearchEnterEvent event) {
        BillList billList = this.getControl("billlistap");
        if (null == billList) {
            return;
        }
        List<String> fieldNames = event.getFieldNames();
        String text = event.getText();
        IPageCache pageCache = this.getView().getPageCache();
        // The previous search is cleared before anything else, so an empty or null entry falls
        // back to the unfiltered list.
        pageCache.removeBigObject(KEY_BD_SEARCH_FIELDS);
        pageCache.removeBigObject(KEY_BD_SEARCH_VALUES);
        if (CollectionUtils.isEmpty(fieldNames) || null == text) {
            billList.clearSelection();
            billList.refresh();
            return;
        }
        text = text.trim();
        if (StringUtils.isEmpty(text)) {
            billList.clearSelection();
            billList.refresh();
            return;
        }
        // 搜索内容按空格拆分
        List<String> values = Arrays.stream(text.split(" ")).collect(Collectors.toList());
        pageCache.putBigObject(KEY_BD_SEARCH_FIELDS, SerializationUtils.toJsonString(fieldNames));
        pageCache.putBigObject(KEY_BD_SEARCH_VALUES, SerializationUtils.toJsonString(values));
        billList.clearSelection();
        // Clearing the selection before the refresh stops rows that no longer match from staying
        // selected.
        billList.refresh();
    }

    /**
     * 基础资料变化，重新查询数据
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (PROP_BASE_DATA.equals(property.getName()) || PROP_BD_MATERIEL.equals(property.getName())) {
            // Only the first change in the set is read. A cleared value leaves dataId null.
            ChangeData change = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) change.getNewValue();
            Long dataId = null;
            if (null != newValue) {
                dataId = (Long) newValue.getPkValue();
            }
            if (null == dataId) {
                // The cancel button is usable only while a record with a primary key is selected.
                this.getView().setEnable(Boolean.FALSE, BTN_CANCEL_ASSIGN);
            } else {
                this.getView().setEnable(Boolean.TRUE, BTN_CANCEL_ASSIGN);
            }
            this.getView().updateView();
            Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
            // The useOrgId parameter is read directly here, so the page must have been opened with
            // it.
            Long useOrgId = Long.valueOf(orgParam.toString());
            String entity = (String) getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
            String key = isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
            // The id cache and the name map are rebuilt for the new record before the list
            // refresh, so setFilter and the provider read matching state.
            if (isNewModel(entity)) {
                // 查询可分配组织的id信息并放进缓存
                Set<Long> orgIds = initAssignOrgIdsOnNewModel(dataId, entity, useOrgId);
                // 初始化分配组织信息并放进缓存
                initBaseDataOrgInfo(entity, dataId, useOrgId, orgIds, key);
            } else {
                // 查询可分配组织的id信息并放进缓存
                intiBdAssignOrgAndAssignRel(entity, dataId, useOrgId, key);
            }
            setFormPageBaseDataInfo(dataId, entity, key);
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // This handler registers only the cancel button, but click events from other controls are
        // still ignored here.
        if (!BTN_CANCEL_ASSIGN.equals(control.getKey())) {
            return;
        }
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BD_ENTITY);
        String key = isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
        // The record currently in the live field is the one whose assignments are cancelled. Both
        // paths read its primary key.
        DynamicObject baseData = (DynamicObject) this.getModel().getValue(key);
        if (isNewModel(entity)) {
            executeCancelAssignOnNewModel(baseData, entity);
        } else {
            executeCancelAssignOnOldModel(baseData, entity);
        }

    }

    /**
     * 老数据模型取消分配时的操作
     *
     * @param baseData 基础资料单据对象
     * @param entity   基础资料编码
     */
    private void executeCancelAssignOnOldModel(DynamicObject baseData, String entity) {
        Long dataId = (Long) baseData.getPkValue();
        // The cancel service takes string keys. For record 101 (number "A01") with rows 10 and 20
        // selected, this gives {"101":"A01"}, {"101":[10,20]} and {"10":name10, "20":name20}.
        Map<String, String> dataId2NumberMap = new HashMap<>(16);
        dataId2NumberMap.put(String.valueOf(dataId), baseData.getString("number"));
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 使用组织id集合
        Map<String, Set<Long>> dataId2UseOrgIdMap = new HashMap<>(1);
        Map<String, String> useOrgId2NameMap = new HashMap<>(selectedRows.size());
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // The primary key of each list row is a use-org id, and the row's name is that org's
            // name.
            Object orgId = row.getPrimaryKeyValue();
            orgIds.add(Long.valueOf(orgId.toString()));
            useOrgId2NameMap.put(String.valueOf(orgId), row.getName());
        }
        // With no rows selected, the record is left out of the use-org map and the service
        // receives an empty map.
        if (!orgIds.isEmpty()) {
            dataId2UseOrgIdMap.put(dataId.toString(), orgIds);
        }
        BaseDataCancelAssignService service = new BaseDataCancelAssignService(this.getView(), dataId2UseOrgIdMap, useOrgId2NameMap, dataId2NumberMap);
        Object useOrgId = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
        // The list is rebuilt only when the service reports success.
        boolean success = service.cancelAssign(entity, Long.valueOf(useOrgId.toString()));
        if (success) {
            refresh(false, entity, dataId);
        }
    }

    /**
     * 新数据模型下点击取消分配按钮的操作
     *
     * @param baseData 基础资料单据对象
     * @param entity   当前基础资料编码
     */
    private void executeCancelAssignOnNewModel(DynamicObject baseData, String entity) {
        BaseDataCancelAssignValidator validator = new BaseDataCancelAssignValidator(this.getView());
        try {
            BillList billList = this.getControl("billlistap");
            // A failed check returns at once, with no tip notification and no refresh.
            if (!validator.validate(entity, billList, baseData)) {
                return;
            }
            // The validator supplies the cancel set, computed from the selected rows during
            // validate.
            Map<Long, Set<Long>> cancelData = validator.getCancelData();
            BaseDataAssignService service = new BaseDataAssignService(entity);
            service.cancelAssign(cancelData);
        } catch (Exception e) {
            LOGGER.error("取消分配是失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "AssignQueryListPlugin_1", SYSTEM_TYPE));
        }
        validator.showCancelTipNotification();
        refresh(true, entity, (Long) baseData.getPkValue());
    }

    /**
     * 刷新单据
     *
     * @param newModel 是否新数据模型
     * @param entity 基础资料编码
     * @param dataId 基础资料id
     */
    private void refresh(boolean newModel, String entity, Long dataId) {
        // 当前使用组织id
        Object orgParam = this.getView().getFormShowParameter().getCustomParam(PARAM_USE_ORG_ID);
        Long useOrgId = Long.valueOf(orgParam.toString());
        // On the new model only the org-id cache is rebuilt. The name map written for this record
        // earlier stays as it was.
        if (newModel) {
            // 查询可分配组织的id信息并放进缓存
            initAssignOrgIdsOnNewModel(dataId, entity, useOrgId);
        } else {
            // 查询可分配组织的id信息并放进缓存
            String key = isMaterialInfo(entity) ? PROP_BD_MATERIEL : PROP_BASE_DATA;
            intiBdAssignOrgAndAssignRel(entity, dataId, useOrgId, key);
        }
        // 刷新列表控件
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 查询基础资料单据在分配页面可被分配的对应可分配组织id，并放进缓存，以备之后过滤列表控件数据
     *
     * @param dataId       基础资料id
     * @param entity       基础资料编码
     * @param currentOrgId 分配页面当前使用组织id
     * @return 可分配组织id集合
     */
    private Set<Long> initAssignOrgIdsOnNewModel(Long dataId, String entity, Long currentOrgId) {
        try {
            // The record's ctrlstrategy is passed to the service with the record id and the
            // current org.
            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(dataId, entity);
            AssignQueryService service = new AssignQueryService();
            Map<Long, List<Long>> assignData = service.assignQueryByData(entity, Collections.singletonList(dataId), currentOrgId, baseData.getString("ctrlstrategy"));
            // Only the keys of the result are used. For example, {10:[...], 20:[...]} lists orgs
            // 10 and 20.
            Set<Long> orgIds = assignData.keySet();
            getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(orgIds));
            return orgIds;
        } catch (Exception ex) {
            LOGGER.error("查询分配情况异常", ex);
            // On any failure an empty set is cached, so setFilter does not keep listing the
            // previous record's orgs.
            getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(Collections.emptySet()));
        }
        return Collections.emptySet();
    }

    /**
     * 初始化与当前基础资料相关联的使用组织id和分配组织名称map，key是使用组织id，value是分配组织名称
     *
     * @param entity       基础资料编码
     * @param dataId       基础资料id
     * @param currentOrgId 当前使用组织id
     * @param basedataProp 具体基础资料的编码：有可能是物料模型key,也可能是普通基础资料模型key，注（物料模型key profile 内定义的 materiel）
     */
    private void intiBdAssignOrgAndAssignRel(String entity, Long dataId, Long currentOrgId, String basedataProp) {
        // The record in the field is used if present. Otherwise only ctrlstrategy is queried by
        // id.
        DynamicObject baseData = (DynamicObject) this.getModel().getValue(basedataProp);
        if (null == baseData) {
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("id", QCP.equals, dataId);
            baseData = QueryServiceHelper.queryOne(entity, "ctrlstrategy", filters);
        }
        // A missing record caches an empty id set and an empty map, which empties the list and the
        // assigner column.
        if (null == baseData) {
            getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(Collections.emptySet()));
            getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(Collections.emptyMap()));
            return;
        }
        String ctrlStrategy = baseData.getString("ctrlstrategy");
        //管控策略为“管控”
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Set<Long> cuOrgIds = new HashSet<>(16);
        // With control strategy "1" and an existing control view, only use orgs under the current
        // org in that view qualify.
        if (null != ctrlView && "1".equals(ctrlStrategy)) {
            AssignQueryService service = new AssignQueryService();
            cuOrgIds.addAll(service.getAllCuSubordinateOrgIds((Long) ctrlView.getPkValue(), currentOrgId));
        }
        Map<Long, Long> assignRelMap = new HashMap<>(16);
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        // Reads every use-registration row of the record from the entity's "<alias>usereg" table.
        String selectSql = String.format("select fuseorgid,fassignorgid,fisassign from %susereg where fdataid  = %s;", dt.getAlias(), dataId);
        Set<Long> orgIds = DB.query(DBRoute.of(dt.getDBRouteKey()), selectSql, rs -> {
            Set<Long> result = new HashSet<>(16);
            while (rs.next()) {
                Long useOrgId = rs.getLong("fuseorgid");
                String assign = rs.getString("fisassign");
                // Free strategy keeps rows flagged as assigned. Control strategy keeps subordinate
                // orgs and records each one's assigning org. Rows for any other strategy are
                // dropped.
                if ("2".equals(ctrlStrategy) && REG_IS_ASSIGN.equals(assign)) {
                    //管控策略为“自由”, 直接使用组织有分配关系
                    result.add(useOrgId);
                } else if ("1".equals(ctrlStrategy)) {
                    if (cuOrgIds.contains(useOrgId)) {
                        result.add(useOrgId);
                        assignRelMap.put(useOrgId, rs.getLong("fassignorgid"));
                    }
                }
            }
            return result;
        });
        // The ids are cached before the map is built, so setFilter has them even when the map step
        // adds nothing.
        getPageCache().putBigObject(KEY_ASSIGN_ORG_ID, SerializationUtils.toJsonString(orgIds));
        if (orgIds.isEmpty()) {
            getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(Collections.emptyMap()));
            return;
        }
        // 初始化使用组织与分配组织map
        if ("2".equals(ctrlStrategy)) {
            //自由分配，分配组织是当前组织
            initFreeDataAssignOrgInfo(currentOrgId, orgIds);
        } else if ("1".equals(ctrlStrategy)) {
            // 管控分配，分配组织是实际的分配组织
            initCuAssignDataAssignOrgInfo(entity, assignRelMap);
        }
    }

    /**
     * 管控分配状态下，获取分配组织
     *
     * @param entity       基础资料编码
     * @param assignRelMap 使用组织与分配组织id  key 使用组织id，value 分配组织id
     */
    private void initCuAssignDataAssignOrgInfo(String entity, Map<Long, Long> assignRelMap) {
        QFilter[] filters = new QFilter[1];
        // Looks up names by assigning-org id, which are the map's values and not its keys.
        filters[0] = new QFilter("id", QCP.in, assignRelMap.values());
        Map<Object, DynamicObject> dynamicObjMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSIGN_ORG, "name", filters);
        Map<Long, String> orgId2NameMap = new HashMap<>(dynamicObjMap.size());
        dynamicObjMap.forEach((orgId, org) -> orgId2NameMap.put((Long) orgId, org.getString("name")));
        List<Long> needQueryParentOrgIds = new ArrayList<>(assignRelMap.size());
        Map<Long, String> result = new HashMap<>(assignRelMap.size());
        for (Map.Entry<Long, Long> entry : assignRelMap.entrySet()) {
            // A use org whose assigner has no loaded name falls back to its direct parent in the
            // control view.
            String orgName = orgId2NameMap.get(entry.getValue());
            if (null != orgName) {
                result.put(entry.getKey(), orgName);
            } else {
                needQueryParentOrgIds.add(entry.getKey());
            }
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (!needQueryParentOrgIds.isEmpty() && null != ctrlView) {
            // For example, {10→5, 11→7} where only org 5 ("East") loads gives {10: "East"}, and
            // org 11 gets its view parent's name.
            result.putAll(getDirectSuperiorOrg((Long) ctrlView.getPkValue(), needQueryParentOrgIds));
        }
        this.getView().getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(result));
    }

    /**
     * 自由分配状态下，获取分配组织，分配组织固定是当前组织
     *
     * @param currentOrgId 使用组织id
     * @param orgIds       自由分配的所有的使用组织
     */
    private void initFreeDataAssignOrgInfo(Long currentOrgId, Set<Long> orgIds) {
        // An empty set writes nothing, leaving any map already in the cache in place.
        if (orgIds.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", QCP.equals, currentOrgId);
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSIGN_ORG, "name", filters);
        Map<Long, String> assignOrgMap = new HashMap<>(16);
        // If the current org does not load, an empty map is cached.
        if (null == org) {
            getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(assignOrgMap));
            return;
        }
        String orgName = org.getString("name");
        // Every listed use org gets the same assigner name. For example, orgs {10, 20} under
        // current org "HQ" give {10: "HQ", 20: "HQ"}.
        orgIds.forEach(orgId -> assignOrgMap.put(orgId, orgName));
        getPageCache().putBigObject(KEY_BD_ASSIGN_MAP, SerializationUtils.toJsonString(assignOrgMap));
    }

    private boolean isMaterialInfo(String entity) {
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            // Only base-data types whose masterid type is 2 count. Any other entity type gives
            // false.
            return 2 == basedataEntityType.getMasteridType();
        }
        return false;
    }

    private boolean isNewModel(String entity) {
        // Computed once, from the first entity passed. Later calls reuse the stored flag.
        if (null == newModel) {
            newModel = BaseDataCommonService.isNewModel(entity);
        }
        return newModel;
    }

    /**
     * List data provider that rebuilds each fetched row to carry the assigner-name field, read
     * from the page cache of the view it was created with.
     */
    class AssignQueryListDataProvider extends ListDataProvider {
        private IFormView view;

        AssignQueryListDataProvider(IFormView view) {
            this.view = view;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // An empty page is returned as is, with no template type built.
            DynamicObjectCollection collection = super.getData(start, limit);
            if (collection.isEmpty()) {
                return collection;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSIGN_ORG);
            DynamicObjectType dt = null;
            try {
                // A clone of the organization type serves as the row template, so its properties
                // can be replaced below. If cloning fails, the plain rows are returned.
                dt = (DynamicObjectType) dynamicObject.getDataEntityType().clone();
            } catch (CloneNotSupportedException e) {
                LOGGER.error("clone properties fail", e);
            }
            if (dt == null) {
                return collection;
            }
            return packQueryData(collection, dt);
        }

        /**
         * 构造分配组织字段中文名称进结果集
         *
         * @param collection 列表数据
         * @param dt         分配组织信息类型
         * @return 带分配组织名称的列表数据
         */
        private DynamicObjectCollection packQueryData(DynamicObjectCollection collection, DynamicObjectType dt) {
            IPageCache pageCache = view.getPageCache();
            String cacheValue = pageCache.getBigObject(KEY_BD_ASSIGN_MAP);
            Map<String, String> assignOrgMap = Collections.emptyMap();
            // A missing cache entry leaves the map empty, so every row's assigner value is null.
            if (!StringUtils.isEmpty(cacheValue)) {
                assignOrgMap = (Map<String, String>) SerializationUtils.fromJsonString(cacheValue, Map.class);
            }
            DynamicObjectCollection result = new DynamicObjectCollection();
            for (DynamicObject data : collection) {
                DynamicObject newData = new DynamicObject(dt);
                // The template field is set once so the name property used below exists on the new
                // row's type.
                newData.set(FIELD_ASSIGN_ORG_NAME, "");
                DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
                IDataStorage ds = data.getDataStorage();
                // One slot per source property plus a final slot for the assigner name. For 5
                // source properties the arrays hold 6 entries.
                int length = properties.size() + 1;
                DynamicProperty[] propertys = new DynamicProperty[length];
                Object[] values = new Object[length];
                for (int i = 0; i < properties.size(); i++) {
                    IDataEntityProperty property = properties.get(i);
                    propertys[i] = (DynamicProperty) property;
                    // Raw stored values are copied, in the same order as the properties.
                    values[i] = ds.getLocalValue(property);
                }
                DynamicProperty dynamicProperty = newData.getDynamicObjectType().getProperty(FIELD_ASSIGN_ORG_NAME);
                DynamicSimpleProperty assignOrgProp = new DynamicSimpleProperty();
                assignOrgProp.setName(FIELD_ASSIGN_ORG_NAME);
                // The added property takes the ordinal of the template's own assignorgname field.
                assignOrgProp.setOrdinal(dynamicProperty.getOrdinal());
                propertys[length - 1] = assignOrgProp;
                // JSON map keys are strings, so the row's id is read as a string. Row "10" with
                // map {"10":"HQ"} shows "HQ", and an id missing from the map shows null.
                String orgId = data.getString("id");
                values[length - 1] = assignOrgMap.get(orgId);
                DataEntityPropertyCollection newProperties = newData.getDynamicObjectType().getProperties();
                // The template's property list is replaced with the row's properties plus the name
                // property, so each value goes in at the index it was copied to.
                newProperties.clear();
                newProperties.addAll(Arrays.asList(propertys));
                for (int i = 0; i < newProperties.size(); i++) {
                    IDataEntityProperty property = newProperties.get(i);
                    newData.set(property, values[i]);
                }
                result.add(newData);
            }
            return result;
        }

        /**
         * 查询总数时追加搜索框的过滤条件
         *
         * @return 查询总数
         */
        @Override
        public int getRealCount() {
            QueryBuilder queryBuilder = getQueryBuilder();
            // The search filter is appended to the builder's filters before counting. With no
            // search, the builder's filters are counted as they are.
            QFilter searchFilter = AssignQueryListPlugin.this.getSearchFilter();
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            if (null != searchFilter) {
                filters.add(searchFilter);
                queryBuilder.setFilters(filters.toArray(new QFilter[0]));
            }
            return CountQuery.getCount(queryBuilder);
        }
    }
}
