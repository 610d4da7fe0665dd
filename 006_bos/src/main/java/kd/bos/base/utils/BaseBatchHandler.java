/*
 * Splits a list into consecutive slices of a batch size and hands each slice to a callback, in
 * order. The two-argument form uses a batch size of 1000. A null or empty list, or a null handler,
 * does nothing.
 */
package kd.bos.base.utils;

import java.util.List;

/**
 * 分批处理：把集合按批量大小切分，逐批交给处理器
 */
public class BaseBatchHandler {
    /**
     * 默认每批数量
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    /**
     * 一批数据的处理器
     */
    @FunctionalInterface
    public interface IBatchHandler<T> {
        void handle(List<T> batchList);
    }

    public static <T> void handle(List<T> dataList, IBatchHandler<T> handler) {
        handle(dataList, DEFAULT_BATCH_SIZE, handler);
    }

    /**
     * 空集合不处理；批量大小小于1时按默认数量分批
     */
    public static <T> void handle(List<T> dataList, int batchSize, IBatchHandler<T> handler) {
        if (dataList == null || dataList.isEmpty() || handler == null) {
            return;
        }
        // A zero or negative batch size would never advance the loop, so it falls back to 1000.
        int size = batchSize < 1 ? DEFAULT_BATCH_SIZE : batchSize;
        for (int from = 0; from < dataList.size(); from += size) {
            // Each slice is a subList view. For example, 2500 items give the ranges 0–1000,
            // 1000–2000 and 2000–2500. Changing the source list's size while handling a slice
            // invalidates the view.
            handler.handle(dataList.subList(from, Math.min(from + size, dataList.size())));
        }
    }
}
