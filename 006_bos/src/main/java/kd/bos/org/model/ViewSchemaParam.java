/*
 * Describes an organization view schema: its id, a separately chosen schema id, number, name, tree
 * type, pattern by id or number, and a validity period. It is a Serializable value bag with its
 * version id fixed at 1 and performs no checks on any value.
 */
package kd.bos.org.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 组织视图方案的参数
 */
public class ViewSchemaParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id and customId are separate fields, both 0 when unset; customId holds the schema id the
     * caller names.
     */
    private long id;
    /**
     * 指定的视图方案ID
     */
    private long customId;
    private String number;
    private String name;
    /**
     * 视图类型（树类型）
     */
    private String viewType;
    private long orgPatternId;
    private String orgPatternNumber;
    /**
     * The setters keep the caller's Date objects, so changing such a Date afterwards also changes
     * this parameter.
     */
    private Date startDate;
    private Date endDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomId() {
        return customId;
    }

    public void setCustomId(long customId) {
        this.customId = customId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public long getOrgPatternId() {
        return orgPatternId;
    }

    public void setOrgPatternId(long orgPatternId) {
        this.orgPatternId = orgPatternId;
    }

    public String getOrgPatternNumber() {
        return orgPatternNumber;
    }

    public void setOrgPatternNumber(String orgPatternNumber) {
        this.orgPatternNumber = orgPatternNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
