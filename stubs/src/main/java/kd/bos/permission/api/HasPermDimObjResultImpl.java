// Stand-in for the platform: the dimension objects a user has permission on; serialised as JSON for the caches.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HasPermDimObjResultImpl implements HasPermDimObjResult, Serializable {
    private static final long serialVersionUID = 1L;

    private boolean allDimObjPerm;
    private List<Long> hasPermDimObjs;

    public HasPermDimObjResultImpl() {
        this(false, new ArrayList<>());
    }

    public HasPermDimObjResultImpl(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs == null ? new ArrayList<>() : hasPermDimObjs;
    }

    @Override
    public boolean hasAllDimObjPerm() { return allDimObjPerm; }

    @Override
    public List<Long> getHasPermDimObjs() { return hasPermDimObjs; }

    public String toSerializeStr() {
        JSONObject o = new JSONObject();
        o.put("all", allDimObjPerm);
        o.put("ids", hasPermDimObjs);
        return o.toJSONString();
    }

    public static HasPermDimObjResultImpl fromSerializeStr(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        JSONObject o = JSON.parseObject(str);
        List<Long> ids = o.getJSONArray("ids") == null ? new ArrayList<>() : o.getJSONArray("ids").toJavaList(Long.class);
        return new HasPermDimObjResultImpl(o.getBooleanValue("all"), ids);
    }
}
