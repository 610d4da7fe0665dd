package kd.bos.permission.log.service;

/**
 * 日志差异新数据规则属性表
 */
public class PermLogDiffNewDrPropService {

}
