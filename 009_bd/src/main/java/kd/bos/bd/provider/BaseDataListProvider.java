/*
 * Narrows a list's query to the rows the current business org may use. getData and getRealCount
 * both swap in a copy of the list filters with one extra org filter, call the base provider, and
 * then restore the original filters in finally, so the extra filter never piles up across calls
 * and page data and total count see the same condition. orgId can be changed, which changes the
 * rows that later calls return.
 */
package kd.bos.bd.provider;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * 新控制模型的基础资料列表数据提供器：列表只取业务组织可使用的数据（按组织位图过滤）
 */
public class BaseDataListProvider extends ListDataProvider {

    private final String entity;

    private Long orgId;

    private final IFormView view;

    public BaseDataListProvider(String entity, Long orgId, IFormView view) {
        this.entity = entity;
        this.orgId = orgId;
        this.view = view;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The caller's filters are kept so they can be put back even if the query throws.
        List<QFilter> filters = getQFilters();
        setQFilters(withUseFilter(filters));
        try {
            return super.getData(start, limit);
        } finally {
            setQFilters(filters);
        }
    }

    @Override
    public int getRealCount() {
        List<QFilter> filters = getQFilters();
        setQFilters(withUseFilter(filters));
        try {
            return super.getRealCount();
        } finally {
            setQFilters(filters);
        }
    }

    /**
     * 加上业务组织可使用数据的过滤条件；没有业务组织时不取数据
     */
    private List<QFilter> withUseFilter(List<QFilter> filters) {
        // Copies the list so the caller's filter list itself is never modified.
        List<QFilter> result = new ArrayList<>(filters);
        if (orgId == null) {
            // The id = 0 condition takes the place of the org filter and is how the no-data rule
            // for a missing org is applied.
            result.add(new QFilter("id", "=", 0L));
        } else {
            // The org filter is fetched from BaseDataCommonService on every call; this class keeps
            // no copy of it.
            result.add(new BaseDataCommonService().getBaseDataFilter(entity, orgId));
        }
        return result;
    }
}
