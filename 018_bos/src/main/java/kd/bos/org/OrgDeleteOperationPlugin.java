package kd.bos.org;

import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class OrgDeleteOperationPlugin extends OrgOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Comma-separated entity ids with no spaces, passed as the ignorerefentityids option.
        String pages = "bos_org_history,bos_yzj_org,bos_yzj_orgstructure,bos_yzj_syncreport,bos_yzj_synctask,bos_yzj_user";
        getOption().setVariableValue("ignorerefentityids", pages);
    }
}
