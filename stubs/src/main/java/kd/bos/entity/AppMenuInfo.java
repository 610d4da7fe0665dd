// Stand-in for the platform: a menu of an app (t_meta_appmenu).
package kd.bos.entity;

import java.io.Serializable;

public class AppMenuInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentId;
    private String formId;
    private String params;
    private String paramType;
    private String permission;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    /** The menu's name (t_meta_appmenu.fname). */
    public kd.bos.dataentity.entity.LocaleString getName() {
        String name = id == null ? null : kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT fname FROM t_meta_appmenu WHERE fid = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
        return new kd.bos.dataentity.entity.LocaleString(name);
    }
}
