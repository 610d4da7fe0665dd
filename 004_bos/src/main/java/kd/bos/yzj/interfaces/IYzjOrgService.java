/*
 * Defines the organization sync contract. It holds the local entity keys and root org id, the two
 * path separators used to convert full names between local and cloud formats, and the endpoint
 * paths. Its batch operations take lists of YzjOrgParam, whose per-item success flag an
 * implementation can set, and its query methods return plain maps.
 */
package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;

/**
 * 组织架构同步接口
 *
 * @see kd.bos.yzj.interfaces.IYzjService
 */
public interface IYzjOrgService extends IYzjService {

    /**
     * 根组织id
     */
    long ROOT_ORG_ID = 100000L;
    /**
     * 组织单据标识
     */
    String ENTITY_ORG = "bos_org";
    /**
     * 组织结构单据标识
     */
    String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    /**
     * 云之家组织的路径分隔符
     */
    String SPLIT_YZJ_FULL_NAME = "\\";
    /**
     * 金蝶的部门的路径分隔符
     */
    String SPLIT_FULL_NAME = "_";


    /**
     * 组织
     */
    String YZJ_ORG_ADD = "/openaccess/input/dept/add";
    /**
     * Every organization path shares the /openaccess/input/dept prefix. The partner notify and
     * attendance paths use /gateway instead.
     */
    String YZJ_ORG_DEL = "/openaccess/input/dept/delete";
    String YZJ_ORG_DELETEBYID = "/openaccess/input/dept/deleteById";
    String YZJ_ORG_UPDATE = "/openaccess/input/dept/update";
    String YZJ_ORG_GETALL = "/openaccess/input/dept/getall";
    String YZJ_ORG_GETATTIME = "/openaccess/input/dept/getAtTime";
    String YZJ_ORG_MOVE = "/openaccess/input/dept/moveOrg";
    String YZJ_ORG_UPDATE_NAME_BY_ID = "/openaccess/input/dept/updateById";
    /**
     * The private-cloud organization service overrides updateWeightById so that this endpoint is
     * never called there. Instead it marks each parameter successful.
     */
    String YZJ_ORG_UPDATE_WEIGTH = "/openaccess/input/dept/updateWeightsById";
    String YZJ_ORG_GET = "/openaccess/input/dept/get";

    /**
     * 新增组织
     */
    void add(List<YzjOrgParam> orgParams);

    /**
     * 删除组织
     */
    void delete(List<YzjOrgParam> orgParams);

    /**
     * 根据openid删除组织
     */
    void deleteById(List<YzjOrgParam> orgParams);

    /**
     * 更新组织
     */
    void update(List<YzjOrgParam> orgParams);

    /**
     * 移动组织
     */
    void move(List<YzjOrgParam> orgParams);

    /**
     * 组织唯一移动接口
     */
    void moveUniqueness(List<YzjOrgParam> orgParams);

    /**
     * 根据openid更新组织的名字
     */
    void updateNameById(List<YzjOrgParam> orgParams);

    /**
     * 更新组织排序权重
     */
    void updateWeightById(List<YzjOrgParam> orgParams);

    /**
     * 获取云之家所有部门信息
     */
    YzjData getAll();

    /**
     * 根据全路径获取组织
     */
    List<Map<String, Object>> getByFullname(int type, List<YzjOrgParam> orgParams);

    /**
     * 根据id获取云之家组织信息
     */
    List<Map<String, Object>> get(int type, List<YzjOrgParam> orgParams);

    /**
     * 组织全路径转换为云之家格式
     */
    String transferOrgFullnameToYzjFormat(String fullName, String rootOrgName);

    /**
     * 获取根组织名称
     */
    String getRootOrgName();

}
