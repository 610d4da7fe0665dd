/*
 * Describes one org function, or view scheme. It holds the scheme's id, number, name and tree
 * type, its enabled, default, visible and user-defined flags, and the column and entity property
 * under which the function is stored on an org. All flags are false until set.
 */
package kd.bos.org.model;

/**
 * 组织职能（组织视图方案）：编码、名称、树类型，以及职能在组织上的属性名
 */
public class OrgDuty {
    /**
     * 视图方案ID
     */
    private long id;
    /**
     * 编码，如 01 行政组织
     */
    private String number;
    private String name;
    /**
     * 树类型
     */
    private String treeType;
    private String category;
    private boolean enable;
    /**
     * 是否默认视图
     */
    private boolean isDefault;
    private boolean visiable;
    /**
     * 职能在组织表上的字段
     */
    private String fieldName;
    /**
     * 职能在组织实体上的属性名
     */
    private String propertyName;
    /**
     * 是否自定义职能
     */
    private boolean userDefine;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTreeType() {
        return treeType;
    }

    public void setTreeType(String treeType) {
        this.treeType = treeType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The pair isDefault and setDefault forms a bean property named "default" that backs the
     * isDefault field.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Unlike fieldName, which names a table column, this is the entity property name.
     */
    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isUserDefine() {
        return userDefine;
    }

    public void setUserDefine(boolean userDefine) {
        this.userDefine = userDefine;
    }
}
