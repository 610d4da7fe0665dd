/*
 * Limits the orgduty picker on a relation form to duties not yet related to the chosen
 * organisation. After binding, and on each org change, genOrgDutyFilter reads the org's related
 * duty ids from bos_org_dutyrelation. Once read, they come from the page cache keyed by org id,
 * and the method sets a not_in id filter on the orgduty control.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgDutyRelationPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        genOrgDutyFilter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("org".equals(e.getProperty().getName())) {
            // the filter of the org chosen before goes; the new org sets its own, if any
            BasedataEdit duty = (BasedataEdit) this.getControl("orgduty");
            if (duty != null) {
                duty.setQFilter(null);
            }
            genOrgDutyFilter();
        }
    }

    /**
     * Returns with no filter when no org is set or the org has no relations. In the second case
     * nothing is cached, so the query runs again next time.
     */
    private void genOrgDutyFilter() {
        List<Long> dutyIds = new ArrayList<>();

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (StringUtils.isBlank(org)){
            return;
        }
        String orgId = org.getPkValue().toString();
        String dutyCache = this.getPageCache().get(orgId);
        if (StringUtils.isBlank(dutyCache)) {
            String selectFields = "id,orgduty";
            QFilter orgFilter = new QFilter("org", QCP.equals ,orgId);
            QFilter[] filters = {orgFilter};
            DynamicObjectCollection dutyCol = QueryServiceHelper.query("bos_org_dutyrelation", selectFields, filters);
            if(Utils.isListEmpty(dutyCol)) {
                return ;
            }
            for(DynamicObject duty : dutyCol) {
                dutyIds.add(duty.getLong("orgduty"));
             }
            // Ids are stored as a JSON list keyed by the org's primary key, so switching back to
            // an org already seen reuses them instead of querying again.
            this.getPageCache().put(orgId, SerializationUtils.toJsonString(dutyIds));
        } else{
            dutyIds = (List<Long>)SerializationUtils.fromJsonString(dutyCache,List.class);
        }
        // Example: an org related to duties 5 and 9 gets the filter id not_in [5, 9], so those two
        // duties are not offered.
        if (Utils.isListNotEmpty(dutyIds)) {
            BasedataEdit duty = (BasedataEdit) this.getControl("orgduty");
            if (duty != null) {
                  QFilter qFilter = new QFilter("id", QCP.not_in, dutyIds);
                  duty.setQFilter(qFilter);
                }
            }
    }

}
