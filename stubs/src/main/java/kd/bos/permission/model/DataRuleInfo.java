// Stand-in for the platform: a data rule scheme — its filter and the rules for permission items and base data properties.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.filter.FilterCondition;

public class DataRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private String appId;
    private String entityNum;
    private String description;
    // a rule referred to by its id alone (a permission item's or property's rule) is a detail rule unless set otherwise
    private boolean detail = true;
    private boolean enable = true;
    private FilterCondition rule;
    private List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();
    private List<BdPropsDataRule> bdPropsDataRule = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public ILocaleString getName() { return name; }
    public void setName(ILocaleString name) { this.name = name; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isDetail() { return detail; }
    public void setDetail(boolean detail) { this.detail = detail; }
    public boolean isEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = Boolean.TRUE.equals(enable); }
    public FilterCondition getRule() { return rule; }
    public void setRule(FilterCondition rule) { this.rule = rule; }
    public List<PermItemsDataRule> getPermItemsDataRule() { return permItemsDataRule; }
    public void setPermItemsDataRule(List<PermItemsDataRule> permItemsDataRule) { this.permItemsDataRule = permItemsDataRule; }
    public List<BdPropsDataRule> getBdPropsDataRule() { return bdPropsDataRule; }
    public void setBdPropsDataRule(List<BdPropsDataRule> bdPropsDataRule) { this.bdPropsDataRule = bdPropsDataRule; }

    /** The data rule of one permission item. */
    public static class PermItemsDataRule implements Serializable {
        private static final long serialVersionUID = 1L;
        private String permItemId;
        private DataRuleInfo dataRule;

        public String getPermItemId() { return permItemId; }
        public void setPermItemId(String permItemId) { this.permItemId = permItemId; }
        public DataRuleInfo getDataRule() { return dataRule; }
        public void setDataRule(DataRuleInfo dataRule) { this.dataRule = dataRule; }
    }

    /** The data rule of one base data property (and the base data entity it points at). */
    public static class BdPropsDataRule implements Serializable {
        private static final long serialVersionUID = 1L;
        private String propKey;
        private String propEntNum;
        private DataRuleInfo dataRule;

        public String getPropKey() { return propKey; }
        public void setPropKey(String propKey) { this.propKey = propKey; }
        public String getPropEntNum() { return propEntNum; }
        public void setPropEntNum(String propEntNum) { this.propEntNum = propEntNum; }
        public DataRuleInfo getDataRule() { return dataRule; }
        public void setDataRule(DataRuleInfo dataRule) { this.dataRule = dataRule; }
    }
}
