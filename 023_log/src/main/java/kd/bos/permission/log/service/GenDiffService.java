/*
 * Drives diff generation for permission log rows in t_perm_log on the log database route.
 * genDiff2DB checks the message, loads the newest rows whose fhas_gendiff flag is '0', and passes
 * each row's before and after data to a PermLogDiffHandler chosen by its business type.
 * genDiffContent and updateHasGenDiff write results back by id and set the flag to '1', which
 * takes a row out of that selection. genDiff2Es only checks the message and that tenant
 * Elasticsearch properties exist for the log type, and throws when they are missing.
 */
package kd.bos.permission.log.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.util.EsUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.factory.PermLogServiceFactory;
import kd.bos.permission.log.handler.PermLogDiffHandler;
import kd.bos.util.StringUtils;

public class GenDiffService {

    private static Log log = LogFactory.getLog(GenDiffService.class);

    public static void genDiff2Es(final ExtHandleMsg extHandleMsg, final String index) {

        final String logType = extHandleMsg.getLogType();
        final Integer num = extHandleMsg.getNum();
        // A null or zero count is treated like a missing log type: it is logged at info level and
        // the method returns without error.
        if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
            log.info("GenDiffService.genDiff2Es, param invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
            return;
        }

        final JSONObject properties = EsUtils.getTenantEsProperties(logType);
        // A non-empty property object means Elasticsearch is configured. A null or empty object
        // falls through to the error log and a RuntimeException.
        if (properties != null && properties.size() > 0) {
            return;
        }
        log.error("[{}], 日志差异写入Elasticsearch，配置信息获取为空", EnumBDLogType.getDescriByType(logType));
        throw new RuntimeException("log diff write to es, es config is empty.");
    }

    /**
     * Reads at most num unprocessed rows, highest fid first, and turns each into a map with the
     * keys id (a Long), busi_type, pre_data and after_data, which are the key names genDiff2DB
     * reads back. For num 50 the statement begins "select top 50".
     */
    private static List<Map<String, Object>> getTopNRecordDB(final Integer num) {
        final StringBuilder sb = new StringBuilder();
        sb.append("select top ").append(num).append(" fid, fbusi_type, fpre_data, fafter_data");
        sb.append(" from t_perm_log");
        sb.append(" where fhas_gendiff = '0' order by fid desc");
        return DB.query(DBRoute.log, sb.toString(), new ResultSetHandler<List<Map<String, Object>>>() {

            @Override
            public List<Map<String, Object>> handle(final ResultSet rs) throws Exception {

                // The capacity of 1 only sizes the list at the start, and it grows as rows arrive.
                // No matching rows gives an empty list.
                final List<Map<String, Object>> list = new ArrayList<>(1);
                Map<String, Object> map = null;
                while (rs.next()) {
                    map = new HashMap<>();
                    map.put("id", rs.getLong("fid"));
                    map.put("busi_type", rs.getString("fbusi_type"));
                    map.put("pre_data", rs.getString("fpre_data"));
                    map.put("after_data", rs.getString("fafter_data"));
                    list.add(map);
                }

                return list;
            }
        });
    }

    /**
     * 保存日志差异内容
     */
    public static void genDiffContent(final Long fid, final String diffContent) {

        // Writes the diff text and the done flag in one statement, so the row no longer matches
        // the fhas_gendiff = '0' filter.
        final StringBuilder sql = new StringBuilder(
            "update t_perm_log set fdiff_content = ?, fhas_gendiff = '1' where fid = ? ");
        final Object[] params = new Object[] {diffContent, fid,};
        DB.execute(DBRoute.log, sql.toString(), params);
    }

    /**
     * 更新差异处理成功后，更新状态
     */
    public static void updateHasGenDiff(final Long fid, String genDiffResult) {

        // Marks the row done and sets fmodify_time to the current local time. fgendiff_result is
        // written only when a non-empty result is passed.
        final StringBuilder sql =
            new StringBuilder("update t_perm_log set fhas_gendiff = '1', fmodify_time = ?");
        final List<Object> params = new ArrayList<>(3);
        params.add(LocalDateTime.now());
        if (!StringUtils.isEmpty(genDiffResult)) {
            // Keeps at most 300 characters, so a 450-character result stores characters 0 to 299.
            if (genDiffResult.length() > 300) {
                genDiffResult = genDiffResult.substring(0, 300);
            }
            sql.append(", fgendiff_result = ?");
            params.add(genDiffResult);
        }
        // Parameters are added in the same order as their placeholders: the time, then the
        // optional result, then fid.
        sql.append(" where fid = ? ");
        params.add(fid);
        DB.execute(DBRoute.log, sql.toString(), params.toArray());
    }

    /**
     * 日志差异内容generate，并保存DB
     */
    public static boolean genDiff2DB(final ExtHandleMsg extHandleMsg) {

        // Returns false when the message is invalid, its type is not PERM, or no rows are pending.
        // It returns true once every fetched row has been visited.
        final String logType = extHandleMsg.getLogType();
        final Integer num = extHandleMsg.getNum();
        if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
            log.info("GenDiffService.genDiff2DB, param invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
            return false;
        }

        final EnumBDLogType enumLogType = EnumBDLogType.getEnum(logType);
        // Only the PERM log type is processed here. Any other type, or an unknown one, is logged
        // and ignored.
        if (EnumBDLogType.PERM != enumLogType) {
            log.info("GenDiffService.genDiff2DB, EnumBDLogType invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
            return false;
        }

        final List<Map<String, Object>> list = getTopNRecordDB(num);
        if (CollectionUtils.isEmpty(list)) {
            log.info("GenDiffService.genDiff2DB, getTopNRecordDB is empty, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
            return false;
        }

        final String logTypeDesc = enumLogType.getDescri();
        try {
            String busiType;
            Long fid;
            String fpre_data;
            String fafter_data;
            EnumPermBusiType anEnum;
            String diffHandler;
            PermLogDiffHandler handler;
            for (final Map<String, Object> map : list) {

                busiType = (String)map.get("busi_type");
                anEnum = EnumPermBusiType.getEnum(busiType);
                // Rows with an unknown business type, or with a type that names no handler, are
                // skipped, and this method leaves their flag unchanged.
                if (null == anEnum) {
                    continue;
                }

                diffHandler = anEnum.getDiffHandler();
                if (StringUtils.isEmpty(diffHandler)) {
                    continue;
                }
                // The handler is looked up by the class name held on the business type enum. It
                // receives the row id and the raw before and after strings.
                handler = (PermLogDiffHandler)PermLogServiceFactory.getServiceByClassName(diffHandler);
                fid = (Long)map.get("id");
                fpre_data = (String)map.get("pre_data");
                fafter_data = (String)map.get("after_data");
                handler.genLogDiff(fid, fpre_data, fafter_data);
            }
            return true;
        } catch (Exception e) {
            log.error("GenDiffService.genDiff2DB error, [{}], 产生日志差异，并存储 DB, 异常!", logTypeDesc, e);
            throw new KDBizException(new ErrorCode("0", "GenDiffService.genDiff2DB error."));
        }
    }
}
