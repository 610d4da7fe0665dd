/*
 * Applies base-data control strategies to form fields. getShareInfoFromBdCtrlStrtgy finds the
 * strategy for a base-data entity and a creating org, climbing to superior orgs when that org has
 * none, and fills two caller-owned maps from field number to shown and to editable.
 * setVisibleByBdCtrlStrtgy turns those maps into view visibility and, in edit status, enablement,
 * first trimming any dotted prefix from each field number. setListVisibleByBdCtrlStrtgy reads the
 * strategies directly and only ever hides fields.
 */
package kd.bd.assistant.plugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 管控策略工具类
 *
 */
public class BdCtrlStrtgyUtils {
    private static final Log logger = LogFactory.getLog(BdCtrlStrtgyUtils.class);
    public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
    public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
    public static final String ENTRY_ORGSTRTGY = "entryentity";
    public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";
    public static final String ENTITY_ORG_VIEW = "bos_org_viewschema";
    public static final String PROP_BASEDATA = "basedata";
    public static final String PROP_BASEDATAVIEW = "basedataview";
    public static final String PROP_CREATEORG = "createorg";
    public static final String PROP_FIELDNUMBER = "fieldnumber";
    public static final String PROP_FIELDNAME = "fieldname";
    public static final String PROP_ISALLOWSHARE = "isallowshare";
    public static final String PROP_ISALLOWUPDATE = "isallowupdate";
    public static final String PROP_ID = "id";

    /**
     * 获取字段的显示隐藏和是否可编辑
     * @param baseData
     * @param orgId
     * @param mapShare true：显示；false：隐藏
     * @param mapUpdate true：可编辑；false：不可编辑
     */
    public static void getShareInfoFromBdCtrlStrtgy(String baseData, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate) {

        String selector = "id,ctrlview";
        DynamicObject entityBdView = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BASEDATAVIEW, selector,
                new QFilter[]{new QFilter(PROP_BASEDATA, QCP.equals, baseData)});
        // Without a view record for this base data the maps are left as they were.
        if (entityBdView == null){
            return;
        }

        String bdViewId = (String)entityBdView.get(PROP_ID);
        // Stays 0 when ctrlview is neither a raw Long id nor a loaded DynamicObject reference.
        Long ctrlviewID = 0L;
        if(entityBdView.get("ctrlview") instanceof Long){
            ctrlviewID = (Long)entityBdView.get("ctrlview");
        } else if(entityBdView.get("ctrlview") instanceof  DynamicObject){
            ctrlviewID = (Long)((DynamicObject)entityBdView.get("ctrlview")).getPkValue();
        }

        // Matches a strategy of this view that has an entry row for orgId; that row is located
        // again in the loop below.
        DynamicObject entityBdCtrlStrtgy = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BDCTRLSTRTGY,
                new QFilter[]{new QFilter("basedataview", QCP.equals, bdViewId), new QFilter("entryentity.createorg", QCP.equals, orgId)});

        // No strategy for this org: the method recurses with the first superior org in the
        // ctrlview org schema. Recursion ends at the first ancestor that has a strategy, or when
        // no superior org is returned.
        if (entityBdCtrlStrtgy == null) {

            // 当前组织没有管控策略时，沿上级组织查找
            DynamicObject ctrlview = BusinessDataServiceHelper.loadSingleFromCache(ctrlviewID, ENTITY_ORG_VIEW);
            List<Long> parentOrgIdList = OrgUnitServiceHelper.getSuperiorOrgs(ctrlview.getString("number"), orgId);
            if (parentOrgIdList != null && parentOrgIdList.size() > 0){
                getShareInfoFromBdCtrlStrtgy(baseData, parentOrgIdList.get(0), mapShare, mapUpdate);
            }
            return ;

        } else {

            // Only the entry row whose createorg equals orgId is used, and the loop stops after
            // it.
            DynamicObjectCollection entry = entityBdCtrlStrtgy.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
            int entrySize = entry.size();
            for (int i = 0; i < entrySize; i++) {
                DynamicObject entryRow = entry.get(i);
                Long createOrgId = (Long) entryRow.get("createorg.id");
                if (!createOrgId.equals(orgId)) {
                    continue;
                }

                String ctrlStrategy = entryRow.getString("ctrlstrategy");
                ctrlStrategy.equals("5");

                DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
                for (DynamicObject subEntryRow : subEntry) {
                    String fieldNumber = subEntryRow.getString(PROP_FIELDNUMBER);
                    String isAllowShare = subEntryRow.getString(PROP_ISALLOWSHARE);
                    String isAllowUpdate = subEntryRow.getString(PROP_ISALLOWUPDATE);
                    // Shared defaults to true unless the flag is "0", and editable holds only when
                    // the update flag is "1" and the field is shared. Example: isallowshare "0"
                    // with isallowupdate "1" gives false and false.
                    boolean bIsAllowShare = true;
                    boolean bIsAllowUpdate = false;
                    if ("0".equals(isAllowShare)){
                        bIsAllowShare = false;
                    }
                    if ("1".equals(isAllowUpdate) && bIsAllowShare){
                        bIsAllowUpdate = true;
                    }
                    // Keys are stored exactly as held in the sub-entry, possibly with a dotted
                    // prefix; later rows with the same number overwrite earlier ones.
                    mapShare.put(fieldNumber, bIsAllowShare);
                    mapUpdate.put(fieldNumber, bIsAllowUpdate);
                }
                break;
            }
        }

    }

    /**
     * 处理带前缀的字段号码，非单据体字段
     * @param pFieldNumber
     * @return
     */
    public static String trimFieldNumber(String pFieldNumber){
        // Keeps only the text after the last dot, e.g. "a.b.c" becomes "c"; text with no dot is
        // returned unchanged.
        int  lastDotIndex = pFieldNumber.lastIndexOf('.');
       if (lastDotIndex != -1){
           pFieldNumber = pFieldNumber.substring(lastDotIndex + 1, pFieldNumber.length());
       }
        return pFieldNumber;
    }

    /**
     * 设置变化的实体字段是否显示，用于初始化或者组织发生变化的时候
     * @param baseData  基础资料主表实体
     * @param orgId     当前创建组织的主键
     * @param fv        当前表单视图
     * @return true：找到相应的管控策略；false：没有找到相应的管控策略。
     */
    public static boolean setVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv, OperationStatus status) {

        Map<String, Boolean> mapShare = new HashMap<>();
        Map<String, Boolean> mapUpdate = new HashMap<>();
        getShareInfoFromBdCtrlStrtgy(baseData, orgId, mapShare, mapUpdate);

        // An empty map means either no strategy was found up the org chain or the matched row had
        // no field rows; the view is then left untouched.
        if (mapShare.size() == 0){
            return false;
        }

        for (Map.Entry<String, Boolean> entry : mapShare.entrySet()){
            fv.setVisible(entry.getValue(), new String[]{ trimFieldNumber(entry.getKey())});
        }
        // Enablement is applied only in edit status; every other status changes visibility alone.
        if (OperationStatus.EDIT == status){
            for (Map.Entry<String, Boolean> entry : mapUpdate.entrySet()){
                fv.setEnable(entry.getValue(), new String[]{ trimFieldNumber(entry.getKey())});
            }
        }
        return true;
    }

    /**
     * 设置变化的实体字段是否显示，用于列表视图
     * @param baseData  基础资料主表实体
     * @param orgId     当前创建组织的主键
     * @param fv        当前表单视图
     */
    public static void setListVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv) {
        QFilter[] qfArr = new QFilter[2];
        qfArr[0] = new QFilter("basedataview.basedata", QCP.equals, baseData);
        qfArr[1] = new QFilter("entryentity.subentry_fieldstrtgy.isallowshare", QCP.equals, "0");
        // Loads strategies where some field has isallowshare "0"; the org entry of orgId is read in
        // whichever of them holds it.
        Map<Object, DynamicObject> ctrlStrtgys = BusinessDataServiceHelper.loadFromCache(ENTITY_BDCTRLSTRTGY, qfArr);

        // With no matching strategy the list view is left as it is.
        if (ctrlStrtgys != null && ctrlStrtgys.size() != 0) {
            for (DynamicObject ctrlStrtgy : ctrlStrtgys.values()) {
                for (DynamicObject ctrl : ctrlStrtgy.getDynamicObjectCollection(ENTRY_ORGSTRTGY)) {
                    if (!orgId.equals(ctrl.get("createorg.id"))) {
                        continue;
                    }
                    DynamicObjectCollection proEntry = ctrl.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
                    for (DynamicObject obj : proEntry) {
                        // A field in that org entry is hidden in the list when its own flag is "0".
                        if ("0".equals(obj.getString(PROP_ISALLOWSHARE))) {
                            // Unlike the form version, the stored field number is passed on as is,
                            // without trimFieldNumber.
                            fv.setVisible(false, new String[]{obj.getString("fieldnumber")});
                        }
                    }
                }
            }
        }
    }

    private boolean isCanModify(){
        return false;
    }
}
