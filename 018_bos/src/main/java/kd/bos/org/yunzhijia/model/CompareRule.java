/*
 * Holds one field-matching rule: a source field name, a target field name and a display label. The
 * rule singletons build lists of these, and toString renders each one as "source equals target".
 */
package kd.bos.org.yunzhijia.model;

public class CompareRule {
    private String srcFld;// 来源字段
    private String destFld;// 目标字段
    private String desc;

    public CompareRule(String srcFld, String destFld, String desc) {
        this.srcFld = srcFld;
        this.destFld = destFld;
        this.desc = desc;
    }

    public String getSrcFld() {
        return srcFld;
    }

    public void setSrcFld(String srcFld) {
        this.srcFld = srcFld;
    }

    public String getDestFld() {
        return destFld;
    }

    public void setDestFld(String destFld) {
        this.destFld = destFld;
    }

    @Override
    public String toString() {
        // For the rule ("id", "yzjorgid") this yields "id equals yzjorgid". A null field prints as
        // "null", because String.format renders a null %s argument that way.
        return String.format("%s %s %s", srcFld, "equals", destFld);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
