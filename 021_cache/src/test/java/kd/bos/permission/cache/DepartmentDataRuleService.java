package kd.bos.permission.cache;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/** A customer's data rule extension: users see the rows of the number the request names ("number" of the custom parameters). */
public class DepartmentDataRuleService {

    /**
     * Only customParam is read; the user, app, entity and item arguments play no part.
     */
    public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        return new QFilter("number", "=", customParam.get("number"));
    }
}
