// Stand-in for the platform: the base-data service object of the form layer; it reaches the registered base-data service.
package kd.bos.servicehelper.basedata;

import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

public class BaseDataService {
    /** Drops the cached filter of the data the org may use. */
    public void clearBaseDataFilterCache(String entityType, Long orgID) {
        kd.bos.host.Services.invoke(ServiceFactory.getService(IBaseDataService.class), "clearBaseDataFilterCache", new Object[] {entityType, orgID});
    }
}
