/*
 * Resolves the current tenant's Elasticsearch log settings for one log type and looks up the index
 * that type is currently writing to. The settings come from a JSON array held in a JVM system
 * property whose key includes the request's tenant id. The code picks the entry whose data-center
 * id equals the request's account id, then the first ES entry whose index template names the log
 * type, and decodes its password before returning it. Each getter below re-runs that lookup and
 * reads one field. hasDeployedEs combines the settings check with a query on the log database.
 */
package kd.bos.bd.log.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EsUtils {

    /**
     * Shared logger; only query failures in hasDeployedEs are written here.
     */
    private static Log log = LogFactory.getLog(EsUtils.class);

    /**
     * 检查当前租户是否开通ES,以及最近一条索引元数据对应的索引名称
     */
    public static Tuple<Boolean, String> hasDeployedEs(String logType){
        // The index table is queried only when a non-empty settings object was found, so a tenant
        // without ES settings skips the database entirely.
        JSONObject  esProperties = getTenantEsProperties(logType);
        if(esProperties != null && esProperties.size() > 0){
            StringBuilder sql = new StringBuilder();
            sql.append("select top 1, 0 fid, fname from ");
            sql.append("t_bdlog_index");
            sql.append(" where logtype= ? ");
            sql.append(" and fstatus='1' ");
            // Sorting by creation time, newest first, with a limit of one means only the most
            // recent active index for this log type is considered.
            sql.append(" order by fcreatetime desc ");
            DataSet dataSet = null;
            try {
                dataSet = DB.queryDataSet("kd.bos.permission.log.util.EsUtils", DBRoute.log, sql.toString(), new Object[]{logType});
                if (!dataSet.isEmpty()) {
                    // The first value is true only when a row exists; the name is read from column
                    // index 1 of that row.
                    return new Tuple(true, dataSet.next().getString(1));
                }
            }catch(Exception e){
                log.error("[{}], 查询索引元数据信息失败", EnumBDLogType.getDescriByType(logType), e);
                // A failed query is logged with the log type's description and reported the same
                // way as "not deployed", so callers cannot tell the two apart.
                return new Tuple(false,null);
            }finally {
                if(dataSet != null){
                    // The result set is closed on every path, including the early returns inside
                    // the try block.
                    dataSet.close();
                }
            }
        }
        return new Tuple(false,null);
    }

    /**
     * 获取租户ES配置
     */
    public static JSONObject getTenantEsProperties(String logType){
        // The property is parsed again on every call, so each getter returns a freshly built
        // object, and decodePwd never sees an already decoded password.
        String tenantInfo = System.getProperty(String.format("mc.tenant.%s.data", RequestContext.get().getTenantId()));
        JSONArray  jsonArray = JSONArray.parseArray(tenantInfo);
        if(jsonArray != null && jsonArray.size() > 0){
            String accountId = RequestContext.get().getAccountId();
            for(int i=0;i<jsonArray.size();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String dataCenterId = jsonObject.getString("datacenterid");
                JSONArray esConfig = jsonObject.getJSONArray("esloginfo");
                // Entries for other data centers are skipped. Only the first matching ES entry is
                // returned, following the array's order.
                if(accountId.equals(dataCenterId)){
                    if(jsonObject.containsKey("esloginfo") && esConfig!=null && esConfig.size() > 0){
                        for(int j=0;j < esConfig.size();j++){
                            JSONObject temp = esConfig.getJSONObject(j);
                            String indexTep = temp.getString("indexTep");
                            // The match is a substring test on the template, so the log type only
                            // has to appear after the fixed prefix somewhere in it.
                            if(indexTep != null && indexTep.contains("log_operation_log-"+logType)){
                                return  decodePwd(temp);
                            }
                        }

                    }
                }
            }
            // Either the account's data center has no entry or no template names this log type.
            return  null;
        }
        return  null;
    }

    /**
     * 获取当前租户的ES HOST
     */
    public static String getTenantEsHost(String logType){
        JSONObject properties = getTenantEsProperties(logType);
        if(properties != null ){
            return properties.getString("host");
        }
        return null;
    }


    /**
     * 获取当前租户的ES 协议类型
     */
    public static String getTenantEsSchema(String logType){
        JSONObject properties = getTenantEsProperties(logType);
        if(properties != null ){
            return properties.getString("schema");
        }
        return null;
    }


    /**
     * 获取当前租户的ES 用户名称
     */
    public static String getTenantEsUser(String logType){
        JSONObject properties = getTenantEsProperties(logType);
        if(properties != null ){
            return properties.getString("userName");
        }
        return null;
    }


    /**
     * 获取当前租户的ES 用户密码
     */
    public static String getTenantEsPwd(String logType){
        JSONObject properties = getTenantEsProperties(logType);
        if(properties != null ){
            return properties.getString("passwd");
        }
        return null;
    }


    /**
     * 获取当前租户的ES 端口
     */
    public static String getTenantEsPort(String logType){
        JSONObject properties = getTenantEsProperties(logType);
        if(properties != null ){
            return properties.getString("port");
        }
        return null;
    }

    /**
     * 获取当前租户的ES 索引模板
     */
    public static String getTenantEsIndexTep(String logType){
        JSONObject properties = getTenantEsProperties(logType);
        if(properties != null ){
            return properties.getString("indexTep");
        }
        return null;
    }


    /**
     * 获取当前租户的ES 创建策略
     */
    public static JSONObject getTenantEsIndexStrategy(String logType){
        JSONObject properties = getTenantEsProperties(logType);
        if(properties != null ){
            String temp = properties.getString("createStrategy");
            // The strategy is stored as a JSON string inside the settings and is parsed into an
            // object here.
            return JSON.parseObject(temp);
        }
        return null;
    }

    /**
     * Replaces the encoded password in place on the given object and returns that object. Entries
     * without a password are returned unchanged.
     */
    private static JSONObject decodePwd(JSONObject raw){
        if(raw.containsKey("passwd")){
            String pwd = raw.getString("passwd");
            raw.put("passwd", Encrypters.decode(pwd));
        }
        return raw;
    }
}
