// Stand-in for the platform: the contract of an org business checker (registered in bos_org_checkerregister).
package kd.bos.org.api;

import java.util.List;

/** A business checker of an org operation: a blank answer lets it pass, any other text is the error. */
public interface IOrgBizChecker {

    /** The check of one org against the view the registration names. */
    default String checkBizClear(long orgId) {
        return "";
    }

    /** The check of one org against every given view (a registration bound to no view). */
    default String batchCheckBizClear(long orgId, List<String> viewNumberList) {
        return checkBizClear(orgId);
    }
}
