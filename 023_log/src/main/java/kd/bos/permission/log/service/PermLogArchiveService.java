package kd.bos.permission.log.service;

/**
 * 权限日志，归档
 */
public class PermLogArchiveService {

}
