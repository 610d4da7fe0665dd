// Stand-in for the platform: the style of a cell of a list (row, field, colours).
package kd.bos.entity.report;

public class CellStyle {
    private Integer row;
    private String fieldKey;
    private String foreColor;
    private String backColor;

    public CellStyle() {
    }

    public CellStyle(CellStyle other) {
        this.row = other.row;
        this.fieldKey = other.fieldKey;
        this.foreColor = other.foreColor;
        this.backColor = other.backColor;
    }

    public Integer getRow() { return row; }
    public void setRow(Integer row) { this.row = row; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
}
