// Stand-in for the platform: the cloud's answer for an upload of users, one result a user.
package kd.bos.license.api.bean;

import java.io.Serializable;
import java.util.List;

public class CloudUserSyncDetailResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int errcode;
    private String description;
    private List<CloudUserSyncResultInfo> data;

    public int getErrcode() { return errcode; }
    public void setErrcode(int errcode) { this.errcode = errcode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public List<CloudUserSyncResultInfo> getData() { return data; }
    public void setData(List<CloudUserSyncResultInfo> data) { this.data = data; }
}
