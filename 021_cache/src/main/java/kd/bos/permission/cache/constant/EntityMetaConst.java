/*
 * Holds property keys of the bos_entitymeta entity; note that the parent key is "parentid", not
 * "parent".
 */
package kd.bos.permission.cache.constant;

public interface EntityMetaConst {

    String MAIN_ENTITY_TYPE = "bos_entitymeta";

    /**
     * 元模型
     */
    String PROP_MODELTYPE= "modeltype";

    /**
     * 所属子系统ID
     */
    String PROP_SUBSYSID= "subsysid";


    /**
     * 继承路径
     */
    String PROP_INHERITPATH= "inheritpath";

    /**
     * 父级ID
     */
    String PROP_PARENT= "parentid";
}
