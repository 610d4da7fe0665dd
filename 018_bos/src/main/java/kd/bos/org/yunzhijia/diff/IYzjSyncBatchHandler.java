/*
 * Generic callback that receives data one list-sized batch at a time.
 */
package kd.bos.org.yunzhijia.diff;

import java.util.List;

public interface IYzjSyncBatchHandler<T> {
    /**
     * 每批处理的数据
     */
    void Handle(List<T> data);
}
