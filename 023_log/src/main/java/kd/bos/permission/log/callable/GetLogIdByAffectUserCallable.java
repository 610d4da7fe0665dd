/*
 * Runs one log-id lookup by affected user as a Callable, so it can be submitted to an executor;
 * call passes the stored keyword to LogQueryHelper.getLogIdSetByAffectUser.
 */
package kd.bos.permission.log.callable;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.helper.LogQueryHelper;

public class GetLogIdByAffectUserCallable implements Callable {

    private static Log log = LogFactory.getLog(GetLogIdByAffectUserCallable.class);
    private String kw;

    public GetLogIdByAffectUserCallable(String kw) {
        this.kw = kw;
    }

    @Override
    public Set<Long> call() throws Exception {
        Set<Long> object;
        try {
            object = LogQueryHelper.getLogIdSetByAffectUser(kw);
        } catch (Exception ex) {
            log.error("GetLogIdByAffectUserCallable.call-->call error, kw:{}", kw, ex);
            // A failed lookup is logged with its keyword and yields an empty set instead of an
            // exception.
            object = new HashSet<>(1);
        }
        return object;
    }
}
