// Stand-in for the platform: one row of a filter grid — field, compare type, values, brackets and the logic joining it to the next row.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String leftBracket;
    private String fieldName;
    private String compareType;
    private String compareTypeDesc;
    private List<FilterValue> value = new ArrayList<>();
    private String rightBracket;
    private String logic;
    private String entityNumber;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLeftBracket() { return leftBracket; }
    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getCompareTypeDesc() { return compareTypeDesc; }
    public void setCompareTypeDesc(String compareTypeDesc) { this.compareTypeDesc = compareTypeDesc; }
    public List<FilterValue> getValue() { return value; }
    public void setValue(List<FilterValue> value) { this.value = value; }
    public String getRightBracket() { return rightBracket; }
    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket; }
    public String getLogic() { return logic; }
    public void setLogic(String logic) { this.logic = logic; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
}
