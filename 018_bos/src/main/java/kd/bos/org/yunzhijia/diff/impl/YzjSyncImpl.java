/*
 * Base synchronisation run built around the context parameters. execute creates the difference
 * report first, and calls sync only if the report succeeded and the configuration enables auto
 * sync.
 */
package kd.bos.org.yunzhijia.diff.impl;

import kd.bos.org.yunzhijia.diff.IYzjSync;
import kd.bos.org.yunzhijia.model.SyncContextParam;

public class YzjSyncImpl implements IYzjSync {

    /**
     * Protected so subclasses can read the configuration; execute needs both this value and its
     * YzjConfig to be non-null.
     */
    protected SyncContextParam contextParam;

    public YzjSyncImpl(final SyncContextParam contextParam) {
        this.contextParam = contextParam;
    }

    @Override
    public boolean execute() {

        // 生成差异报告
        boolean result = createReport();
        // A failed report ends the run with false before any sync; with auto sync off, the
        // report's result is returned.
        if (!result) {
            return result;
        }
        // 是否自动同步
        if (contextParam.getYzjConfig().isAutoSync()) {
            result = sync();
        }
        return result;
    }

    @Override
    public boolean createReport() {
        return false;
    }

    @Override
    public boolean sync() {
        return false;
    }
}
