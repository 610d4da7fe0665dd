/*
 * When the organisation list opens as a lookup with "show frozen" off, adds a filter that hides
 * every org marked frozen in the structure rows of the view OrgViewUtils builds for "01"; ordinary
 * list views, and lookups with frozen orgs shown, get no extra filter.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织基础资料列表插件：选择组织（F7）时，不显示在行政组织视图中已封存的组织，除非勾选了显示封存。
 */
public class OrgListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (!((ListShowParameter) getView().getFormShowParameter()).isLookUp() || OrgBillListCommon.isIncludeFreeze(getModel())) {
            return;
        }
        QFilter[] filters = {OrgViewUtils.getOrgViewFilter("01"), new QFilter("isfreeze", "=", Boolean.TRUE)};
        List<Long> frozenIds = new ArrayList<>();
        for (DynamicObject structure : QueryServiceHelper.query("bos_org_structure", "org", filters)) {
            frozenIds.add(structure.getLong("org"));
        }
        // With no frozen org found, no filter is added and the list query stays as it was.
        if (!frozenIds.isEmpty()) {
            e.getQFilters().add(new QFilter("id", "not in", frozenIds));
        }
    }
}
