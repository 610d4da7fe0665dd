/*
 * Holds the reply of a person call: a success flag, an error text and code, and the returned
 * entries as string-keyed maps.
 */
package kd.bos.yzj.model.user;

import java.util.ArrayList;
import java.util.Map;

/**
 * 云之家人员接口的响应
 */
public class YzjUsersResponseModel {
    private boolean success;
    private String error;
    private int errorCode;
    /**
     * Starts empty, so reading it before a setter never gives null; because the type is ArrayList,
     * setData accepts only that concrete type.
     */
    private ArrayList<Map<String, Object>> data = new ArrayList<>();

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

    public ArrayList<Map<String, Object>> getData() {
        return data;
    }

    public void setData(ArrayList<Map<String, Object>> data) {
        this.data = data;
    }
}
