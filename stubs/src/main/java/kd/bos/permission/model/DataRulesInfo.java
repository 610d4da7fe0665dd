// Stand-in for the platform: a set of data rules, one per app and entity.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class DataRulesInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private List<DataRulesEntryInfo> entryInfos = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public ILocaleString getName() { return name; }
    public void setName(ILocaleString name) { this.name = name; }
    public List<DataRulesEntryInfo> getEntryInfos() { return entryInfos; }
    public void setEntryInfos(List<DataRulesEntryInfo> entryInfos) { this.entryInfos = entryInfos; }

    /** The data rule of one app and entity. */
    public static class DataRulesEntryInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String appId;
        private String entityNum;
        private DataRuleInfo dataRule;

        public String getAppId() { return appId; }
        public void setAppId(String appId) { this.appId = appId; }
        public String getEntityNum() { return entityNum; }
        public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
        public DataRuleInfo getDataRule() { return dataRule; }
        public void setDataRule(DataRuleInfo dataRule) { this.dataRule = dataRule; }
    }
}
