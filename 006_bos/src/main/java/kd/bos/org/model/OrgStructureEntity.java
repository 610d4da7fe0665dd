/*
 * Holds an organization's place in one view as two plain values, its underscore-joined full name
 * and its sort code, with no checks on either.
 */
package kd.bos.org.model;

/**
 * 组织在视图中的结构：长名称、排序号
 */
public class OrgStructureEntity {
    /**
     * 长名称，以“_”分隔
     */
    private String fullname;
    /**
     * 排序号
     */
    private long sortCode;

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public long getSortCode() {
        return sortCode;
    }

    public void setSortCode(long sortCode) {
        this.sortCode = sortCode;
    }
}
