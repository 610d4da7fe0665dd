/*
 * Pushes local organisation changes (add, delete, rename, reweight, move) to a remote department
 * API and reads departments back by remote id or by relative path. The write methods first check
 * the configured sync mode, or the enable flag for moveUniqueness, then build a parameter map and
 * send it through genResponse. Path-based calls first turn each underscore-joined full name into a
 * backslash path relative to the root organisation, whose name getRootOrgName loads from bos_org.
 * Results go back onto the YzjOrgParam objects passed in, as a success flag, a message and, for
 * add, the new remote id. add confirms creations by querying the changes recorded since one minute
 * before its request.
 */
package kd.bos.yzj.impl.org;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.impl.YzjService;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.model.org.YzjOrgResponse;
import kd.bos.yzj.model.org.YzjOrgsResponseModel;

/**
 * Uses the inherited config, post, getData and ROOT_ORG_ID; holds no state of its own beyond the
 * logger and constants.
 */
public class YzjOrgPubCloudService extends YzjService implements IYzjOrgService {
    private static Log logger = LogFactory.getLog(YzjOrgPubCloudService.class);

    private static final String KEY_DEPARTMENTS = "departments";
    private static final String KEY_YZJ_ORG_ID = "yzjorgid";
    private static final String KEY_FULL_NAME = "fullname";
    private static final String KEY_ORG_ID = "orgId";
    /**
     * Resource project key passed to every ResManager.loadKDString call, so each localized message
     * below is looked up under this name.
     */
    private static final String SYSTEM_TYPE = "bos-yunzhijia";

    public YzjOrgPubCloudService(YzjConfig config) {
        super(config);
    }

    /**
     * 获取指定时间变动的组织,post请求参数：
     * time	是	string	组织同步时间
     * e.g. 2017-01-01 16:33:33
     */
    private List<Map<String, String>> getYzjOrgatTime(String sDateTime) {
        // Yields an empty list, never null, when the time is empty, the response is blank or
        // parsing fails, so the caller in add can test it with CollectionUtils.isEmpty and loop
        // without a null check.
        List<Map<String, String>> lstOrgs = new ArrayList<Map<String, String>>();

        if (StringUtils.isEmpty(sDateTime))
            return lstOrgs;

        Map<String, Object> para = new HashMap<String, Object>();
        para.put("time", sDateTime);
        String sHttpResponse = genResponse("/openaccess/input/dept/getAtTime", para, null);
        if (StringUtils.isBlank(sHttpResponse))
            return lstOrgs;

        try {
            // The data entry is cast unchecked to a list of string maps; add reads department, id
            // and changeType from each element.
            Map<String, Object> mpOrg = (HashMap<String, Object>)JSONUtils.cast(sHttpResponse, HashMap.class);
            if ((mpOrg != null) && (StringUtils.isNotBlank(mpOrg.get("data"))))
                lstOrgs = (List<Map<String, String>>)mpOrg.get("data");
        } catch (Exception e) {
            writeErrorLog(sHttpResponse, e);
        }

        return lstOrgs;
    }

    /**
     * Adds departments by relative path and their sort codes in one request. Errors from the
     * response are matched by path; when none come back, success is confirmed per department from
     * the change query.
     */
    @Override
    @Deprecated
    public void add(List<YzjOrgParam> orgModelList) {

        // When the sync mode is not to-cloud, no input is touched, so each one keeps whatever
        // success flag and message it came in with.
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != this.config.getSyncMode()) {
            return;
        }
        if (orgModelList == null || orgModelList.isEmpty())
            return;

        // The two lists stay index-aligned because a department and its weight are appended
        // together; orgs rejected by the conversion are left out of both.
        int count = orgModelList.size();
        List<String> lstFullPathOrgs = new ArrayList<String>(count);
        List<String> lstOrgsWeights = new ArrayList<String>(count);
        String rooOrgName = this.getRootOrgName();
        int rootOrgLen = rooOrgName.length();
        for (YzjOrgParam org : orgModelList) {
            if (!this.changeFullnameToDepartment(rootOrgLen, org))
                continue;
            lstFullPathOrgs.add(org.getDepartment());
            lstOrgsWeights.add(org.getSortCode());
        }
        // The query window starts one minute before the request is sent, so the later change query
        // covers departments created by this call; called at 16:33:33 it asks for changes since
        // 16:32:33.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar nowTime = Calendar.getInstance();
        nowTime.add(Calendar.MINUTE, -1);//取当前时间的前一分钟
        String sGetOrgTime = dateFormat.format(nowTime.getTime());

        Map<String, Object> dep = new HashMap<>();
        dep.put(KEY_DEPARTMENTS, lstFullPathOrgs);
        dep.put("weights", lstOrgsWeights);
        // The full orgModelList is passed, so a transport failure or empty reply overwrites every
        // input's message, including those already flagged for an empty full name.
        String sHttpResponse = genResponse("/openaccess/input/dept/add", dep, orgModelList);
        if (StringUtils.isBlank(sHttpResponse))
            return;
        try {
            YzjOrgsResponseModel yzjmdl = (YzjOrgsResponseModel) JSONUtils.cast(sHttpResponse, YzjOrgsResponseModel.class);
            if (yzjmdl == null)
                return;
            // A non-empty data list holds per-department errors whose msgId is the rejected path;
            // only inputs matching it (ignoring case) are marked failed, the rest keep their prior
            // state.
            if (yzjmdl.getData().size() > 0) {
                for (YzjOrgResponse orgRes : yzjmdl.getData()) {
                    String sOrgFullPath = orgRes.getMsgId();
                    for (YzjOrgParam org : orgModelList) {
                        if (sOrgFullPath.equalsIgnoreCase(org.getDepartment())) {
                            org.setSuccess(false);
                            org.setMsg(orgRes.getMsg());
                        }
                    }
                }
            } else {
                //取上一分钟同步的数据并分析，有不存在组织按失败处理
                List<Map<String, String>> lstAddedOrgs = getYzjOrgatTime(sGetOrgTime);
                List<String> successList = new ArrayList<String>();
                if (!CollectionUtils.isEmpty(lstAddedOrgs)) {
                    for (Map<String, String> mpyzjOrg : lstAddedOrgs) {
                        String sNewOrgPath = mpyzjOrg.get("department");
                        String sNewOrgGUID = mpyzjOrg.get("id");
                        String schangeType = mpyzjOrg.get("changeType");
                        // Only records whose changeType is "1" count as confirmations; any other
                        // record is skipped.
                        if (!schangeType.equalsIgnoreCase("1")) {
                            continue;
                        }
                        for (YzjOrgParam org : orgModelList) {
                            if (sNewOrgPath.equalsIgnoreCase(org.getDepartment())) {
                                org.setSuccess(true);
                                // The id from the change record is stored as the org's remote id,
                                // which the id-based methods later send.
                                org.setYzjOrgId(sNewOrgGUID);
                                successList.add(sNewOrgPath);
                            }
                        }
                    }
                }

                // Any input not confirmed above is marked failed, including inputs skipped by the
                // full-name conversion, whose earlier message is replaced.
                for (YzjOrgParam org : orgModelList) {
                    if (!successList.contains(org.getDepartment())) {
                        org.setSuccess(false);
                        org.setMsg(ResManager.loadKDString("云之家新增组织失败。", "YzjOrgPubCloudService_0", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        } catch (Exception e) {
            writeErrorLog(sHttpResponse, e);
        }

    }

    /**
     * 将组织的长名称转换为相对路径
     *
     * @param rootOrgLen
     * @param org
     * @return
     */
    private boolean changeFullnameToDepartment(int rootOrgLen, YzjOrgParam org) {

        // Returns false only for a blank full name, after marking the org failed. With root
        // "Group" (length 5), "Group" gives the root path "\\", "Group_Sales_East" gives
        // "Sales\East", and a name with no "_" or shorter than the root is sent unchanged.
        String fullname = org.getFullname();
        if (StringUtils.isBlank(fullname)) {
            org.setSuccess(false);
            org.setMsg(ResManager.loadKDString("组织长名称不能为空。", "YzjOrgPubCloudService_1", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // Only lengths are compared: any full name as long as the root name maps to the root path,
        // whatever its text.
        if (rootOrgLen == fullname.length()) {
            org.setDepartment("\\\\");
            return true;
        }
        if (fullname.indexOf("_") == -1 || fullname.length() < rootOrgLen) {
            org.setDepartment(fullname);
            return true;
        }
        // The extra 1 skips the "_" after the root name; the cut is by length alone and does not
        // check that the prefix really is the root name.
        rootOrgLen = rootOrgLen + 1;
        String noRootFullname = fullname.substring(rootOrgLen);
        String department = noRootFullname.replace("_", "\\");
        org.setDepartment(department);
        return true;
    }

    /**
     * 将组织的旧长名称转换为相对路径
     *
     * @param rootOrgLen
     * @param org
     * @return
     */
    private boolean changeOldFullnameToDepartment(int rootOrgLen, YzjOrgParam org) {

        // Applies the same rules as changeFullnameToDepartment to the old full name and stores the
        // result as the old department path, the source path that update sends.
        String fullname = org.getOldFullname();
        if (StringUtils.isBlank(fullname)) {
            org.setSuccess(false);
            org.setMsg(ResManager.loadKDString("原组织长名称不能为空。", "YzjOrgPubCloudService_2", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        if (rootOrgLen == fullname.length()) {
            org.setOldDepartment("\\\\");
            return true;
        }
        // As in changeFullnameToDepartment, a name with no "_" or shorter than the root cannot
        // carry the root prefix, so it is sent unchanged rather than cut by substring.
        if (fullname.indexOf("_") == -1 || fullname.length() < rootOrgLen) {
            org.setOldDepartment(fullname);
            return true;
        }
        rootOrgLen = rootOrgLen + 1;
        String noRootFullname = fullname.substring(rootOrgLen);
        String department = noRootFullname.replace("_", "\\");
        org.setOldDepartment(department);
        return true;
    }

    /**
     * Deletes departments by relative path. A failed response marks every input with its error;
     * otherwise only paths named in the data list are marked failed.
     */
    @Override
    @Deprecated
    public void delete(List<YzjOrgParam> orgModelList) {
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != this.config.getSyncMode()) {
            return;
        }
        if (CollectionUtils.isEmpty(orgModelList))
            return;
        List<String> lstFullPathOrgs = new ArrayList<String>(orgModelList.size());
        String rooOrgName = this.getRootOrgName();
        int rootOrgLen = rooOrgName.length();
        for (YzjOrgParam org : orgModelList) {
            if (!this.changeFullnameToDepartment(rootOrgLen, org))
                continue;
            lstFullPathOrgs.add(org.getDepartment());
        }

        Map<String, Object> dep = new HashMap<String, Object>();
        dep.put(KEY_DEPARTMENTS, lstFullPathOrgs);

        // Inputs that failed the conversion are still passed, so a transport failure also rewrites
        // their message.
        String sHttpResponse = genResponse("/openaccess/input/dept/delete", dep, orgModelList);
        if (StringUtils.isBlank(sHttpResponse))
            return;
        try {
            YzjOrgsResponseModel yzjmdl = (YzjOrgsResponseModel) JSONUtils.cast(sHttpResponse, YzjOrgsResponseModel.class);
            if (yzjmdl == null)
                return;

            if (!yzjmdl.isSuccess()) {
                for (YzjOrgParam org : orgModelList) {
                    org.setSuccess(false);
                    org.setMsg(yzjmdl.getError());
                }
                return;
            }

            // An empty data list on a successful response leaves every input's flag and message as
            // they were.
            ArrayList<YzjOrgResponse> dataList = yzjmdl.getData();
            if (CollectionUtils.isEmpty(dataList))
                return;

            for (YzjOrgResponse orgRes : dataList) {
                String sOrgFullPath = orgRes.getMsgId();
                for (YzjOrgParam org : orgModelList) {
                    if (sOrgFullPath.equalsIgnoreCase(org.getDepartment())) {
                        org.setSuccess(false);
                        org.setMsg(orgRes.getMsg());
                    }
                }
            }
        } catch (Exception e) {

            writeErrorLog(sHttpResponse, e);
        }
    }

    /**
     * Deletes by remote id rather than by path, so no root name lookup or conversion is needed;
     * ids are sent as stored, blank or not.
     */
    @Override
    public void deleteById(List<YzjOrgParam> orgModelList) {
        //同步方式不符时不处理
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != this.config.getSyncMode()) {
            return;
        }
        //判断待删除组织是否为空，非空继续删除
        if (CollectionUtils.isEmpty(orgModelList))
            return;
        List<String> yzjOrgIds = new ArrayList<String>(orgModelList.size());
        for (YzjOrgParam org : orgModelList) {
            yzjOrgIds.add(org.getYzjOrgId());
        }
        //构建删除参数map
        Map<String, Object> dep = new HashMap<>(1);
        dep.put("departments", yzjOrgIds);
        //发送post请求并得到返回值
        String sHttpResponse = genResponse("/openaccess/input/dept/deleteById", dep, orgModelList);
        //判断返回值是否为空，为空直接返回
        if (StringUtils.isBlank(sHttpResponse))
            return;
        try {
            //构造组织返回数据
            YzjOrgsResponseModel yzjmdl = (YzjOrgsResponseModel) JSONUtils.cast(sHttpResponse, YzjOrgsResponseModel.class);
            //判断组织返回参数是否为空，非空继续
            if (yzjmdl == null)
                return;
            //正确返回组织删除信息
            if (yzjmdl.isSuccess()) {
                // On success the data list carries per-item errors keyed by remote id, which
                // setErrorProperties applies.
                setErrorProperties(orgModelList, yzjmdl);
                return;
            }
            //错误返回组织删除信息
            for (YzjOrgParam org : orgModelList) {
                // A failed response has no per-item detail, so its single error text goes onto
                // every input.
                org.setSuccess(false);
                org.setMsg(yzjmdl.getError());
            }
        } catch (Exception e) {
            this.writeErrorLog(sHttpResponse, e);
        }
    }

    /**
     * Renames or relocates departments by path: each entry pairs the old path (department) with
     * the new one (todepartment).
     */
    @Override
    public void update(List<YzjOrgParam> orgModelList) {

        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != this.config.getSyncMode()) {
            return;
        }
        if (CollectionUtils.isEmpty(orgModelList))
            return;
        List<Map<String, String>> lstPathOrgs = new ArrayList<Map<String, String>>(orgModelList.size());
        String rooOrgName = this.getRootOrgName();
        int rootOrgLen = rooOrgName.length();
        for (YzjOrgParam org : orgModelList) {
            if (!this.changeFullnameToDepartment(rootOrgLen, org))
                continue;
            // The old path is only computed after the new one succeeded; an org failing either
            // conversion is left out of the request and keeps its failure message.
            if (!this.changeOldFullnameToDepartment(rootOrgLen, org))
                continue;

            // LinkedHashMap keeps department before todepartment when the map is serialised.
            Map<String, String> mpOrg = new LinkedHashMap<String, String>(2);
            mpOrg.put("department", org.getOldDepartment());
            mpOrg.put("todepartment", org.getDepartment());
            lstPathOrgs.add(mpOrg);
        }

        Map<String, Object> dep = new HashMap<>(1);
        dep.put(KEY_DEPARTMENTS, lstPathOrgs);

        String sHttpResponse = genResponse("/openaccess/input/dept/update", dep, orgModelList);
        if (StringUtils.isBlank(sHttpResponse))
            return;
        try {
            YzjOrgsResponseModel yzjmdl = (YzjOrgsResponseModel) JSONUtils.cast(sHttpResponse, YzjOrgsResponseModel.class);
            if (yzjmdl == null)
                return;

            ArrayList<YzjOrgResponse> dataList = yzjmdl.getData();
            if (CollectionUtils.isEmpty(dataList))
                return;

            for (YzjOrgResponse orgRes : yzjmdl.getData()) {
                String sOrgFullPath = orgRes.getMsgId();
                for (YzjOrgParam org : orgModelList) {
                    // Errors are matched against the old path, the one sent as department, not the
                    // new one.
                    if (sOrgFullPath.equalsIgnoreCase(org.getOldDepartment())) {
                        org.setSuccess(false);
                        org.setMsg(orgRes.getMsg());
                    }
                }
            }
        } catch (Exception e) {
            writeErrorLog(sHttpResponse, e);
        }
    }

    /**
     * 移动云之家组织，不检查目标组织下同级组织重名
     *
     * @param lstOrgs
     */
    @Override
    public void move(List<YzjOrgParam> lstOrgs) {
        //判断同步方式
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != this.config.getSyncMode()) {
            // Sync mode gates moves the same way as the other write methods.
            return;
        }
        //判断同步对象是否为空
        if (lstOrgs == null || lstOrgs.size() == 0) {
            return;
        }
        //判断同步数据中源组织以及目标组织是否为空
        if (!checkMoveOrg(lstOrgs,false)) {
            // One org with a missing id stops the whole batch before any request is sent; only
            // that org is flagged.
            return;
        }
        //逐条同步移动数据
        for (YzjOrgParam org : lstOrgs) {
            // Each org is sent as its own request, so one failure leaves the others' moves in
            // place.
            doMoveYzjOrgs(org);
        }
    }

    /**
     * 与方法move（）的区别是会检查目标组织下同级组织重名问题
     * @param lstOrgs
     */
    @Override
    public void moveUniqueness(List<YzjOrgParam> lstOrgs) {

        //判断系统是否启用云之家
        if (!this.config.isEnable()) {
            // Unlike the other write methods, this one is gated on the enable flag rather than on
            // the sync mode.
            logger.warn("系统未启用云之家");
            return;
        }

        //判断同步对象是否有效
        if (lstOrgs == null || lstOrgs.size() == 0) {
            return;
        }
        //判断同步数据中源组织以及目标组织是否为空，以及是否重名
        if (!checkMoveOrg(lstOrgs,true)) {
            return;
        }
        //逐条同步移动数据
        for (YzjOrgParam org : lstOrgs) {
            // Requests are only sent when no input failed the id check or the name clash check.
            this.doMoveYzjOrgs(org);
        }
    }

    /**
     * 合法性检查
     *
     * @param lstOrgs
     * @param isCheckExists 是否检查目标组织下已存在同名组织
     * @return
     */
    @Deprecated
    private boolean checkMoveOrg(List<YzjOrgParam> lstOrgs,boolean isCheckExists) {
        // Phase one needs every org to have both a remote id and a target id, returning false at
        // the first gap. Phase two, only when isCheckExists is set, loads rows from
        // bos_org_structure to find whether the target already has a child with the moved org's
        // name.
        int count = lstOrgs.size();
        List<String> yzjOrgIds = new ArrayList<String>(count);
        Map<String, String> yzjOrgMap = new HashMap<String, String>(count);
        for (YzjOrgParam org : lstOrgs) {
            String orgId = org.getYzjOrgId();
            String moveToOrgId = org.getMoveToYzjOrgId();
            if (StringUtils.isEmpty(orgId)) {
                org.setSuccess(false);
                org.setMsg(ResManager.loadKDString("组织的云之家ID不能为空。", "YzjOrgPubCloudService_3", SYSTEM_TYPE, new Object[0]));
                // Orgs after the first one found without an id are not checked and keep their
                // prior state.
                return false;
            }
            if (StringUtils.isEmpty(moveToOrgId)) {
                org.setSuccess(false);
                org.setMsg(ResManager.loadKDString("上级组织的云之家ID不能为空。", "YzjOrgPubCloudService_4", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            // Both the moved ids and the target ids go into one list, so a single query loads the
            // moved orgs' names and the targets' full names.
            yzjOrgIds.add(orgId);
            yzjOrgIds.add(moveToOrgId);
            // If the same org appears twice, the later target id replaces the earlier one in this
            // map.
            yzjOrgMap.put(orgId, moveToOrgId);
        }

        if(!isCheckExists){
            return true;
        }

        String selectFields = "id,yzjorgid,org.name name,fullname";
        QFilter filters[] = new QFilter[]{new QFilter("yzjorgid", "in", yzjOrgIds)};
        DynamicObjectCollection col = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        if (col == null || col.size() == 0) {
            // When none of the ids are found locally, the name check cannot run and the move is
            // allowed.
            return true;
        }

        int nameCount = col.size();
        Map<String, String> nameMap = new HashMap<String, String>(nameCount);
        Map<String, String> fullNameMap = new HashMap<String, String>(nameCount);
        for (DynamicObject org : col) {
            nameMap.put(org.getString("yzjorgid"), org.getString("name"));
            fullNameMap.put(org.getString("yzjorgid"), org.getString("fullname"));
        }

        List<String> newFullNames = new ArrayList<String>(yzjOrgMap.size());
        for (Map.Entry<String, String> entry : yzjOrgMap.entrySet()) {
            String name = nameMap.get(entry.getKey());
            String parentFullName = fullNameMap.get(entry.getValue());
            if (StringUtils.isBlank(name) || StringUtils.isBlank(parentFullName))
                continue;
            // The full name the org would have after the move; target "Group_Sales" and moved org
            // "East" give "Group_Sales_East". Pairs missing a name or a parent full name are
            // skipped above.
            String newFullName = parentFullName + "_" + name;
            newFullNames.add(newFullName);
        }

        filters = new QFilter[]{new QFilter(KEY_FULL_NAME, "in", newFullNames)};
        col = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        if (col == null || col.size() == 0){
            return true;
        }

        Map<String, String> existsFullNameMap = new HashMap<String, String>(col.size());
        for (DynamicObject org : col) {
            // Maps each existing full name to the remote id that holds it; when two rows share a
            // full name, the later row wins.
            existsFullNameMap.put(org.getString(KEY_FULL_NAME), org.getString("yzjorgid"));
        }
        boolean isValid = true;
        for (YzjOrgParam orgModel : lstOrgs) {
            // Keyed by fullname, this flags an input whose new fullname another organisation
            // already holds. A flagged input stops the whole batch, as a missing id does above;
            // a fullname held only by the moved organisation itself lets the move go ahead.
            String existsYzjOrgId = existsFullNameMap.get(fullNameMap.get(orgModel.getMoveToYzjOrgId()) + "_" + nameMap.get(orgModel.getYzjOrgId()));
            if (existsYzjOrgId != null && !existsYzjOrgId.equals(orgModel.getYzjOrgId())) {
                orgModel.setSuccess(false);
                orgModel.setMsg(ResManager.loadKDString("部门移动失败：目标部门已存在相同名称的下级组织。", "YzjOrgPubCloudService_5", SYSTEM_TYPE, new Object[0]));
                isValid = false;
            }
        }
        // Unlike phase one, every input is checked here, so every conflicting org gets the message
        // before false is returned.
        return isValid;
    }

    /**
     * 移动组织
     *
     * @param org
     * @return
     */
    private boolean doMoveYzjOrgs(YzjOrgParam org) {

        // Sends one move with the org's remote id and its target's remote id.
        Map<String, Object> dep = new HashMap<>(2);
        dep.put(KEY_ORG_ID, org.getYzjOrgId());
        dep.put("moveToOrgId", org.getMoveToYzjOrgId());

        List<YzjOrgParam> orgModelList = new ArrayList<YzjOrgParam>();
        // Wrapping the single org means a transport failure or empty reply marks only this org.
        orgModelList.add(org);
        String sHttpResponse = genResponse("/openaccess/input/dept/moveOrg", dep, orgModelList);
        if (StringUtils.isBlank(sHttpResponse))
            return false;
        try {
            Map yzjRes = (Map) JSONUtils.cast(sHttpResponse, Map.class);
            // Only a success field whose text is "false", ignoring case, is a failure; a missing
            // field or null parse result counts as success.
            if (yzjRes == null ||
                    yzjRes.get("success") == null ||
                    !"false".equals(yzjRes.get("success").toString().toLowerCase()))
                return true;
            //移动失败
            org.setSuccess(false);
            org.setMsg(String.valueOf(yzjRes.get("error")));
            return false;

        } catch (Exception e) {
            writeErrorLog(sHttpResponse, e);
            // A parse error is logged and reported as success, leaving the org's flag and message
            // untouched.
            return true;
        }
    }

    /**
     * Renames by remote id: the new display name is sent under todepartment next to orgId, and
     * per-item errors are matched back by remote id.
     */
    @Override
    @Deprecated
    public void updateNameById(List<YzjOrgParam> orgModelList) {
        //判断引入数据以及引入方式
        if (this.isStopExecute(orgModelList))
            return;

        //批量更新组织名称
        List<Map<String, String>> lstPathOrgs = new ArrayList<Map<String, String>>(orgModelList.size());
        for (YzjOrgParam org : orgModelList) {

            Map<String, String> mpOrg = new LinkedHashMap<String, String>(2);
            mpOrg.put(KEY_ORG_ID, org.getYzjOrgId());
            mpOrg.put("todepartment", org.getName());
            lstPathOrgs.add(mpOrg);
        }
        //批量组装云之家组织更新数据
        Map<String, Object> dep = new HashMap<>(1);
        dep.put(KEY_DEPARTMENTS, lstPathOrgs);
        //向云之家发起post请求并获取返回值
        String sHttpResponse = genResponse("/openaccess/input/dept/updateById", dep, orgModelList);
        if (StringUtils.isBlank(sHttpResponse))
            return;
        //更新组织数据失败时设置错误信息
        try {
            this.handleErrorData(orgModelList, sHttpResponse);
        } catch (Exception e) {
            this.writeErrorLog(sHttpResponse, e);
        }
    }

    /**
     * Parse errors propagate as exceptions and are handled by each caller; a null model or null
     * data list leaves every input unchanged.
     */
    private void handleErrorData(List<YzjOrgParam> orgModelList, String sHttpResponse) throws IOException {
        YzjOrgsResponseModel yzjmdl = (YzjOrgsResponseModel) JSONUtils.cast(sHttpResponse, YzjOrgsResponseModel.class);
        if (yzjmdl == null || yzjmdl.getData() == null)
            return;
        setErrorProperties(orgModelList, yzjmdl);
    }

    //设置错误信息
    private void setErrorProperties(List<YzjOrgParam> orgModelList, YzjOrgsResponseModel yzjmdl) {
        // Each error's msgId is compared, ignoring case, with the remote id; inputs with no
        // matching error keep their prior state.
        ArrayList<YzjOrgResponse> dataList = yzjmdl.getData();
        if (CollectionUtils.isEmpty(dataList))
            return;

        for (YzjOrgResponse orgRes : dataList) {
            String sOrgFullPath = orgRes.getMsgId();
            for (YzjOrgParam org : orgModelList) {
                if (sOrgFullPath.equalsIgnoreCase(org.getYzjOrgId())) {
                    org.setSuccess(false);
                    org.setMsg(orgRes.getMsg());
                }
            }
        }
    }

    //判断是否停止执行操作
    private boolean isStopExecute(List<YzjOrgParam> orgModelList) {
        // True when the sync mode is not to-cloud or the list is null or empty, so both id-based
        // batch updates skip the request in either case.
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != this.config.getSyncMode()) {
            return true;
        }
        return CollectionUtils.isEmpty(orgModelList);
    }

    /**
     * Sends each org's sort code as its weight, keyed by remote id, in a single request.
     */
    @Override
    public void updateWeightById(List<YzjOrgParam> orgModelList) {
        //判断数据是否引入以及引入方式
        if(this.isStopExecute(orgModelList))
            return;
        //构建组织权重信息LinkedHashMap
        List<Map<String, String>> lstPathOrgs = new ArrayList<>(orgModelList.size());
        for (YzjOrgParam org : orgModelList) {
            Map<String, String> mpOrg = new LinkedHashMap<String, String>();
            mpOrg.put(KEY_ORG_ID, org.getYzjOrgId());
            mpOrg.put("weights", org.getSortCode());
            lstPathOrgs.add(mpOrg);
        }
        //构建请求参数MAP
        Map<String, Object> dep = new HashMap<>(1);
        dep.put(KEY_DEPARTMENTS, lstPathOrgs);
        //获取http请求
        String sHttpResponse = genResponse("/openaccess/input/dept/updateWeightsById", dep, orgModelList);
        if (StringUtils.isBlank(sHttpResponse))
            return;

        try {
            this.handleErrorData(orgModelList, sHttpResponse);
        } catch (Exception e) {
            // Logged with its own prefix instead of writeErrorLog, but the same response text and
            // exception message are included.
            logger.info("更新云之家组织权重失败：" + sHttpResponse + e.getMessage());
        }
    }

    /**
     * 发送请求并返回响应，失败或响应为空时返回空串，orgModelList不为null则写入错误信息
     */
    private String genResponse(String api, Object param, List<YzjOrgParam> orgModelList) {

        // The inherited post fills the response, success flag and message on this object, which
        // are read after the call.
        YzjData yzjData = new YzjData();
        yzjData.setApi(api);
        yzjData.setParams(param);

        this.post(yzjData);
        String response = yzjData.getResponse();

        //请求失败
        if (!yzjData.isSuccess()) {
            // Callers pass null when there are no inputs to mark, as getYzjOrgatTime does;
            // otherwise every org gets the transport error message.
            if (orgModelList != null) {
                for (YzjOrgParam org : orgModelList) {
                    org.setSuccess(false);
                    org.setMsg(yzjData.getMsg());
                }
            }
            // An empty string is the shared stop signal; each caller checks for a blank response
            // and returns before parsing.
            return "";
        }
        if (StringUtils.isBlank(response)) {
            if (orgModelList != null) {
                for (YzjOrgParam org : orgModelList) {
                    org.setSuccess(false);
                    org.setMsg(ResManager.loadKDString("云之家返回信息为空，请重试。", "YzjOrgPubCloudService_6", SYSTEM_TYPE, new Object[0]));
                }
            }
            return "";
        }
        return response;
    }

    /*
      获取云之家全量组织信息
      URL: /openaccess/input/dept/getall
     */
    @Override
    public YzjData getAll() {
        //构造云之家请求对象
        YzjData yzjData = new YzjData();
        //设置URL
        yzjData.setApi("/openaccess/input/dept/getall");
        // The getAll flag is set before getData, and the filled YzjData itself is returned so the
        // caller can read its success flag and data.
        yzjData.setGetAll(true);
        this.getData(yzjData);
        return yzjData;
    }

    @Override
    public List<Map<String, Object>> getByFullname(int type, List<YzjOrgParam> orgList) {
        // Converts every full name to a path first (marking blank ones failed), then delegates to
        // get, which converts again when type is not 0.
        String rootOrgName = this.getRootOrgName();
        int rootOrgLen = rootOrgName.length();
        for (YzjOrgParam orgModel : orgList) {
            this.changeFullnameToDepartment(rootOrgLen, orgModel);
        }
        return this.get(type, orgList);
    }

    /*
    *根据云之家ID或者组织相对路径查询组织信息
    * @param type 取值为 0 时，表示使用云之家ID批量反查，否则使用组织相对路径反查
    * @param orgList
    */
    @Override
    public List<Map<String, Object>> get(int type, List<YzjOrgParam> orgList) {
        // Null or empty input gives a new empty list without a request.
        if (orgList == null || orgList.isEmpty()) {
            return new ArrayList<>(0);
        }
        //云之家ID或者部门路径
        List<String> paramList = new ArrayList<>(orgList.size());
        String rootOrgName = this.getRootOrgName();
        int rootOrgLen = rootOrgName.length();
        for (YzjOrgParam orgModel : orgList) {
            String key = "";
            // Type 0 looks up by remote id; any other type looks up by the relative path derived
            // from the full name.
            if (type == 0) {
                key = orgModel.getYzjOrgId();
            } else {
                this.changeFullnameToDepartment(rootOrgLen, orgModel);
                key = orgModel.getDepartment();
            }
            // Blank keys are dropped, so if every key is blank no request is sent.
            if (StringUtils.isNotBlank(key)) {
                paramList.add(key);
            }
        }
        if (paramList.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<String, Object> param = new HashMap<>(1);
        param.put("type", type);
        param.put("array", paramList);
        YzjData yzjData = new YzjData();
        yzjData.setApi("/openaccess/input/dept/get");
        yzjData.setParams(param);
        this.getData(yzjData);
        // A failed request also gives an empty list, so an empty result can mean either no match
        // or a failed call.
        if (yzjData.isSuccess()) {
            return yzjData.getDataList();
        }
        return new ArrayList<>(0);
    }

    @Override
    public String transferOrgFullnameToYzjFormat(String fullname, String rootOrgName) {
        // Text-based counterpart of changeFullnameToDepartment. With root "Group", "Group" gives
        // "\\" and "Group_Sales_East" gives "Sales\East"; a blank full name, or a blank root that
        // cannot be loaded, returns the input unchanged.
        if(StringUtils.isBlank(fullname)){
            return fullname;
        }
        if(StringUtils.isBlank(rootOrgName)){
            rootOrgName = this.getRootOrgName();
        }
        if(StringUtils.isBlank(rootOrgName)){
            return fullname;
        }
        //如果部门长名称和根组织一样，返回根路径
        if(fullname.equals(rootOrgName)){
            return "\\\\";
        }
        // Pattern.quote makes the root name match literally, and replaceFirst removes its first
        // occurrence wherever it falls in the string.
        fullname = fullname.replaceFirst(Pattern.quote(rootOrgName + "_"), "");
        // Underscores are replaced only when the first one is past index 0, so "_Sales_East" is
        // returned as is.
        if(fullname.indexOf("_") > 0){
            fullname = fullname.replace("_", "\\");
        }
        return fullname;
    }

    @Override
    public String getRootOrgName() {
        // Runs a query on every call; the batch methods call it once per batch, before their
        // loops.
        QFilter orgFilter = new QFilter("id", "=", ROOT_ORG_ID);
        QFilter filters[] = new QFilter[]{orgFilter};
        String selectFields = "id,name";
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", selectFields, filters);
        if (org == null) {
            return "";
        }
        return org.getString("name");
    }

    private void writeErrorLog(String httpResponse, Exception e) {
        // Logged at info level with the raw response and only the exception message, not the stack
        // trace.
        logger.info("云之家同步数据失败：" + httpResponse + e.getMessage());
    }
}
