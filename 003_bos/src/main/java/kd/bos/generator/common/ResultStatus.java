/*
 * Marks an operation's outcome as either success or failure.
 */
package kd.bos.generator.common;

public enum ResultStatus {

    SUCCESS,

    FAIL

}
