/*
 * Adds a LogDrInfo holding descriptive fields to the affected-user data inherited from
 * LogAffectUser.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

public class LogDrEvent extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = -6014231116082051422L;

    public LogDrEvent() {

    }

    public LogDrEvent(LogDrInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * The no-arg constructor keeps this empty instance. Field initializers run before the one-arg
     * constructor body, so a passed value, even null, replaces it.
     */
    private LogDrInfo baseInfo = new LogDrInfo();

    public LogDrInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogDrInfo baseInfo) {
        this.baseInfo = baseInfo;
    }
}
