package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.user.YzjEmailParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * 用户同步接口
 *
 * @see kd.bos.yzj.interfaces.IYzjService
 */
public interface IYzjUserService extends IYzjService {
    /**
     * 云之家用户相关接口
     */
    String YZJ_USER_ADD = "/openaccess/input/person/add";
    /**
     * The person endpoints live under /openaccess/input/person. Part-time jobs, org admins and
     * superior relations live under /company, so keep the prefix when adding endpoints.
     */
    String YZJ_USER_UPDATE_INFO = "/openaccess/input/person/updateInfo";
    String YZJ_USER_UPDATE_ORG = "/openaccess/input/person/updateDept";
    String YZJ_USER_UPDATE_STATUS = "/openaccess/input/person/updateStatus";
    String YZJ_USER_DEL = "/openaccess/input/person/delete";
    String YZJ_USER_GETATTIME = "/openaccess/input/person/getAtTime";
    String YZJ_USER_GET = "/openaccess/input/person/get";
    String YZJ_USER_DELPARTJOB = "/openaccess/input/company/deletePartTimeJobs";
    String YZJ_USER_ADDPARTJOB = "/openaccess/input/company/addPartTimeJobs";
    String YZJ_USER_UPDATEMOBILE = "/openaccess/input/person/updatePhone";
    /**
     * The email update goes to the Unbound variant of the endpoint.
     */
    String YZJ_USER_UPDATEEMAIL = "/openaccess/input/person/updateEmailUnbound";
    String YZJ_USER_SET_ORG_ADMINS = "/openaccess/input/company/setOrgAdmins";
    String YZJ_USER_DEL_ORG_ADMINS = "/openaccess/input/company/deleteOrgAdmins";
    String YZJ_USER_UPDATE_DEPT_BY_DEPTID = "/openaccess/input/person/updateDeptByDeptId";
    String YZJ_USER_GETALL = "/openaccess/input/person/getall";
    /**
     * Despite the YZJ_ORG prefix, this is a user service constant and queries org admins under
     * /company.
     */
    String YZJ_ORG_GETADMIN = "/openaccess/input/company/queryOrgAdmins";
    String YZJ_USER_GETPARTJOB = "/openaccess/input/company/queryPartTimeJobs";
    /**
     * The relations endpoints back addSuperior, deleteSuperior and getAllSuperior.
     */
    String YZJ_USER_ADDRELATIONS = "/openaccess/input/company/addRelations";
    String YZJ_USER_DELETERELATIONS = "/openaccess/input/company/deleteRelations";
    String YZJ_USER_QUERYRELATIONS = "/openaccess/input/company/queryRelations";
    /**
     * This endpoint is keyed by openId, so users need an openId before their job number can be
     * updated.
     */
    String YZJ_USER_UPDATE_JOBNO_BY_OPENIDS = "/openaccess/input/person/updateJobNoByOpenIds";

    /**
     * 添加用户
     *
     * @param users 用户列表
     */
    void add(List<YzjUserModel> users);

    /**
     * 编辑用户信息
     *
     * @param users 用户列表
     */
    void update(List<YzjUserModel> users);

    /**
     * 批量删除用户
     *
     * @param users 用户列表
     */
    void delete(List<YzjUserModel> users);

    /**
     * 批量发送验证码更新用户手机号码
     *
     * @param userList 用户信息
     */
    boolean updatePhone(List<Map<String, String>> userList);

    /**
     * 批量添加用户管理员
     *
     * @param users 用户列表
     */
    void addOrgAdmin(List<YzjUserModel> users);

    /**
     * 批量删除管理员
     *
     * @param users 用户列表
     */
    void deleteOrgAdmin(List<YzjUserModel> users);

    /**
     * 停用启用人员
     *
     * @param users 用户列表
     */
    void updateStatus(List<YzjUserModel> users);

    /**
     * 批量调整部门
     *
     * @param users 用户列表
     */
    void updateOrgById(List<YzjUserModel> users);

    /**
     * 根据手机号码或openId获取云之家的用户信息
     *
     * @param type   1：手机号码 2：openId
     * @param openId 云之家id
     * @return 用户信息
     */
    Map<String, Object> getUser(int type, String openId);

    /**
     * 根据手机号码或openId获取云之家的用户信息
     *
     * @param type  1：手机号码 2：openId
     * @param users 用户列表
     */
    List<Map<String, Object>> getUsers(int type, List<YzjUserModel> users);

    /**
     * 根据手机号码或openId获取云之家的用户信息
     *
     * @param type  1：手机号码 2：openId
     * @param users 用户列表
     */
    void getUser(int type, List<YzjUserModel> users);

    /**
     * 获取云之家企业所有用户信息
     *
     * @return 用户信息
     */
    YzjData getAll();

    /**
     * 获取云之家企业所有用户的资料负责人信息
     *
     * @return 用户信息
     */
    YzjData getAllCharge();

    /**
     * 获取云之家企业所有用户的兼职信息
     *
     * @return 用户信息
     */
    YzjData getAllPartJob();

    /**
     * 获取云之家企业所有用户的上级领导信息
     *
     * @return 用户信息
     */
    YzjData getAllSuperior();

    /**
     * 添加上级领导
     */
    void addSuperior(List<YzjUserModel> users);

    /**
     * 删除上级领导
     */
    void deleteSuperior(List<YzjUserModel> users);

    /**
     * 批量更新手机号码
     *
     * @param userList 用户信息
     */
    List<YzjApiRes> batchUpdatePhone(List<YzjPhoneParam> userList);

    /**
     * 批量更新邮箱
     *
     * @param userList 用户信息
     */
    List<YzjApiRes> batchUpdateEmail(List<YzjEmailParam> userList);

    /**
     * 根据openId批量更新工号
     */
    void updateJobNoByOpenIds(List<YzjUserModel> users);
}
