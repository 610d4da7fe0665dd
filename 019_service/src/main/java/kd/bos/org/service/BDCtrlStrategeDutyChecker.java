/*
 * Reports whether a base data control strategy in the given organization view schemes lists the
 * organization as a create organization in its entries. If so, it returns a message naming the
 * control view and the base data; otherwise it returns an empty string.
 */
package kd.bos.org.service;

import java.util.List;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 检查控制策略维度引用.<br>
 * 检查规则一：
 * <ul>
 * <li>控制策略存在该组织的引用，则报错。</li>
 * </ul>
 * 
 *
 */
public class BDCtrlStrategeDutyChecker implements IOrgBizChecker {

    private static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";

    /**
     * 检查基础资料控制策略是否引用组织
     * 
     * @param orgId 组织标识
     * @param viewNumberList 当前检查的组织视图方案列表
     * @return 错误信息
     */
    public String batchCheckBizClear(long orgId, List<String> viewNumberList) {

        String selectFields = "basedataview";
        QFilter basedataviewFilter = new QFilter("basedataview.ctrlview.number", QCP.in, viewNumberList);
        QFilter orgFilter = new QFilter("entryentity.createorg", QCP.equals, orgId);
        QFilter[] filters = new QFilter[] { basedataviewFilter, orgFilter };

        // Only one matching strategy is loaded. If its base data view, control view or base data
        // reference is absent, the check passes with an empty string instead of a message.
        DynamicObject strtgyObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BDCTRLSTRTGY, selectFields, filters);
        if (strtgyObj == null) {
            return "";
        }

        DynamicObject bdViewObj = strtgyObj.getDynamicObject("basedataview");
        if (bdViewObj == null) {
            return "";
        }

        DynamicObject viewObj = bdViewObj.getDynamicObject("ctrlview");
        if (viewObj == null) {
            return "";
        }

        String viewName = viewObj.getString("name");
        DynamicObject basedataObj = bdViewObj.getDynamicObject("basedata");
        if (basedataObj == null) {
            return "";
        }

        return OrgMessage.getMessage("M00110", new Object[] { viewName, basedataObj.getString("name") });
    }
}
