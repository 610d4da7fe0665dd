/*
 * Holds the reply of a clock-in record query: a success flag, an error text and code, and the
 * records as string-keyed maps. The success flag starts false and errorCode starts at 0 until they
 * are set.
 */
package kd.bos.yzj.model.attendance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 云之家考勤打卡记录接口的响应
 */
public class YzjClockInResponseModel {
    private boolean success;
    private String error;
    private int errorCode;
    /**
     * Starts as an empty list, so reading it before any setter never gives null; setData can still
     * replace it with null.
     */
    private List<Map<String, Object>> data = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
