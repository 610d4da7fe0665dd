/*
 * A no-argument action with no result, which a caller can pass as a lambda to run inside some
 * wrapping step.
 */
package kd.bos.base.utils;

/**
 * 回调：在加载提示等包裹中执行的一段处理
 */
@FunctionalInterface
public interface IBaseCallback {
    void handle();
}
