/*
 * Yunzhijia data source whose getErrorDataMap wraps a YzjData message under the ERROR key.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.org.yunzhijia.diff.IGetYzjData;
import kd.bos.yzj.model.YzjData;

public class GetYzjDataImpl implements IGetYzjData {
    @Override
    public Map<String, Object> getBizData() {
        return null;
    }

    public Map<String, Object> getErrorDataMap(YzjData data) {
        // Capacity is 1 because only the error entry is stored.
        Map<String, Object> errmap = new HashMap<>(1);
        errmap.put(ERROR, data.getMsg());
        return errmap;
    }
}
