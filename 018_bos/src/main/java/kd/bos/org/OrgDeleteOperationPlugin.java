/*
 * Keeps parent leaf flags correct when orgs are deleted. Before the delete transaction it records
 * the deleted orgs' parents by view, and after the transaction it recomputes those parents' leaf
 * flags.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.org.manager.OrgLeafUtils;

public class OrgDeleteOperationPlugin extends OrgOperationServicePlugIn {
    /** The deleted orgs' parents by view, found before the delete; their leaf flags are recomputed after it. */
    private Map<String, List<Long>> parentViewMap;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // These entity ids are joined by commas into a single option value for ignorerefentityids.
        String pages = "bos_org_history,bos_yzj_org,bos_yzj_orgstructure,bos_yzj_syncreport,bos_yzj_synctask,bos_yzj_user";
        getOption().setVariableValue("ignorerefentityids", pages);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : e.getDataEntities()) {
            orgIds.add(org.getLong("id"));
        }
        // Runs at transaction start, so the parents are read while the deleted orgs' rows still
        // exist; endOperationTransaction relies on this field having been set.
        parentViewMap = OrgLeafUtils.getParentViewMapByOrgId(orgIds);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        OrgLeafUtils.updateParentOrgLeaf(parentViewMap);
    }
}
