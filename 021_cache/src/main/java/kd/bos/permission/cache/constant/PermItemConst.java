/*
 * Holds the perm_permitem entity type name, its property keys and fixed permission item ID strings
 * used to read or match permission items. Every member is an implicitly public static final String
 * of the interface.
 */
package kd.bos.permission.cache.constant;

public interface PermItemConst {

    String MAIN_ENTITY_TYPE = "perm_permitem";
    
    /**
     * PROP_BIZAPP maps to the key "bizdomain", not the "bizapp" key used by entry rows elsewhere.
     */
    String PROP_INHERIT_MODE = "inheritmode";
    String PROP_BIZAPP = "bizdomain";
    String PROP_GROUP = "group";
    
    /*
     * 列举所有权限点ID
     */
    // 数据权限
    String ITEM_VIEW = "47150e89000000ac";
    String ITEM_NEW = "47156aff000000ac";
    String ITEM_MODIFY = "4715a0df000000ac";
    String ITEM_DELETE = "4715e1f1000000ac";
    String ITEM_DISABLE = "47160c2b000000ac";
    String ITEM_AUDIT = "47162f66000000ac";
    String ITEM_UNAUDIT = "47165e8e000000ac";
    // 常用
    String ITEM_ENABLE = "4730fc5d000000ac";
    String ITEM_OPENMAINPAGE = "4730fc9d000000ac";
    String ITEM_PRINT = "4730fc9e000000ac";
    String ITEM_SUBMIT = "804f6478000000ac";
    String ITEM_UNSUBMIT = "80513207000000ac";
    String ITEM_ASSIGN = "80513208000000ac";
    String ITEM_UNASSIGN = "80513209000000ac";
    // 功能
    String ITEM_DOWNLOAD = "4730fc9f000007ae";
    String ITEM_IMPORT = "4730fc9f000003ae";
    String ITEM_EXPORT = "4730fc9f000004ae";
    // 工作流
    String ITEM_AUTOTEST  = "1//JGEENPGO0";

    String PUBLISH = "/8M0INTY9FDA";
    String SETSTARTUPCONDITION = "/8M2HQEM=UOU";
    String DELSTARTUPCONDITION = "/8M2IZTCBDVH";
    String NODEDYNAMICCONFIG = "/8M2NEU9PFQV";
    String PROCESSSALUTION = "/ENE0FKRAB0O";
    String REVOKESUSPEND = "/8M3MNJNJZE5";
    String JUMP = "/8M3P61RNHXZ";
    String ABANDON = "/8M3RG6213GO";
    String TRANSFER = "/AGOO46A0IE8";
    String HANDLE = "018JWO8RKN3U";
    String DYNMODIFYUSER = "018KF2ZNSR7J";
    /**
     * RESETPARTICIPANT reuses the TRANSFER value, so both names resolve to the same ID and cannot
     * be told apart by value.
     */
    String RESETPARTICIPANT = TRANSFER;
    String VIEUCURRENTTASK = "05VKOWGDW44=";
    String SUSPEND = "0YS1GTBP53D6";
    String DELEGATESETTING = "1=DTBS0A+I7C";
    String BATCHTRANSFER = "1=DTAJKFL7DN";
    // 控制台
    String SAVEPERMISSION = "0=KX5+QVF5+R";
    String SHARECONFIGTOPERMISSION = "1CWJCD1V3PLN";
}
