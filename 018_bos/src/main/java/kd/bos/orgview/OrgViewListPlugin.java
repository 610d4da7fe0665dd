/*
 * Before data binds, stores in the isshowdisabled custom parameter whether frozen orgs are
 * included, as OrgBillListCommon.isIncludeFreeze reports from the model. When filters are set, it
 * replaces the list's order with the org structure sort fields from OrgUtils.
 */
package kd.bos.orgview;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.org.utils.OrgUtils;

public class OrgViewListPlugin extends AbstractListPlugin {

    /**
     * 在新数据到达客户端之后和头一个字段数据初始化之前
     *
     * @param event
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 判断所有的组织中，排序时是否包含封存组织
        getView().getFormShowParameter().setCustomParam("isshowdisabled", OrgBillListCommon.isIncludeFreeze(this.getModel()));
    }

    /**
     * 组织视图补齐独有的排序
     *
     * @param event
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        String orgStructureSortFields = OrgUtils.getOrgStructureSortFields(false);
        // A blank result keeps whatever order the parent's setFilter produced.
        if (StringUtils.isNotBlank(orgStructureSortFields)) {
            event.setOrderBy(orgStructureSortFields);
        }
    }

}
