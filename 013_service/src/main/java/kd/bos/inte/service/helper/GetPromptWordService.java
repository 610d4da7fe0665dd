/*
 * Finds prompt words whose text contains a search term, for a given project number and language
 * code. For Chinese (zh_CN), the entries come from a UTF-8 properties file on the classpath. For
 * any other language, they come from translation rows in the base database. In both cases the
 * result maps each resource key to its matching text and is empty when nothing matches.
 */
package kd.bos.inte.service.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class GetPromptWordService {
    private static final Log logger = LogFactory.getLog(GetPromptWordService.class);

    public Map<String,String> getPromptWordByTerm(String number, String term, String lanNum) {

        logger.info("GetPromptWordService instanceId: " + Instance.getInstanceId());
        Map<String,String> result = new HashMap<>();
        String fileName = number+"_zh_CN.properties";
        try {

            // Any language code other than the zh_CN enum name takes the database path, and a null
            // code does too, so the classpath file is read only for Chinese.
            if(!Lang.zh_CN.name().equals(lanNum)){
                getPromptWordTran(result,number,term,lanNum);
                return result;
            }

            Properties properties = new Properties();
            InputStream is = getClass().getResourceAsStream("/resources/" + fileName);
            // A missing resource file is not treated as an error; the caller simply gets an empty
            // map.
            if(is == null){
                return result;
            }
            BufferedReader bf = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            properties.load(bf);
            Enumeration<Object> enu = properties.keys();
            while (enu.hasMoreElements()) {
                String key = (String)enu.nextElement();
                String value = (String)properties.get(key);
                // The match is a case-sensitive substring test, so an empty term matches every
                // entry.
                if(value.contains(term)){
                    result.put(key,value);
                }
            }
            return result;
        } catch (IOException e) {
            logger.error("getPromptWordByTerm.e:"+ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void getPromptWordTran(Map<String,String> result, String number, String term, String lanNum) {
        String sql = "SELECT fresid, ftranslation FROM t_int_promptwordtran_l WHERE fprojectnumber = ? AND flocaleid = ?";
        // The caller's map is filled in place; the map returned from the row handler is not used.
        DB.query(DBRoute.base, sql, new Object[]{number, lanNum}, rs -> {
            while (rs.next()) {
                String trans = rs.getString(2);
                if (trans.contains(term)) {
                    result.put(rs.getString(1), trans);
                }
            }
            return result;
        });
    }


}
