/*
 * Groups one operation's base info with its director, exusr, exusrgrp and exrole lists, on top of
 * what LogAffectUser holds; it only stores and returns them.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogOprEvent extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = 6636620963760516662L;

    public LogOprEvent() {
    }

    /**
     * Field initializers run before this body, so the arguments replace the default empty values.
     * A null argument leaves that field null.
     */
    public LogOprEvent(LogOprInfo baseInfo, List<LogOprDirector> directorList, List<LogOprExUsr> exusrList, List<LogOprExUsrGrp> exusrgrpList, List<LogOprExRole> exroleList) {
        this.baseInfo = baseInfo;
        this.directorList = directorList;
        this.exusrList = exusrList;
        this.exusrgrpList = exusrgrpList;
        this.exroleList = exroleList;
    }

    /**
     * These start non-null, so an event built with the no-argument constructor can be read or
     * added to at once.
     */
    private LogOprInfo baseInfo = new LogOprInfo();
    private List<LogOprDirector> directorList = new ArrayList<>(8);
    private List<LogOprExUsr> exusrList = new ArrayList<>(8);
    private List<LogOprExUsrGrp> exusrgrpList = new ArrayList<>(8);
    private List<LogOprExRole> exroleList = new ArrayList<>(8);


    public LogOprInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogOprInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<LogOprDirector> getDirectorList() {
        return directorList;
    }

    public void setDirectorList(List<LogOprDirector> directorList) {
        this.directorList = directorList;
    }

    public List<LogOprExUsr> getExusrList() {
        return exusrList;
    }

    public void setExusrList(List<LogOprExUsr> exusrList) {
        this.exusrList = exusrList;
    }

    public List<LogOprExUsrGrp> getExusrgrpList() {
        return exusrgrpList;
    }

    public void setExusrgrpList(List<LogOprExUsrGrp> exusrgrpList) {
        this.exusrgrpList = exusrgrpList;
    }

    public List<LogOprExRole> getExroleList() {
        return exroleList;
    }

    public void setExroleList(List<LogOprExRole> exroleList) {
        this.exroleList = exroleList;
    }
}
