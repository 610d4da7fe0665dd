package kd.bos.yzj.interfaces;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 考勤接口
 *
 * @see kd.bos.yzj.interfaces.IYzjService
 */
public interface IYzjAttendanceService extends IYzjService {

    /**
     * 云之家考勤相关接口
     */
    String YZJ_ATTENDANCE_CLOCKIN_LIST = "/gateway/attendance-data/v1/clockIn/list";

    /**
     * 默认时间格式
     */
    String YYYY_MM_DD_HH_MM_SS_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 查询打卡数据
     *
     * @param employeeId 员工id
     * @param startDate  起始时间
     * @param endDate    截止时间
     */
    List<Map<String, Object>> getClockInList(String employeeId, Date startDate, Date endDate);

    /**
     * 查询打卡数据
     *
     * @param employeeId 员工id
     * @param startDate  起始时间
     * @param endDate    截止时间
     * @param pageNo     页码
     * @param pageSize   每页大小
     * @param orderType  排序字段
     */
    List<Map<String, Object>> getClockInList(String employeeId, Date startDate, Date endDate, int pageNo, int pageSize, String orderType);
}
