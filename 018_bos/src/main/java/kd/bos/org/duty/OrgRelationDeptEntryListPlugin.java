/*
 * List plugin whose setFilter appends an equality condition on typerelation to the filters the
 * base class sets up.
 */
package kd.bos.org.duty;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class OrgRelationDeptEntryListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // restrict the list to one fixed relation type
        e.getQFilters().add(new QFilter("typerelation", QCP.equals, 585511977942548480L));
    }
}
