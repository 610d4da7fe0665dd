/*
 * Keeps the account purpose tree list filtered by a use org and an enable state held in the page
 * cache. filterContainerInit fills the cache from the filter defaults only when it is still empty,
 * then refreshes the tree. filterContainerSearchClick overwrites the cache when a common filter
 * search sets an org with no fast filter. refreshNode applies the cached filters to the tree, or,
 * when the cache is empty, rebuilds the tree filter from the list's show parameter.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 科目用途-列表界面插件
 */
public class AcctPurposeListPlugin extends AbstractTreeListPlugin {


    /**
     * Filter property whose conditions are replaced by their nested conditions when the tree
     * filter is rebuilt.
     */
    public static final String ISLEAF = "isleaf";
    public static final String ENABLE = "enable";
    public static final String ENTITY_NAME = "bd_acctpurpose";

    /**
     * Page-cache key holding the use org id as text; once set it is only overwritten by a non-null
     * org.
     */
    public static final String ORG_CACHE = "_org_cache_";
    /**
     * Page-cache key holding the enable value used in the tree filter.
     */
    public static final String ENABLE_CACHE = "_enable_cache_";

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        List<FilterColumn> list = e.getFilterContainerInitEvent().getCommonFilterColumns(); // 常规过滤条件
        Long orgId = null;
        String enable = null;
        // Reads the default values of the common filter columns, taking the first default of
        // "useorg.id" and of the enable field.
        if (!CollectionUtils.isEmpty(list)) {
            for (FilterColumn col : list) {
                String fieldName = col.getFieldName();
                if (CollectionUtils.isEmpty(col.getDefaultValues())) {
                    // 有些没有默认值跳过,如果获取默认值会报异常
                    continue;
                }
                Object defVal = col.getDefaultValues().get(0);
                if ("useorg.id".equals(fieldName)) {
                    // The org default is parsed as a long and throws if it is not numeric.
                    orgId = Long.parseLong(defVal.toString());
                } else if (ENABLE.equals(fieldName)) {
                    enable = (String) defVal;
                }
            }
        }

        // 初始化时获取过滤条件，并存入缓存
        List<QFilter> cachedFilter = getCachedOrgAndEnableFilter();
        // Only the first initialization fills the cache; later calls keep what a search already
        // cached.
        if (CollectionUtils.isEmpty(cachedFilter)) {
            cacheOrgAndEnableFilter(orgId, enable);


            // 初始化进来，强制刷新树
            cachedFilter = getCachedOrgAndEnableFilter();
            // 过滤条件
            ITreeModel treeModel = getTreeModel();
            if (treeModel != null) {
                List<QFilter> filter = treeModel.getTreeFilter();
                // The tree filter list is cleared and refilled in place, so the tree model sees
                // only the org and enable conditions.
                filter.clear();
                filter.addAll(cachedFilter);
            }
            // 刷新
            getTreeListView().refreshTreeView();
        }



    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "sync": // 同步系统数据
                // The "syndata" operation runs on a single new, empty bd_acctpurpose object, and
                // the list data is reloaded afterwards.
                DynamicObject bdAcctProp = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                OperationServiceHelper.executeOperate("syndata", ENTITY_NAME,
                        new DynamicObject[]{bdAcctProp}, OperateOption.create());
                // 刷新列表
                ((BillList) this.getControl("billlistap")).refreshData();
                break;
            case "tblrefresh":
                getTreeListView().refreshTreeView();
                break;
            default:
                break;
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Focuses the root before the new filters apply, so the list no longer stays narrowed to a
        // previously selected node.
        getTreeListView().focusRootNode();
        Map<String, List<Object>> currentCommonFilters = args.getSearchClickEvent().getCurrentCommonFilter();
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");

        Long orgId = (Long) args.getSearchClickEvent().getFilterValue("useorg.id");
        String enable = (String) args.getSearchClickEvent().getFilterValue(ENABLE);


        if (currentCommonFilters != null && !currentCommonFilters.isEmpty()) {
            // 使用快捷查询进行过滤，不要缓存过滤条件，快捷查询和常规查询只能选一个
            if (orgId != null && (fastlist == null || fastlist.isEmpty())) {
                cacheOrgAndEnableFilter(orgId, enable);
                // 查询时强制刷新树,强制刷新列表数据
                getTreeListView().refreshTreeView();

            }

        }
    }


    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> cachedOrgAndEnableFilter = getCachedOrgAndEnableFilter();
        // 有条件进行过滤
        if (!CollectionUtils.isEmpty(cachedOrgAndEnableFilter)) {
            List<QFilter> list = getTreeModel().getTreeFilter();
            list.clear();
            list.addAll(cachedOrgAndEnableFilter);
        } else {
            rebulid();
        }

    }

    /**
     * 重新构建树形过滤条件，isleaf条件按其嵌套条件的与/或关系合并
     */
    private void rebulid() {
        // 过滤条件
        List<QFilter> list = getTreeModel().getTreeFilter();
        list.clear();
        // Starts from the filters the list was opened with; every non-isleaf filter is copied
        // unchanged.
        List<QFilter> qs = ((ListShowParameter) this.getView().getFormShowParameter()).
                getListFilterParameter().getQFilters();

        qs.forEach(q -> {
            if (!q.getProperty().equals(ISLEAF)) {
                list.add(q);
            } else {
                // An isleaf filter without nested conditions is dropped. With nested conditions,
                // only those are kept.
                if (!CollectionUtils.isEmpty(q.getNests(false))) {
                    List<QFilter.QFilterNest> nests = q.getNests(true);
                    QFilter nestFilter = null;
                    for (int i = 0; i < nests.size(); i++) {
                        QFilter.QFilterNest nest = nests.get(i);
                        if (null == nestFilter || null == nest) {
                            // The first nest's filter becomes the base; and() or or() is then
                            // called on it for each later nest, chosen by that nest's isAnd flag.
                            nestFilter = nest.getFilter();
                            continue;
                        }
                        if (nest.isAnd()) {
                            // and
                            nestFilter.and(nest.getFilter());
                        } else {
                            // or
                            nestFilter.or(nest.getFilter());
                        }
                    }
                    list.add(nestFilter);
                }
            }
        });

    }


    private void cacheOrgAndEnableFilter(Long orgId, String enable) {
        if (orgId != null) {
            this.getPageCache().put(ORG_CACHE, orgId.toString());
        }
        // Enable is always written, even when null, so a search without an enable value replaces
        // the old one.
        this.getPageCache().put(ENABLE_CACHE, enable);
    }


    private List<QFilter> getCachedOrgAndEnableFilter() {
        List<QFilter> filterList = new ArrayList<>();
        String orgId = this.getPageCache().get(ORG_CACHE);
        String enable = this.getPageCache().get(ENABLE_CACHE);

        if (orgId != null) {
            // The org is turned into the platform's base-data filter for bd_acctpurpose under that
            // org.
            filterList.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, Long.valueOf(Long.parseLong(orgId))));
        }
        // The enable condition is skipped both for a missing value and for the text "null".
        if (enable != null && !"null".equals(enable)) {
            filterList.add(new QFilter(ENABLE, "=", enable));
        }
        return filterList;

    }

}
