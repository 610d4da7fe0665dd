// Stand-in for the platform: the cloud's answer for one uploaded user.
package kd.bos.license.api.bean;

import java.io.Serializable;

public class CloudUserSyncResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mid;
    private String name;
    private String phone;
    private String email;
    private int gender;
    private int status;
    private int is_delete;
    private String errmsg;

    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getIs_delete() { return is_delete; }
    public void setIs_delete(int is_delete) { this.is_delete = is_delete; }
    public String getErrmsg() { return errmsg; }
    public void setErrmsg(String errmsg) { this.errmsg = errmsg; }
}
