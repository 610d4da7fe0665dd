/*
 * Records dated snapshots of organizations and organization structure rows in history entities,
 * and closes the snapshots that are still open. For each kind, the generate step loads the source
 * rows. A private update step then ends every open history row for those ids at today, and the
 * copy step builds new rows that run from today, or from tomorrow when an open row was just
 * closed, up to Utils.getEndDate(). The delete variants run only the closing step. The structure
 * entry points take organization ids and first turn them into structure keys, optionally limited
 * to one view number.
 */
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

public class OrgHistoryUtils {

	private static Log logger = LogFactory.getLog(OrgHistoryUtils.class);

	public static void saveOrgHistory(List<Long> orgIds) {
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}

		logger.info("保存组织历史：" + orgIds.size());
		// The work is given to ThreadPools in batches, and the lambda reads RequestContext.get()
		// for creator and modifier, so the request context must be present where it runs.
		ThreadPools.executeOnceIncludeRequestContext("saveOrgHistory", () -> BaseBatchHandler.handle(orgIds, batchList -> {
			DynamicObject[] historyArr = genOrgHistoryObject(batchList);
			// An empty result means the id list was empty or no bos_org row was loaded for this
			// batch.
			if (historyArr == null || historyArr.length == 0) {
				logger.info(batchList + "：组织历史数据生成失败");
				return;
			}

			try {
				SaveServiceHelper.save(historyArr);
			} catch (Exception e) {
				// The cause is only logged. The thrown KDBizException carries message M00027 for
				// bos_org_history, and by then copyOrgToHistory has already saved the closed old
				// rows.
				logger.info(batchList + "：组织历史数据保存失败：" + e.getMessage());
				throw new KDBizException(BaseMessage.getMessage("M00027", "bos_org_history"));
			}
		}));
	}

	public static void saveOrgDeleteHistory(List<Long> orgIds) {
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}

		logger.info("保存组织删除历史：" + orgIds.size());
		// Deleting writes no new snapshot; it only ends the open rows of these orgs at today.
		ThreadPools.executeOnceIncludeRequestContext("saveOrgDeleteHistory",
				() -> BaseBatchHandler.handle(orgIds, batchList -> updateOrgHistory(batchList, Utils.getDate(0))));
	}

	public static DynamicObject[] genOrgHistoryObject(List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			return new DynamicObject[0];
		}

		DynamicObject orgType = BusinessDataServiceHelper.newDynamicObject("bos_org");
		// Rows are loaded through the full bos_org entity type, so every field can be copied into
		// the history object.
		DynamicObject[] orgArr = BusinessDataServiceHelper.load(orgIds.toArray(new Object[orgIds.size()]),
				orgType.getDataEntityType());
		if (orgArr == null || orgArr.length == 0) {
			return new DynamicObject[0];
		}
		return copyOrgToHistory(orgArr, orgIds);
	}

	public static DynamicObject[] copyOrgToHistory(DynamicObject[] orgArr, List<Long> orgIds) {
		// 开始时间
		Date today = Utils.getDate(0);
		// 已有记录时的开始时间
		Date nextDay = Utils.getDate(1);
		// 结束时间
		Date endDate = Utils.getEndDate();
		// This must run before the new rows are built. It saves the closed rows at once and
		// returns the org ids that had an open row, and those ids decide each new row's start
		// date.
		List<Long> oldOrgIds = updateOrgHistory(orgIds, today);

		Map<String, String> transKeyMap = new HashMap<>(1);
		// This maps the source id onto the history field org, which is the field updateOrgHistory
		// filters on.
		transKeyMap.put("id", "org");

		// The array follows the order and count of the loaded orgs, not of orgIds.
		DynamicObject[] orgHistoryArr = new DynamicObject[orgArr.length];
		int i = 0;
		String curUserId = RequestContext.get().getUserId();
		Date curTime = Calendar.getInstance().getTime();

		for (DynamicObject org : orgArr) {
			long orgId = org.getLong("id");
			DynamicObject orgHistory = BusinessDataServiceHelper.newDynamicObject("bos_org_history");

			DynamicObjectUtils.copy(org, orgHistory, transKeyMap);
			orgHistory.set("creator", curUserId);
			orgHistory.set("createtime", curTime);
			orgHistory.set("modifier", curUserId);
			orgHistory.set("modifytime", curTime);
			// Example: when orgs 100 and 200 are saved and only 100 had an open row, that row now
			// ends today, so 100's new row starts tomorrow and 200's starts today.
			if (oldOrgIds.contains(orgId)) {
				orgHistory.set("startdate", nextDay);
			} else {
				orgHistory.set("startdate", today);
			}
			orgHistory.set("enddate", endDate);
			orgHistoryArr[i++] = orgHistory;
		}
		return orgHistoryArr;
	}

	/**
	 * 更新生效中的组织历史记录,设置失效日期为今天,设置时间起点靠后的,时间起点为今天
	 * 
	 * @param orgIds 组织id
	 * @return 已经更新的组织id
	 */
	private static List<Long> updateOrgHistory(List<Long> orgIds, Date today) {
		String selectFields = "id,org,startdate,enddate,modifier,modifytime";
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter startDateFilter = new QFilter("startdate", "<=", today);
		QFilter endDateFilter = new QFilter("enddate", ">=", today);
		// Only org and end date are filtered. A row ending today or later counts as open,
		// including one whose start lies after today.
		QFilter[] filters = { orgFilter, endDateFilter };
		DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_history", selectFields,
				filters);
		if (orgArr == null || orgArr.length == 0) {
			return new ArrayList<>(0);
		}

		List<Long> oldOrgIds = new ArrayList<>(orgArr.length);
		String curUserId = RequestContext.get().getUserId();
		Date curTime = Calendar.getInstance().getTime();
		for (DynamicObject orgHistory : orgArr) {
			orgHistory.set("modifier", curUserId);
			orgHistory.set("modifytime", curTime);
			Date startdate = orgHistory.getDate("startdate");
			// A start later than today is pulled back to today, so the closed row never starts
			// after it ends.
			if (startdate != null && startdate.compareTo(today) > 0) {
				orgHistory.set("startdate", today);
			}
			orgHistory.set("enddate", today);
			// An org with several open rows is added once per row; copyOrgToHistory only tests
			// membership, so duplicates do no harm.
			oldOrgIds.add(orgHistory.getLong("org"));
		}

		// This save is separate from the caller's save of the new rows.
		SaveServiceHelper.save(orgArr);
		return oldOrgIds;
	}

	public static void saveOrgStructureHistory(List<Long> orgIds) {
		// A null view number means no view filter is applied.
		saveOrgStructureHistory(null, orgIds);
	}

	public static void saveOrgStructureHistory(String orgViewNumber, List<Long> orgIds) {
		// The lookup of structure ids runs in the calling thread, batch by batch. Each batch then
		// goes to saveOrgStructureHistoryById, which submits its own pool task.
		BaseBatchHandler.handle(orgIds, batchList -> saveOrgStructureHistoryById(getOrgStructurePkByOrgId(orgViewNumber, batchList)));
	}

	public static void saveOrgStructureHistoryById(List<Long> ids) {
		ThreadPools.executeOnceIncludeRequestContext("saveOrgStructureHistoryById", () -> BaseBatchHandler.handle(ids, batchList -> {
			DynamicObject[] historyArr = genOrgStructureHistoryObject(batchList);
			// Unlike the org path, an empty result is skipped without logging.
			if (historyArr == null || historyArr.length == 0) {
				return;
			}

			try {
				SaveServiceHelper.save(historyArr);
			} catch (Exception e) {
				// The save failure's cause is dropped, and the message key names
				// bos_org_structure_history.
				throw new KDBizException(BaseMessage.getMessage("M00027", "bos_org_structure_history"));
			}
		}));
	}

	public static void saveOrgStructureDeleteHistory(List<Long> orgIds) {
		saveOrgStructureDeleteHistory(null, orgIds);
	}

	public static void saveOrgStructureDeleteHistory(String orgViewNumber, List<Long> orgIds) {
		BaseBatchHandler.handle(orgIds, batchList -> {
			// Org ids become the structure keys of their open history rows, so only structures
			// that already have open history get closed.
			saveOrgStructureDeleteHistoryById(getOrgStructureHistoryPkByOrgId(orgViewNumber, batchList));
		});
	}

	public static void saveOrgStructureDeleteHistoryById(List<Long> ids) {
		// Closing uses today as the end date, the same as the org delete path.
		ThreadPools.executeOnceIncludeRequestContext("saveOrgStructureHistoryById",
				() -> BaseBatchHandler.handle(ids, batchList -> updateOrgStructureHistory(batchList, Utils.getDate(0))));
	}

	private static List<Long> getOrgStructurePkByOrgId(String orgViewNumber, List<Long> orgIds) {
		String selectFields = "id";
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		// A blank or null view number selects structure rows from every view.
		if (StringUtils.isNotBlank(orgViewNumber)) {
			QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
			orgFilter = orgFilter.and(viewFilter);
		}
		QFilter[] filters = { orgFilter };
		// QueryServiceHelper returns plain rows here because only the id field is needed.
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields,
				filters);
		if (Utils.isListEmpty(orgCol)) {
			return new ArrayList<>(0);
		}
		List<Long> ids = new ArrayList<>(orgCol.size());
		for (DynamicObject org : orgCol) {
			ids.add(org.getLong("id"));
		}
		return ids;
	}

	private static List<Long> getOrgStructureHistoryPkByOrgId(String orgViewNumber, List<Long> orgIds) {
		String selectFields = "structure";
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		if (StringUtils.isNotBlank(orgViewNumber)) {
			QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
			orgFilter = orgFilter.and(viewFilter);
		}

		// Open structure history records are selected for closing, those starting after today too.
		Date today = Utils.getDate(0);
		QFilter startDateFilter = new QFilter("startdate", "<=", today);
		QFilter endDateFilter = new QFilter("enddate", ">=", today);

		QFilter[] filters = { orgFilter, endDateFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure_history",
				selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return new ArrayList<>(0);
		}
		List<Long> ids = new ArrayList<>(orgCol.size());
		for (DynamicObject org : orgCol) {
			// The same structure can appear more than once if it has several open history rows.
			ids.add(org.getLong("structure"));
		}
		return ids;
	}

	public static DynamicObject[] genOrgStructureHistoryObject(List<Long> ids) {
		if (Utils.isListEmpty(ids)) {
			return new DynamicObject[0];
		}

		// The full bos_org_structure type is used so that copyOrgStructureToHistory gets every
		// field.
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
		DynamicObject[] sourceArr = BusinessDataServiceHelper.load(ids.toArray(new Object[ids.size()]),
				type.getDataEntityType());
		if (sourceArr == null || sourceArr.length == 0) {
			return new DynamicObject[0];
		}
		return copyOrgStructureToHistory(sourceArr, ids);
	}

	public static DynamicObject[] copyOrgStructureToHistory(DynamicObject[] orgArr, List<Long> ids) {
		// 开始时间
		Date today = Utils.getDate(0);
		// 已有记录时的开始时间
		Date nextDay = Utils.getDate(1);
		// 结束时间
		Date endDate = Utils.getEndDate();
		// As in copyOrgToHistory, open rows are closed and saved first, and the returned structure
		// ids decide whether a new row starts today or tomorrow.
		List<Long> oldIds = updateOrgStructureHistory(ids, today);

		Map<String, String> transKeyMap = new HashMap<>(1);
		// The source id becomes the history field structure, the key that
		// updateOrgStructureHistory matches against.
		transKeyMap.put("id", "structure");

		DynamicObject[] orgHistoryArr = new DynamicObject[orgArr.length];
		int i = 0;
		String curUserId = RequestContext.get().getUserId();
		Date curTime = Calendar.getInstance().getTime();

		for (DynamicObject org : orgArr) {
			long id = org.getLong("id");
			DynamicObject orgHistory = BusinessDataServiceHelper
					.newDynamicObject("bos_org_structure_history");

			DynamicObjectUtils.copy(org, orgHistory, transKeyMap);
			orgHistory.set("creator", curUserId);
			orgHistory.set("createtime", curTime);
			orgHistory.set("modifier", curUserId);
			orgHistory.set("modifytime", curTime);
			// id is the structure row's own id, which is compared with the structure values
			// collected from closed rows.
			if (oldIds.contains(id)) {
				orgHistory.set("startdate", nextDay);
			} else {
				orgHistory.set("startdate", today);
			}
			orgHistory.set("enddate", endDate);
			orgHistoryArr[i++] = orgHistory;
		}
		return orgHistoryArr;
	}

	/**
	 * 更新生效中的组织历史记录,设置失效日期为今天,设置时间起点靠后的,时间起点为今天
	 * 
	 * @param ids 记录id
	 * @return 已经更新的记录id
	 */
	private static List<Long> updateOrgStructureHistory(List<Long> ids, Date today) {
		// An empty id list returns early, before any QFilter or load is built.
		if (Utils.isListEmpty(ids)) {
			return new ArrayList<>(0);
		}

		// Snapshots are found by the structure they record: their own ids are new on every save.
		String selectFields = "id,structure,startdate,enddate,modifier,modifytime";
		QFilter orgFilter = new QFilter("structure", "in", ids);
		QFilter startDateFilter = new QFilter("startdate", "<=", today);
		QFilter endDateFilter = new QFilter("enddate", ">=", today);
		QFilter[] filters = { orgFilter, endDateFilter };
		DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure_history",
				selectFields, filters);
		if (orgArr == null || orgArr.length == 0) {
			return new ArrayList<>(0);
		}

		List<Long> oldIds = new ArrayList<>(orgArr.length);
		String curUserId = RequestContext.get().getUserId();
		Date curTime = Calendar.getInstance().getTime();
		for (DynamicObject orgHistory : orgArr) {
			orgHistory.set("modifier", curUserId);
			orgHistory.set("modifytime", curTime);
			Date startdate = orgHistory.getDate("startdate");
			// The start is pulled back to today so the closed interval stays ordered, the same as
			// for org history.
			if (startdate != null && startdate.compareTo(today) > 0) {
				orgHistory.set("startdate", today);
			}
			orgHistory.set("enddate", today);
			// One entry is added per closed row, so repeated structure ids are possible.
			oldIds.add(orgHistory.getLong("structure"));
		}

		// The closed rows are saved here, before the caller saves the new snapshots.
		SaveServiceHelper.save(orgArr);
		return oldIds;
	}
}
