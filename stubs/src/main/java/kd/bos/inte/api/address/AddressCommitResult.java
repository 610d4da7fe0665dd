// Stand-in for the platform: the outcome of committing an address or an address format.
package kd.bos.inte.api.address;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddressCommitResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean success = Boolean.TRUE;
    private Long id;
    private Map<String, String> errorMsg = new LinkedHashMap<>();

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, String> getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(Map<String, String> errorMsg) {
        this.errorMsg = errorMsg == null ? new LinkedHashMap<>() : errorMsg;
    }
}
