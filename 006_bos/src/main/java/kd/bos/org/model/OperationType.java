/*
 * Names the kinds of org sync operation. The constants are lower-case, so valueOf needs that exact
 * spelling.
 */
package kd.bos.org.model;

/**
 * 组织同步的操作类型
 */
public enum OperationType {
    add, update, addDuty, deleteDuty, enableDuty, disableDuty
}
