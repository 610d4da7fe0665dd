// Stand-in for the platform: the operation-log service contract; the registration names its implementation.
package kd.bos.bd.log.api;

import kd.bos.bd.log.api.model.BDLogInfo;

public interface IBDLogService {
    void addLog(BDLogInfo bdLogInfo);
}
