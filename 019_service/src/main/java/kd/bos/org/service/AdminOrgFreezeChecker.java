/*
 * Decides whether an administrative organization may be frozen. It returns the message of the
 * first rule that fails, or an empty string when the organization may be frozen. checkBizClear
 * loads the organization's structure row in view "01" and then runs the freeze check, the root
 * check and the staff check in that order, stopping at the first non-blank message. The staff
 * check covers the organization and all its subordinates.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * <p>
 * 检查行政组织冻结状态.<br>
 * 检查规则一：<br>
 * <ul>
 * <li>组织已经冻结，则报错。</li>
 * </ul>
 * 检查规则二：<br>
 * <ul>
 * <li>检查是否根组织，如果是根组织，则报错。</li>
 * </ul>
 * 检查规则三：<br>
 * <ul>
 * <li>存在下属人员，则报错。</li>
 * </ul>
 *
 */
public class AdminOrgFreezeChecker implements IOrgBizChecker {

	/**
	 * 定义的逻辑：
	 * 1. 对于自身，记录存在，且isfreeze == false
	 * 2. 对于自身，org != 根组织
	 * 3. 对于自身及所有下级组织，若有启用状态人员存在，则退出
	 */
	public String checkBizClear(long orgId) {
		String msg = "";
		// Zero is treated as no organization, so it passes with an empty message and no query is
		// made.
		if (orgId == 0)
			return msg;

		// 获取管理组织结构数据
		String selectFields = "org,parent,isfreeze,isleaf";
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter viewFilter = new QFilter("view.number", QCP.equals, "01");
		QFilter[] filters = new QFilter[] { orgFilter, viewFilter };
		DynamicObject structureObj = BusinessDataServiceHelper.loadSingle("bos_org_structure", selectFields, filters);
		// A missing structure row and a structure row without an organization both give the same
		// not-found message, formatted with the id.
		if (structureObj == null) {
			msg = String.format(OrgMessage.getMessage("M00076"), orgId);
			
			return msg;
		}

		// 检查组织是否存在
		DynamicObject orgObj = structureObj.getDynamicObject("org");
		if (orgObj == null) {
			msg = String.format(OrgMessage.getMessage("M00076"), orgId);
			
			return msg;
		}
		
		// 检查是否冻结
		msg = checkFreezeStatus(structureObj, orgObj);
		if (StringUtils.isNotBlank(msg))
			return msg;
		
		// 检查是否根组织
		msg = checkRootOrg(orgObj);
		if (StringUtils.isNotBlank(msg))
			return msg;

		// 包括自身和所有下级组织
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(orgId);
		// A leaf has no subordinates, so the lookup is skipped. Otherwise the list holds the
		// organization first, then every subordinate id returned for view "01".
		if (!structureObj.getBoolean("isleaf")) {
			orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, false));
		}

		// 是否存在人员
		msg = checkStaff(orgId, orgIds);

		return msg;
	}

	private String checkFreezeStatus(DynamicObject structureObj, DynamicObject orgObj) {
		if (structureObj.getBoolean("isfreeze"))
			return OrgMessage.getMessage("M00077", new Object[] { orgObj.getString("number") });

		return "";
	}

	private String checkRootOrg(DynamicObject orgObj) {
		if (OrgUnitServiceHelper.getRootOrgId() == orgObj.getLong("id"))
			return OrgMessage.getMessage("M00078");

		return "";
	}

	private String checkStaff(long orgId, List<Long> allOrgIds) {
		// 检查规则：
		// 1. 规则1：组织自身存在人员
		// 2. 规则2：下级组织存在人员
		
		String selectFields = "org,org.number,user.name";
		QFilter orgFilter = new QFilter("org", QCP.in, allOrgIds);
		QFilter enableFilter = new QFilter("user.enable", QCP.equals, true);
		QFilter[] filters = new QFilter[] { orgFilter, enableFilter };
		// Only users whose enable flag is true count. At most one row is fetched, ordered by
		// organization structure level, and no row means the check passes.
		try(DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.service.AdminOrgFreezeChecker.checkStaff", "bos_userposition", selectFields, filters, "orgstructure.level", 1);) {
			if (!ds.hasNext()) {
				return "";
			} else {
				Row row = ds.next();
				String msg = "";
				// The message separates staff in the organization itself from staff in a
				// subordinate. With orgId 100 and a returned row whose org is 105, M00080 is used
				// rather than M00079.
				if (orgId == row.getLong("org")) {
					msg = OrgMessage.getMessage("M00079", new Object[] { row.getString("user.name"), row.getString("org.number") });
				} else {
					msg = OrgMessage.getMessage("M00080", new Object[] { row.getString("user.name"), row.getString("org.number") });
				}

				return msg;
			}
		}
	}
}
