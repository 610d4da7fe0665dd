/*
 * Holds keys of bos_devportal_unitrelform: its bizapp and form fields, and dotted paths that reach
 * into the bizapp and its cloud.
 */
package kd.bos.permission.cache.constant;

public interface BizUnitRelFormConst {

    /**
     * 实体编码
     */
    String MAIN_ENTITY_TYPE = "bos_devportal_unitrelform";

    String PROP_BIZAPP = "bizapp";

    String PROP_FORM = "form";

    /**
     * Each dotted key chains PROP_BIZAPP with further property names, e.g. "bizapp" + ".bizcloud"
     * + ".id" gives PROP_BIZAPP_BIZCLOUD_ID.
     */
    String PROP_BIZAPP_ID = "bizapp.id";
    String PROP_BIZAPP_NAME = "bizapp.name";
    String PROP_BIZAPP_DEPLOYSTATUS = "bizapp.deploystatus";
    String PROP_BIZAPP_VISIBLE = "bizapp.visible";
    String PROP_BIZAPP_BIZCLOUD = "bizapp.bizcloud";
    String PROP_BIZAPP_BIZCLOUD_ID = "bizapp.bizcloud.id";
    String PROP_BIZAPP_BIZCLOUD_NAME = "bizapp.bizcloud.name";
}
