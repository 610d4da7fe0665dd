/*
 * After data is bound on a form that is not in ADDNEW status, reads "useOrg" from the parent
 * view's page cache, the same key BaseDataNewPlugin writes. It compares that value with the
 * record's create org. When the two differ, it passes the create org and form status to
 * BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy to set what is visible.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.util.BdCtrlStrtgyUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BdCtrlStrtgyShowLogicPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterCreateNewData(e);
        if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            // A record with no create org, or a parent cache with no "useOrg", leaves the form
            // untouched and the changed flag as it was.
            if (createOrg == null) {
                return;
            }
            String useOrg = pageCache.get("useOrg");
            if (useOrg == null || useOrg.length() == 0) {
                return;
            }
            long useOrgId = Long.parseLong(useOrg);
            if (useOrgId != createOrg.getLong("id")) {
                String billFormId = this.getModel().getDataEntityType().getName();
                BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy(billFormId, createOrg.getLong("id"), this.getView(), this.getView().getFormShowParameter().getStatus());
            }
            // The changed flag is cleared whether or not the orgs differed, so binding does not
            // show the record as modified.
            this.getModel().setDataChanged(false);
        }
    }
}
