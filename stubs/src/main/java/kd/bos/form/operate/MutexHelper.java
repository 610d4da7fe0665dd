// Stand-in for the platform: the form's helper over the data mutex (kd.bos.mutex.DataMutex).
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;

public class MutexHelper {
    private static final String GROUP = "default_netctrl";

    /** Takes the lock of the operation on the object; false (and the reason in msg) when another holds it. */
    public static boolean requireMutex4BillController(IFormView view, String entityId, Object pkId, String operationKey,
            boolean isStrict, StringBuilder msg) {
        DataMutex mutex = DataMutex.create();
        boolean ok = mutex.require(String.valueOf(pkId), GROUP, entityId, operationKey, isStrict);
        java.util.Map<String, String> held = mutex.getLockInfo(String.valueOf(pkId), GROUP, entityId);
        if (view != null && held != null) {
            // the form that holds the lock may take it again; another form or user is refused
            ok = ok || view.getPageId().equals(held.get("pageid"));
            if (ok) {
                held.putIfAbsent("pageid", view.getPageId());
            }
        }
        if (!ok && msg != null) {
            msg.append("The data is locked by another user.");
        }
        return ok;
    }

    /** Takes the lock of the operation on the object (re-entrant only for the form that holds it). */
    public static boolean require(IFormView view, String entityId, Object pkId, String operationKey, StringBuilder msg) {
        return requireMutex4BillController(view, entityId, pkId, operationKey, true, msg);
    }

    public static boolean release(String entityId, String operationKey, String pkId) {
        return DataMutex.create().release(pkId, entityId, operationKey);
    }

    public static boolean require(String entityId, Object pkId, String operationKey, StringBuilder msg) {
        return require(entityId, pkId, operationKey, true, msg);
    }

    public static boolean require(String entityId, Object pkId, String operationKey, boolean isStrict, StringBuilder msg) {
        return requireMutex4BillController(null, entityId, pkId, operationKey, isStrict, msg);
    }
}
