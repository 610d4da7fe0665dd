/*
 * Holds the reply of an org call: a success flag, an error text and code, and a list of per-item
 * failure entries.
 */
package kd.bos.yzj.model.org;

import java.util.ArrayList;

/**
 * 云之家组织接口的响应
 */
public class YzjOrgsResponseModel {
    private boolean success;
    private String error;
    private int errorCode;
    /**
     * Starts empty, so iterating never meets null unless setData passes null; because the type is
     * ArrayList, the setter accepts only that concrete type.
     */
    private ArrayList<YzjOrgResponse> data = new ArrayList<>();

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

    public ArrayList<YzjOrgResponse> getData() {
        return data;
    }

    public void setData(ArrayList<YzjOrgResponse> data) {
        this.data = data;
    }
}
