/*
 * Runs one log-id lookup by permission-change form as a Callable: call passes the stored keyword
 * and table name to LogQueryHelper.getLogIdSetByForm and returns the resulting set of ids.
 */
package kd.bos.permission.log.callable;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.helper.LogQueryHelper;

public class GetLogIdByPermChangeFormCallable implements Callable {

    private static Log log = LogFactory.getLog(GetLogIdByPermChangeFormCallable.class);
    private String kw;
    private String tableName;

    public GetLogIdByPermChangeFormCallable(String kw, String tableName) {
        this.kw = kw;
        this.tableName = tableName;
    }

    @Override
    public Set<Long> call() throws Exception {
        Set<Long> object;
        try {
            object = LogQueryHelper.getLogIdSetByForm(kw, tableName);
        } catch (Exception ex) {
            log.error("GetLogIdByPermChangeFormCallable.call-->call error, kw:{}, tableName:{}", kw, tableName, ex);
            // On any exception the keyword and table name are logged and an empty set is returned
            // instead of rethrowing, so Future.get on this task does not throw for a lookup
            // failure.
            object = new HashSet<>(1);
        }
        return object;
    }
}
