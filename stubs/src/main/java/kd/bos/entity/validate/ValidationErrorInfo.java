// Stand-in for the platform: one error a validation found on a data entity (or a row of it).
package kd.bos.entity.validate;

/**
 * One validation error: bill, primary key, entity and row positions, code, title, message and
 * level, all fixed at construction.
 */
public class ValidationErrorInfo {
    private final String billNo;
    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.billNo = billNo;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public String getBillNo() { return billNo; }
    public Object getPkValue() { return pkValue; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public int getRowIndex() { return rowIndex; }
    public String getErrorCode() { return errorCode; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public ErrorLevel getLevel() { return level; }
}
