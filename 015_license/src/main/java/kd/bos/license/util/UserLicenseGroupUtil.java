/*
 * Reads and changes the per-group seat allocation held in the lic_licensedetail rows of
 * lic_license records. Each lookup loads the lic_license records whose detail has the given group,
 * takes only the first one, and scans its rows for the one whose group id matches.
 * updateLicenseDetail moves the assigned count, checkLicenseNumber tests the stored remaining
 * count, and getLicenseNum formats counts into a tree node label. Totals come from
 * LicenseServiceHelper without refreshing its cache. A boolean platform parameter is also read
 * from the cached application parameters.
 */
package kd.bos.license.util;

import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 获取购买的功能组是否对应有分配的licensenum
 * 确定licensenum没有分配完畢return true，详情表也没有选择对应的组false
 *
 */
public class UserLicenseGroupUtil {
    private static final String REMAINCOUNT = "remaincount";
    private static final String GROUP = "group";
    private static final String LIC_LICENSEDETAIL = "lic_licensedetail";
    private static final String LICENSEDETAIL_GROUP ="lic_licensedetail.group";
    /**
     * Fields loaded with each lic_license record; the detail rows are then read through
     * LIC_LICENSEDETAIL.
     */
    private static final String LICENSESELECTSTR = "id,group,assignedCount,totalCount,remaincount";
    public final static String LIC_LICENSE = "lic_license";
	public final static String SPLIT = "_SPLIT_";

    /**
     * 更新组分配的数量
     * @param groupId
     * @param num
     */
    public static  void updateLicenseDetail( Long groupId,int num){
         // num is a delta, so a positive value assigns seats and a negative one releases them.
         DynamicObject[] licensesNum = BusinessDataServiceHelper.load(LIC_LICENSE, LICENSESELECTSTR, new QFilter[]{
                 new QFilter(LICENSEDETAIL_GROUP, "=",groupId)});
        if (licensesNum != null && licensesNum.length > 0) {
            DynamicObjectCollection licensedetails = (DynamicObjectCollection) licensesNum[0].get(LIC_LICENSEDETAIL);
            for(DynamicObject licensedetail:licensedetails){
                if (groupId.equals(((DynamicObject)licensedetail.get(GROUP)).getLong("id"))){
                    // With 3 assigned, num 2 and a total of 10, this gives assigned 5 and
                    // remaining 5.
                    int assignedCount = ((Integer)licensedetail.get("assignedcount")) + num;
                    int remaincount = UserLicenseGroupUtil.getTotalNumberNoUpdateCache(groupId)-assignedCount;
                    // Returns without saving when the new assigned count is negative or the
                    // remainder would exceed the total.
                    if (assignedCount<0||remaincount>UserLicenseGroupUtil.getTotalNumberNoUpdateCache(groupId)){
                        return;
                    }
                     licensedetail.set("assignedcount",assignedCount);
                     licensedetail.set("remaincount",remaincount);
                    // Saves the whole loaded array, once for each matching detail row.
                    SaveServiceHelper.save(licensesNum[0].getDataEntityType(),licensesNum);

                }
            }

        }


    }

    /**
     * 校验授权份数
     * @param map 含groupId或number
     * @return 对应功能组还有剩余授权份数时返回true
     */
    public static boolean checkLicenseNumber(Map<String, String> map){
        String groupId = map.get("groupId");
        // With no groupId given, the group is looked up by number among type "1" groups, and its
        // long id is turned into a string.
        if (StringUtils.isEmpty(groupId)) {
            String number=map.get("number");
             //查找LicenseGroupPc
            DynamicObject[]  userlicensegroup =
                    BusinessDataServiceHelper.load("lic_group", "id,group", new QFilter[]{
                            new QFilter("number", "=", number),
                    new QFilter("type", "=", "1")});
             if (userlicensegroup!=null&&userlicensegroup.length>0){
                 groupId = userlicensegroup[0].getLong("id")+"";
            }
        }
        if (StringUtils.isEmpty(groupId)) {
            return false;
        }
        DynamicObject[] licensesNum = BusinessDataServiceHelper.load(LIC_LICENSE, LICENSESELECTSTR, new QFilter[]{new QFilter(LICENSEDETAIL_GROUP, "=", Long.valueOf(groupId))});
        if (licensesNum!=null&&licensesNum.length>0) {
            DynamicObjectCollection licensedetails = (DynamicObjectCollection) licensesNum[0].get(LIC_LICENSEDETAIL);
            for (DynamicObject licensedetail:licensedetails) {
                if (groupId.equals(String.valueOf(((DynamicObject)licensedetail.get(GROUP)).getLong("id")))) {
                    // Uses the stored remaincount, not LicenseServiceHelper.getRemainNumber.
                    if ((int)licensedetail.get(REMAINCOUNT) > 0) {
                        return true;
                    }

                }

            }
        }
        //没有找到分配份数的功能组
      return false;
    }

    /**
     * 在节点名称后追加已分配数/总授权份数
     * @param treeNode
     * @return treeNode
     */
    public static TreeNode getLicenseNum(TreeNode treeNode){
        // The node id must parse as a long for the filter below.
        String groupId = treeNode.getId();
        DynamicObject[] licensesNum = BusinessDataServiceHelper.load(LIC_LICENSE, LICENSESELECTSTR, new QFilter[]{
                new QFilter(LICENSEDETAIL_GROUP, "=",Long.parseLong(groupId))});
        if (licensesNum!=null&&licensesNum.length>0){
            DynamicObjectCollection licensedetails = (DynamicObjectCollection) licensesNum[0].get(LIC_LICENSEDETAIL);
            for (DynamicObject licensedetail : licensedetails) {
                if (groupId.equals(((DynamicObject) licensedetail.get(GROUP)).getString("id"))) {
                     String text=treeNode.getText();
                     // The text is cut at the first "(" so that repeated calls replace the count
                     // instead of stacking it. For example, "Sales(2/10)" with 3 assigned and a
                     // total of 10 becomes "Sales(3/10)".
                     int textflag=text.indexOf("(");
                     if (textflag>=0){
                         treeNode.setText(text.substring(0,textflag)+"("+licensedetail.get("assignedCount")
                                 +"/"+ UserLicenseGroupUtil.getTotalNumberNoUpdateCache(groupId)+")");
                     }else{
                         treeNode.setText(treeNode.getText()+"("+licensedetail.get("assignedCount")
                                 +"/"+ UserLicenseGroupUtil.getTotalNumberNoUpdateCache(groupId)+")");
                     }
                }
            }
        }
        // Returns the same node it was given, with its text unchanged when no detail row matches.
        return treeNode;
    }

    /**
     * 返回总授权份数
     * @param groupId
     * @return
     */
    public static int getTotalNumberNoUpdateCache(Object groupId){
      return  LicenseServiceHelper.getTotalNumberNoUpdateCache(groupId);
    }

    /**
     * 返回剩余授权份数
     * @param groupId
     * @return
     */
    public static int getRemainNumber(Object groupId){
       return LicenseServiceHelper.getRemainNumber(groupId);
    }

    
    // 判断是否启用系统参数
    private static boolean isEnableSysParam(String sysParamKey) {
        Object isEnable = getParameterFromCache(sysParamKey);
        // True only when the parameter exists and its string form is "true", ignoring case.
        return isEnable != null && Boolean.parseBoolean(isEnable.toString());
    }
    
    // 缓存获取系统参数
    private static Object getParameterFromCache(String key) {
        // A fixed app, view type, org and account book select the parameter set. The lookup goes
        // through the parameter cache, and a null map yields null.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(100000L);
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return paramMap == null ? null : paramMap.get(key);
    }
    
    // 法人协同层平台参数
    public static boolean isEnableLegalPersonAssign() {
        // Reads the legal_person_assign switch through isEnableSysParam.
        return isEnableSysParam("legal_person_assign");
    }
}
