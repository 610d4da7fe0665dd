/*
 * Entry point for organization sync. createReport and sync each build a fresh OrgSyncReport or
 * OrgSyncOperation from the inherited contextParam and return its result.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import kd.bos.org.yunzhijia.diff.impl.YzjSyncImpl;
import kd.bos.org.yunzhijia.model.SyncContextParam;

public class OrgSyncImpl extends YzjSyncImpl {

    public OrgSyncImpl(SyncContextParam contextParam) {
        super(contextParam);
    }

    @Override
    public boolean createReport() {
        OrgSyncReport report = new OrgSyncReport(contextParam);
        return report.create();
    }

    @Override
    public boolean sync() {
        OrgSyncOperation operation = new OrgSyncOperation(contextParam);
        return operation.sync();
    }

}
