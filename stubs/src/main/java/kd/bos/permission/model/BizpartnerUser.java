// Stand-in for the platform: a business-partner user to create or modify; its fields are copied by name onto bos_bizpartneruser.
package kd.bos.permission.model;

import java.io.Serializable;

public class BizpartnerUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String user;
    private String bizpartner;
    private String usertype;
    private String bizpartnertype;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getBizpartner() { return bizpartner; }
    public void setBizpartner(String bizpartner) { this.bizpartner = bizpartner; }
    public String getUsertype() { return usertype; }
    public void setUsertype(String usertype) { this.usertype = usertype; }
    public String getBizpartnertype() { return bizpartnertype; }
    public void setBizpartnertype(String bizpartnertype) { this.bizpartnertype = bizpartnertype; }
}
