// Stand-in for the platform: one segment of a code rule, as the code-rule service hands it out.
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int seq;
    private String attributeType;
    private String valueAtribute;
    private String attUsingMode;
    private int length;
    private boolean cutstyle;
    private String format;
    private String addchar;
    private boolean addstyle;
    private long initial;
    private long step;
    private boolean isSortItem;
    private boolean isSplitSign;
    private boolean visable = true;
    private String splitSign;
    private transient CodeRuleInfo codeRuleInfo;

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getAttributeType() { return attributeType; }
    public void setAttributeType(String attributeType) { this.attributeType = attributeType; }
    public String getValueAtribute() { return valueAtribute; }
    public void setValueAtribute(String valueAtribute) { this.valueAtribute = valueAtribute; }
    public String getAttUsingMode() { return attUsingMode; }
    public void setAttUsingMode(String attUsingMode) { this.attUsingMode = attUsingMode; }
    public int getLength() { return length; }
    public void setLength(int length) { this.length = length; }
    public boolean getCutstyle() { return cutstyle; }
    public void setCutstyle(boolean cutstyle) { this.cutstyle = cutstyle; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getAddchar() { return addchar; }
    public void setAddchar(String addchar) { this.addchar = addchar; }
    public boolean getAddstyle() { return addstyle; }
    public void setAddstyle(boolean addstyle) { this.addstyle = addstyle; }
    public long getInitial() { return initial; }
    public void setInitial(long initial) { this.initial = initial; }
    public long getStep() { return step; }
    public void setStep(long step) { this.step = step; }
    public boolean getIsSortItem() { return isSortItem; }
    public void setIsSortItem(boolean isSortItem) { this.isSortItem = isSortItem; }
    public boolean getIsSplitSign() { return isSplitSign; }
    public void setIsSplitSign(boolean isSplitSign) { this.isSplitSign = isSplitSign; }
    public boolean getVisable() { return visable; }
    public void setVisable(boolean visable) { this.visable = visable; }
    public String getSplitSign() { return splitSign; }
    public void setSplitSign(String splitSign) { this.splitSign = splitSign; }
    public CodeRuleInfo getCodeRuleInfo() { return codeRuleInfo; }
    public void setCodeRuleInfo(CodeRuleInfo codeRuleInfo) { this.codeRuleInfo = codeRuleInfo; }
}
