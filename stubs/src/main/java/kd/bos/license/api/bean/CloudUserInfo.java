// Stand-in for the platform: a user as the licence cloud receives it.
package kd.bos.license.api.bean;

import java.io.Serializable;
import java.util.Map;

public class CloudUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long uid;
    private String mid;
    private String name;
    private String phone;
    private String email;
    private String birthday;
    private int gender;
    private String department;
    private String idno;
    private String erp_account;
    private int status;
    private int is_delete;
    private int is_remove_network;
    private String prod_group;
    private Map<String, ProductGroup> mpGroups;

    public long getUid() { return uid; }
    public void setUid(long uid) { this.uid = uid; }
    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }
    public String getIdno() { return idno; }
    public void setIdno(String idno) { this.idno = idno; }
    public String getErp_account() { return erp_account; }
    public void setErp_account(String erp_account) { this.erp_account = erp_account; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getIs_delete() { return is_delete; }
    public void setIs_delete(int is_delete) { this.is_delete = is_delete; }
    public int getIs_remove_network() { return is_remove_network; }
    public void setIs_remove_network(int is_remove_network) { this.is_remove_network = is_remove_network; }
    public String getProd_group() { return prod_group; }
    public void setProd_group(String prod_group) { this.prod_group = prod_group; }
    public Map<String, ProductGroup> getMpGroups() { return mpGroups; }
    public void setMpGroups(Map<String, ProductGroup> mpGroups) { this.mpGroups = mpGroups; }
}
