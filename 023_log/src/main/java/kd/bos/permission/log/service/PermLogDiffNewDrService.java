/*
 * Declares a public class that has no members.
 */
package kd.bos.permission.log.service;

public class PermLogDiffNewDrService {

}
