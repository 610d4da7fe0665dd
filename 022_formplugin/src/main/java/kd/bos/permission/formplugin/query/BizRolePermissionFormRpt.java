/*
 * Report form for business-role permissions. It wires three cascading picker fields: the cloud
 * picker is restricted, the app choices depend on the chosen clouds, and the object-type choices
 * depend on the chosen apps. It blocks a query when no business role is selected. It also opens
 * sorting and filtering on the result columns other than the role, org, entity-type and
 * permission-item ones.
 */
package kd.bos.permission.formplugin.query;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class BizRolePermissionFormRpt extends AbstractReportFormPlugin {

    public static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> paramList) {
        super.setSortAndFilter(paramList);
        for(SortAndFilterEvent event:paramList) {
            // Sort and filter are switched on only for columns outside this list of six; the six
            // listed keep whatever the base class set.
            if(!event.getColumnName().equals("bizroleid")&&!event.getColumnName().equals("bizrolename")&&
                    !event.getColumnName().equals("orgid")&&!event.getColumnName().equals("orgname")&&
                    !event.getColumnName().equals("entitytype")&&!event.getColumnName().equals("permitemid")) {
                event.setSort(true);
                event.setFilter(true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7();
    }

    /**
     * Each dependent picker reads the field named by the last argument from the model, so apps
     * follow cloudfilter and objecttypes follow apps.
     */
    private void initF7(){
        BasedataEdit cloudF7 = this.getControl("cloudfilter");
        PermQueryReportUtil.setCloudFilterForStdBlackList(cloudF7);

        BasedataEdit appF7 = this.getControl("apps");
        PermQueryReportUtil.setAppFilter(appF7,this.getModel(),"cloudfilter");

        BasedataEdit objectTypeCtrl = this.getControl("objecttypes");
        PermQueryReportUtil.setBizObjectFilter(objectTypeCtrl,this.getModel(),"apps");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObjectCollection bizrole = filter.getDynamicObjectCollection("selectbizrole");
        // Only a missing role selection stops the query; an empty collection that is not null
        // passes this check.
        if(bizrole == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("查询条件“业务角色”不能为空。", "BizRolePermissionFormRpt_0", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
    }
}
