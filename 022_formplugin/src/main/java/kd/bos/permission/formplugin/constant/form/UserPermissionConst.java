/*
 * Holds, as public static final strings on a plain class, the property keys for user-permission
 * records.
 */
package kd.bos.permission.formplugin.constant.form;

public class UserPermissionConst {

    public final static String FIELD_OBJTYPE = "objtype";

    public final static String FIELD_ORGID = "orgid";

    public final static String FIELD_CLOUD = "cloud";

    public final static String FIELD_PERMITEM = "permitem";

    public final static String FIELD_SOURCENAME = "sourcename";

    /**
     * The dot in this value sets it apart from FIELD_ORGID ("orgid"), so the two are distinct keys
     * and one cannot stand in for the other.
     */
    public final static String FIELD_ORG_ID = "org.id";

    public final static String FIELD_PERMTYPE = "permtype";

    public final static String FIELD_PERMSTATUS = "permstatus";

    public final static String FIELD_SOURCE = "source";

    public final static String FIELD_ORGNAME = "orgname";

    public final static String FIELD_INCLUDESUBORG = "includesuborg";

    public final static String FIELD_USERID = "userid";

    public final static String FIELD_APPNUMBER = "appnumber";

}
