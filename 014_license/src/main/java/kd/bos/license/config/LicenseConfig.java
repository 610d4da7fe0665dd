package kd.bos.license.config;

/**
 * The licence control configuration: which licence groups control which business objects, in
 * the standard form and in the form of version 4 licences.
 */
public class LicenseConfig {

    /**
     * Both lists start empty. So with no file, or a file missing either key, the getters return an
     * empty list rather than null.
     */
    private AppBizObjGroupCollection appBizObjGroupCol = new AppBizObjGroupCollection();
    private AppBizObjGroupCollection appBizObjGroupColV4 = new AppBizObjGroupCollection();

    public AppBizObjGroupCollection getAppBizObjGroupCol() {
        return appBizObjGroupCol;
    }

    /**
     * This replaces the list itself, so a list fetched earlier does not see later changes.
     */
    public void setAppBizObjGroupCol(AppBizObjGroupCollection appBizObjGroupCol) {
        this.appBizObjGroupCol = appBizObjGroupCol;
    }

    public AppBizObjGroupCollection getAppBizObjGroupColV4() {
        return appBizObjGroupColV4;
    }

    public void setAppBizObjGroupColV4(AppBizObjGroupCollection appBizObjGroupColV4) {
        this.appBizObjGroupColV4 = appBizObjGroupColV4;
    }
}
