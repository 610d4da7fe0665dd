/*
 * Holds property keys of the bos_formmeta entity; ENTITYMETA maps to "basedatafield", a key whose
 * text shares nothing with the constant's name.
 */
package kd.bos.permission.cache.constant;

public interface FormMetaConst {

    String MAIN_ENTITY_TYPE = "bos_formmeta";

    /**
     * 元模型
     */
    String MODELTYPE = "modeltype";

    /**
     * 所属子系统
     */
    String SUBSYS = "subsysid";

    /**
     * 继承路径
     */
    String INHERITPATH = "inheritpath";

    /**
     * 父级ID
     */
    String PARENT = "parentid";

    /**
     * 基础实体
     */
    String ENTITYMETA = "basedatafield";
}
