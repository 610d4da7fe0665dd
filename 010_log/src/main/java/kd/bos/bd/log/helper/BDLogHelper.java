/*
 * Entry point that writes one log record through the IBDLogService implementation resolved by
 * BDLogServiceFactory.
 */
package kd.bos.bd.log.helper;

import kd.bos.bd.log.api.IBDLogService;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.factory.BDLogServiceFactory;

public class BDLogHelper {

    public static void addBDLog(BDLogInfo bdLogInfo){

        IBDLogService bdLogService = getBDLogService();
        bdLogService.addLog(bdLogInfo);
    }

    private static IBDLogService getBDLogService(){

        // The service is looked up on every call, so a putService override takes effect on the
        // next log write.
        return BDLogServiceFactory.getService(IBDLogService.class);
    }
}
