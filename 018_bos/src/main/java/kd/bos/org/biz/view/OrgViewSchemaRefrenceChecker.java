/*
 * Checks whether view schemas, or rows of any given entity, are referenced elsewhere; both shorter
 * overloads pass bos_org_viewschema to the three-argument form, which does all the checking. A
 * referenced id yields a message naming the referencing entity key and column; no reference yields
 * an empty string.
 */
package kd.bos.org.biz.view;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.entity.EntityMetadataCache;

/**
 * 组织视图方案、组织被其他数据引用的检查：存在引用时返回提示，不存在时返回空。
 */
public class OrgViewSchemaRefrenceChecker {

    private static final String ENTITY_VIEW_SCHEMA = "bos_org_viewschema";

    /**
     * 视图方案是否被引用（组织结构及其历史记录中视图方案本身的数据不算引用）
     *
     * @param ids 视图方案ID
     * @param isIgnoreStructure 是否忽略组织结构中的引用
     */
    public static String isRefrenced(List<Long> ids, boolean isIgnoreStructure) {
        Set<String> ignoreEntitySet = new java.util.HashSet<>();
        // With the flag set, references held in the org structure, the admin org structure and the
        // structure history are not counted.
        if (isIgnoreStructure) {
            ignoreEntitySet.add("bos_org_structure");
            ignoreEntitySet.add("bos_adminorg_structure");
            ignoreEntitySet.add("bos_org_structure_history");
        }
        return isRefrenced(ids, ignoreEntitySet, ENTITY_VIEW_SCHEMA);
    }

    /**
     * 视图方案是否被引用，不计忽略的实体中的引用
     */
    public static String isRefrenced(List<Long> ids, Set<String> ignoreEntitySet) {
        return isRefrenced(ids, ignoreEntitySet, ENTITY_VIEW_SCHEMA);
    }

    /**
     * 实体的数据是否被其他实体引用，不计忽略的实体中的引用：被引用时返回首个引用的提示
     */
    public static String isRefrenced(List<Long> ids, Set<String> ignoreEntitySet, String entityNumber) {
        // Null or empty ids return "" at once, the same answer as "not referenced".
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.getIgnoreRefEntityIds().addAll(ignoreEntitySet == null ? Collections.<String>emptySet() : ignoreEntitySet);
        // Ids are checked in list order and the first referenced one ends the loop, so the ids
        // after it are not checked.
        for (Long id : ids) {
            BaseDataCheckRefrenceResult result = checker.checkRef(EntityMetadataCache.getDataEntityType(entityNumber), id);
            if (result.isRefence()) {
                BaseDataCheckRefrenceResult.RefenceKey key = result.getRefenceKey();
                return BaseMessage.getMessage("M00025", key.getRefEntityKey(), key.getRefCol());
            }
        }
        return "";
    }
}
