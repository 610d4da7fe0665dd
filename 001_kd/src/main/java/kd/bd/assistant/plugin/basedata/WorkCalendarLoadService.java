/*
 * Builds a day-by-day work calendar for an organization over a date range, as maps of workDate and
 * dateType. Loading starts at the selected org and climbs the org structure through getOrgPrentId
 * until a base calendar is found. Per-date overrides come from individually marked calendars,
 * gathered up the same chain with the nearest org winning, and replace the base date type. If the
 * found calendar covers only part of the range, fillFullYear loads the missing head and tail from
 * the ancestors above the org that supplied the data. The caller's orgMap is written to along the
 * way: dataorg tracks the org being read and id receives the found calendar's key.
 */
package kd.bd.assistant.plugin.basedata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 加载工作日历的服务类
 *
 */
// 返回的结果集合,Map结构为{"dateType":"1","workDate":"2022-12-01"}
public class WorkCalendarLoadService {

    /**
     * Key under which handleQueryResult writes the primary key of the calendar record it read into
     * the caller's orgMap.
     */
    public static final String ID = "id";

    // 组织字段名
    public static final String SELECTED_ORG_ID = "org";

    // 程序没有找到数据时需要读取的父级组织字段
    public static final String DATA_ORG_ID = "dataorg";

    // 日期字段名
    public static final String WORK_DATE = "workDate";

    // 日期类型字段名
    public static final String DATE_TYPE = "dateType";

    // 日志记录
    private static Log logger = LogFactory.getLog(WorkCalendarLoadService.class);

    /**
     * Field path of the work date on the calendar's date entries, used for the range filters in
     * both queries.
     */
    private static final String DATEENTRY_WORKDATE = "dateentry.workdate";

    /**
     * Pattern used to format and parse the workDate strings held in the result maps.
     */
    private static final String YYY_MM_DD = "yyy-MM-dd";

    public WorkCalendarLoadService() {

    }

    /**
     * 加载年度工作日历
     *
     * @param orgMap 加载参数
     * @param year   年度
     */
    public static List<Map<String, String>> loadWorkCalendar(Map<String, String> orgMap, int year) {
        // Without an org entry there is nothing to load, so an empty mutable list is returned
        // instead of null.
        if (orgMap == null || !orgMap.containsKey(SELECTED_ORG_ID)) {
            return new ArrayList<>();
        }

        // The range spans January 1 to December 31 of the given year, written as yyyy-MM-dd
        // strings for the range overload.
        String dateFrom = year + "-01-01";
        String dateTo = year + "-12-31";

        // 加载工作日历
        return loadWorkCalendar(orgMap, dateFrom, dateTo);
    }

    /**
     * 加载工作日历
     *
     * @param orgMap   加载参数
     * @param dateFrom 开始日期
     * @param dateTo   结束日期
     */
    public static List<Map<String, String>> loadWorkCalendar(Map<String, String> orgMap, String dateFrom, String dateTo) {
        if (orgMap == null || !orgMap.containsKey(SELECTED_ORG_ID) || StringUtils.isBlank(dateFrom)
                || StringUtils.isBlank(dateTo)) {
            return new ArrayList<>();
        }

        // 保存结果的集合
        List<Map<String, String>> workDataList = new ArrayList<>();
        // Reading starts at the selected org. Load overwrites dataorg as it climbs, so afterwards
        // dataorg names the org whose calendar was found, and fillFullYear relies on that.
        orgMap.put(DATA_ORG_ID, orgMap.get(SELECTED_ORG_ID));
        // 先加载当前组织的数据
        load(workDataList, orgMap, dateFrom, dateTo);
        // An empty list means no org up the chain has a base calendar in range, so there is no
        // loaded span to extend.
        if (workDataList.size() == 0) {
            return workDataList;
        }

        // 填充查询范围内缺少的工作日历
        fillFullYear(workDataList, orgMap, dateFrom, dateTo);

        return workDataList;
    }

    /**
     * 获取单独标记的日期
     *
     * @param orgId    查询的组织
     * @param dateFrom 开始日期
     * @param dateTo   结束日期
     */
    public static Map<String, Object> getMarkDateMap(String orgId, String dateFrom, String dateTo) {
        // Maps each yyyy-MM-dd date to its overriding date type as an Integer; blank input yields
        // an empty map.
        Map<String, Object> markDateMap = new HashMap<>();
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(dateFrom) || StringUtils.isBlank(dateTo)) {
            return markDateMap;
        }

        // 找出将要标记的日期
        findAllMarkDate(markDateMap, orgId, dateFrom, dateTo);

        return markDateMap;
    }

    /**
     * 根据条件查询工作日历
     *
     * @param workDataList 结果集集合
     * @param orgMap       查询条件
     * @param dateFromStr  开始日期
     * @param dateToStr    结束日期
     */
    private static void load(List<Map<String, String>> workDataList, Map<String, String> orgMap, String dateFromStr, String dateToStr) {
        // 当前需要读取工作日历的组织ID
        String orgId = orgMap.get(DATA_ORG_ID);

        // 组织未选择，则不获取工作日历
        if (StringUtils.isBlank(orgId)) {
            logger.info("根据条件查询工作日历,org为空");
            return;
        }

        // 将string转换为date
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dateFrom = null;
        Date dateTo = null;
        try {
            dateFrom = dateFormat.parse(dateFromStr);
            dateTo = dateFormat.parse(dateToStr);
        } catch (ParseException px) {
            logger.error("日期格式转换异常！" + px);
        }

        // 加载日期范围内的工作日历基础资料
        ORM orm = ORM.create();
        // Matches only base calendars (isindividuation 0) of exactly this org with entries in
        // range. Individually marked calendars are read separately by findAllMarkDate.
        QFilter[] qf = new QFilter[]{
                new QFilter(SELECTED_ORG_ID, "=", Long.valueOf(orgId)),
                new QFilter("isindividuation", "=", "0"),
                new QFilter(DATEENTRY_WORKDATE, ">=", dateFrom),
                new QFilter(DATEENTRY_WORKDATE, "<=", dateTo)
        };
        String selectFields = "id,number,org,createorg,issunrest,ismonrest,istuerest,iswedrest,isthurest,isfrirest,issatrest,hourofbegintimeam,minofbegintimeam,hourofendtimeam,minofendtimeam,hourofbegintimepm,minofbegintimepm,hourofendtimepm,minofendtimepm,enable,status,modifytime,isindividuation,ishalfsunrest,ishalfmonrest,ishalftuerest,ishalfwedrest,ishalfthurest,ishalffrirest,ishalfsatrest,expiringyearfrom,expiringmonthfrom,expiringyearto,expiringmonthto,masterid,dateentry.id,dateentry.workdate,dateentry.datetype";
        String orderBys = "dateentry.workdate asc";

        // 查询信息
        DynamicObjectCollection obj = orm.query(WorkCalendarUtil.WORKCALENDAR_ENTITY, selectFields, qf, orderBys);
        // A hit ends the climb. Otherwise the search moves to the parent org and ends when
        // getOrgPrentId returns blank or 0.
        if (obj != null && obj.size() > 0) {
            // 根据查询出来的结果集合来处理工作日历
            handleQueryResult(workDataList, orgMap, dateFromStr, dateToStr, orgId, obj);
        } else {
            // 没有找到指定的工作日历，则向上查询父级部门的工作日历
            String parentId = getOrgPrentId(orgId);
            if (StringUtils.isNotBlank(parentId) && !"0".equals(parentId)) {
                // The parent is written into the caller's orgMap, not a copy, so the caller sees
                // the last org tried.
                orgMap.put(DATA_ORG_ID, parentId);
                // 递归查询
                load(workDataList, orgMap, dateFromStr, dateToStr);
            }
        }
    }

    /**
     * 处理查询结果数据
     *
     * @param workDataList 结果集合
     * @param orgMap       查询条件
     * @param dateFromStr  开始日期
     * @param dateToStr    结束日期
     * @param orgId        当前处理数据的orgID
     * @param obj          查询结果信息
     */
    private static void handleQueryResult(List<Map<String, String>> workDataList, Map<String, String> orgMap, String dateFromStr, String dateToStr, String orgId, DynamicObjectCollection obj) {
        // 查出单独设置过的日期
        Map<String, Object> markDateMap = getMarkDateMap(orgMap.get(SELECTED_ORG_ID), dateFromStr, dateToStr);

        // 数据所属组织与选择的组织不同时,按选择的组织查询单独标记的日期数据
        String selectOrgId = orgMap.get(SELECTED_ORG_ID);
        if (StringUtils.isNotBlank(selectOrgId) && !orgId.equals(selectOrgId)) {
            // 重新查询被单独标记过的日期数据
            markDateMap = getMarkDateMap(selectOrgId, dateFromStr, dateToStr);
        }

        // 循环数据
        DynamicObjectCollection entry = obj.get(0).getDynamicObjectCollection("dateentry");
        // Only the first matched calendar record is read, and its primary key is stored in orgMap
        // under id.
        orgMap.put(ID, String.valueOf(obj.get(0).getPkValue()));
        SimpleDateFormat SDF = new SimpleDateFormat(YYY_MM_DD);
        for (DynamicObject workday : entry) {
            Map<String, String> data = new HashMap<>();
            // Each date entry becomes one result map. A mark for the same date replaces the
            // entry's own datetype, so a base workday of 1 marked as a holiday is returned as 3.
            String dateKey = SDF.format(workday.getDate(WORK_DATE));
            // 工作日历中预先设置好的日期
            data.put(WORK_DATE, dateKey);
            // 将日期标记上对应的类型
            Object dateType = markDateMap.get(dateKey);
            if (dateType == null) {
                // 将工作日历的日期标记上日期
                data.put(DATE_TYPE, workday.getString(DATE_TYPE));
            } else {
                // 单独标记的日期,如节假日
                data.put(DATE_TYPE, dateType.toString());
            }
            workDataList.add(data);
        }
    }

    /**
     * 填充所有日期数据,填充为完整的查询范围
     *
     * @param workDataList 初始数据集合
     * @param orgMap       查询的条件参数
     * @param dateFrom     开始日期
     * @param dateTo       结束日期
     */
    private static void fillFullYear(List<Map<String, String>> workDataList, Map<String, String> orgMap, String dateFrom, String dateTo) {
        // Taking the first and last results as the earliest and latest loaded dates relies on the
        // ascending workdate order requested in load.
        String minDateFrom = workDataList.get(0).get(WORK_DATE);
        String maxDateFrom = workDataList.get(workDataList.size() - 1).get(WORK_DATE);
        Date fDate = null;
        Date tDate = null;
        Date minDate = null;
        Date maxDate = null;
        try {
            // 将string转换为date
            SimpleDateFormat SDF = new SimpleDateFormat(YYY_MM_DD);
            fDate = SDF.parse(dateFrom);
            tDate = SDF.parse(dateTo);
            minDate = SDF.parse(minDateFrom);
            maxDate = SDF.parse(maxDateFrom);
            // 查询到的数据不足查询范围需要填充
            if (fDate.compareTo(minDate) < 0) {
                // 把开始日期到已查询到的最早日期之前的数据填充进入
                Calendar cal = Calendar.getInstance();
                // The head gap ends the day before the earliest loaded date. If that date is the
                // 10th of a month, the gap runs from dateFrom through the 9th.
                cal.setTime(minDate);
                cal.add(Calendar.DATE, -1);
                // Gap entries are appended after the loaded ones, so the final list is not kept in
                // date order.
                workDataList.addAll(fillDate(orgMap.get(SELECTED_ORG_ID), orgMap.get(DATA_ORG_ID), dateFrom, SDF.format(cal.getTime())));
            }
            // 查询到的数据不足查询范围需要填充
            if (maxDate.compareTo(tDate) < 0) {
                // 把已查询到的最晚日期之后到结束日期的数据填充进入
                Calendar cal = Calendar.getInstance();
                // The tail gap starts the day after the latest loaded date and runs through
                // dateTo.
                cal.setTime(maxDate);
                cal.add(Calendar.DATE, 1);
                workDataList.addAll(fillDate(orgMap.get(SELECTED_ORG_ID), orgMap.get(DATA_ORG_ID), SDF.format(cal.getTime()), dateTo));
            }
        } catch (ParseException e) {
            logger.error("日期格式转换异常", e);
        }
    }

    /**
     * 使用父级别的工作日历填充数据
     *
     * @param org      选择的组织ID
     * @param dataOrg  程序需要读取日历的组织ID
     * @param dateFrom 开始日期
     * @param dateTo   结束日期
     */
    private static List<Map<String, String>> fillDate(String org, String dataOrg, String dateFrom, String dateTo) {
        List<Map<String, String>> tempWorkDataList = new ArrayList<>();
        // A blank or 0 selected org ends filling with an empty list.
        if (StringUtils.isBlank(org) || "0".equals(org)) {
            return tempWorkDataList;
        }

        Map<String, String> orgMap = new HashMap<>();
        orgMap.put(SELECTED_ORG_ID, org);
        // Loading starts one level above dataOrg, so a gap is filled by the nearest ancestor
        // calendar that covers it. Marks are still resolved from the selected org's chain. Only
        // load runs here, not fillFullYear, so a gap that the ancestor covers only in part stays
        // partly empty.
        orgMap.put(DATA_ORG_ID, getOrgPrentId(dataOrg));
        // 加载工作日历
        load(tempWorkDataList, orgMap, dateFrom, dateTo);
        return tempWorkDataList;
    }

    /**
     * 获取该组织所有单独标记过的日期
     *
     * @param markDateMap 单独标记日期的意义Map集合
     * @param dateFromStr 开始日期
     * @param dateToStr   结束日期
     * @param orgId       程序需要搜索的组织ID
     */
    private static void findAllMarkDate(Map<String, Object> markDateMap, String orgId, String dateFromStr, String dateToStr) {
        // 将string转换为date
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dateFrom = null;
        Date dateTo = null;
        try {
            dateFrom = dateFormat.parse(dateFromStr);
            dateTo = dateFormat.parse(dateToStr);
        } catch (ParseException px) {
            logger.error("日期格式转换异常！" + px);
        }

        // Matches only individually marked calendars (isindividuation 1) of exactly this org
        // within the range.
        QFilter[] filters = new QFilter[]{
                new QFilter(SELECTED_ORG_ID, "=", Long.valueOf(orgId)),
                // 查询单独标记过的日期
                new QFilter("isindividuation", "=", "1"),
                new QFilter(DATEENTRY_WORKDATE, ">=", dateFrom),
                new QFilter(DATEENTRY_WORKDATE, "<=", dateTo)
        };
        DynamicObjectCollection entityList = QueryServiceHelper.query(WorkCalendarUtil.WORKCALENDAR_ENTITY,
                "id, dateentry.workdate, dateentry.datetype", filters, null);
        if (entityList != null && entityList.size() > 0) {
            SimpleDateFormat SDF = new SimpleDateFormat(YYY_MM_DD);
            for (DynamicObject date : entityList) {
                // Columns are read by their position in the select list: 1 is the work date and 2
                // is the date type.
                String dateKey = SDF.format(date.getDate(1));
                // 保留最先查找到(最近一级组织)所标记的日期
                if (!markDateMap.containsKey(dateKey)) {
                    markDateMap.put(dateKey, date.getInt(2));
                }
            }
        }

        // 向上寻找单独标记的日期
        String parentOrgId = getOrgPrentId(orgId);
        // The walk ends when the parent is blank or 0, so marks from every ancestor up to that
        // point are merged.
        if (StringUtils.isNotBlank(parentOrgId) && !"0".equals(parentOrgId)) {
            findAllMarkDate(markDateMap, parentOrgId, dateFromStr, dateToStr);
        }
    }

    /**
     * 获取父级组织ID
     *
     * @param id 组织ID
     */
    private static String getOrgPrentId(String id) {
        // Looks up the org in the default view of tree type 01 and returns its parent ID, or an
        // empty string when no row matches. Callers treat both blank and 0 as having no parent.
        String parentId = "";
        QFilter[] qf = new QFilter[]{
                new QFilter("view.isdefault", "=", "1"),
                new QFilter("view.treetype", "=", "01"),
                new QFilter(SELECTED_ORG_ID, "=", Long.valueOf(id))
        };

        DynamicObject parentObj = QueryServiceHelper.queryOne("bos_org_structure", "id,parent", qf);
        if (parentObj == null) {
            return parentId;
        }
        return parentObj.getString("parent");
    }

}
