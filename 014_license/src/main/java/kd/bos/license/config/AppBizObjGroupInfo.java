package kd.bos.license.config;

/**
 * One line of the licence control configuration: the business object bizObjID of the app appID
 * is controlled by the licence group groupID.
 */
public class AppBizObjGroupInfo {

    private String appID;
    private String bizObjID;
    private String groupID;

    /**
     * This no-argument form is for callers that fill the fields through the setters.
     */
    public AppBizObjGroupInfo() {
    }

    /**
     * The ids are stored as given. Null values are accepted, which is what a JSON line without
     * that key yields.
     */
    public AppBizObjGroupInfo(String appID, String bizObjID, String groupID) {
        this.appID = appID;
        this.bizObjID = bizObjID;
        this.groupID = groupID;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }
}
