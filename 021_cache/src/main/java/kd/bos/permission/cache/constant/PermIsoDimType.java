package kd.bos.permission.cache.constant;

/**
 * 维度隔离的维度类型，沿用 {@code kd.bos.permission.model.PermIsoDimType} 的定义。
 */
public interface PermIsoDimType extends kd.bos.permission.model.PermIsoDimType {
}
