package kd.bos.inte.service.entity;

import kd.bos.entity.api.ApiResult;

/**
 * A prompt file's contents together with its md5, and whether the caller already had that md5.
 */
public class GetPromptApiResult extends ApiResult {
    private static final long serialVersionUID = 1L;

    private String md5;
    private boolean sameMd5;

    /**
     * Only success, error code "0" and the data are set here; md5 stays null and sameMd5 false
     * until the caller sets them.
     */
    public static GetPromptApiResult success(String data) {
        GetPromptApiResult result = new GetPromptApiResult();
        result.setSuccess(true);
        result.setErrorCode("0");
        result.setData(data);
        return result;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isSameMd5() {
        return sameMd5;
    }

    public void setSameMd5(boolean sameMd5) {
        this.sameMd5 = sameMd5;
    }
}
