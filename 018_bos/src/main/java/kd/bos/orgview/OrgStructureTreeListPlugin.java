/*
 * Tree list plugin whose list rows are keyed by the org property. It resolves a row's primary key
 * to an org id string through getOrgIdsOfSelectedRows, taking the first id found, or keeps the
 * initial value when none is returned.
 */
package kd.bos.orgview;

import java.util.Collections;
import java.util.List;

import kd.bos.org.utils.Utils;

public class OrgStructureTreeListPlugin extends OrgViewTreeListPlugin {


    @Override
    public String getListPKPropertyName() {
        return "org";
    }

    @Override
    public String getCurrentListSelectedOrg(String rowPkId) {

        String orgId = "";
        final List<Long> orgIds = getOrgIdsOfSelectedRows(Collections.singletonList(Long.valueOf(rowPkId)));
        if (Utils.isListNotEmpty(orgIds)) {
            orgId = String.valueOf(orgIds.get(0));
        }
        return orgId;
    }

}
