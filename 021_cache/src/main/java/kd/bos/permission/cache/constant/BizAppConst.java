/*
 * Names the bos_devportal_bizapp entity, its property keys, two application codes and five
 * user-type codes.
 */
package kd.bos.permission.cache.constant;

public interface BizAppConst {
    /**
     * The interface doesn't extend NormalConst, so dotted keys such as "bizcloud.id" are written
     * out in full rather than built from the suffix constants, and the user-type codes are the
     * String constants "1" through "5", not ints.
     */
    String MAIN_ENTITY_TYPE = "bos_devportal_bizapp";

    /**
     * 所属云
     */
    String PROP_BIZCLOUD = "bizcloud";
    /**
     * 应用类型
     */
    String PROP_TYPE = "type";
    /**
     * 应用部署状态
     */
    String PROP_DEPLOYSTATUS = "deploystatus";
    /**
     * 是否可见
     */
    String PROP_VISIBLE = "visible";
    /**
     * 用户类型
     */
    String PROP_USERTYPE = "usertype";
    /**
     * 是否全员应用
     */
    String PROP_ALLUSERAPP = "alluserapp";

    /**
     * 所属云ID
     */
    String PROP_BIZCLOUD_ID = "bizcloud.id";

    /**
     * 所属云名称
     */
    String PROP_BIZCLOUD_NAME = "bizcloud.name";

    /**
     * 基础应用
     */
    String APP_BASE = "BASE";
    /**
     * 供应链协同
     */
    String APP_SCP = "SCP";

    /**
     * 用户类型-员工
     */
    String USERTYPE_EMPLOYEE = "1";
    /**
     * 用户类型-客户
     */
    String USERTYPE_CUSTOMER = "2";
    /**
     * 用户类型-供应商
     */
    String USERTYPE_SUPPLIER = "3";
    /**
     * 用户类型-经销商
     */
    String USERTYPE_DISTRIBUTOR = "4";
    /**
     * 用户类型-其他合作伙伴
     */
    String USERTYPE_OTHER_PARTNER = "5";
}
