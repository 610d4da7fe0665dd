// Stand-in for the platform: calls the yzj client's interface (chat, …) through the view's client actions.
package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    /** Asks the yzj client to run its interface method with the data (e.g. createAndChat with the open ids). */
    public void yzjInterface(String method, Map<String, Object> data) {
        Map<String, Object> param = new HashMap<>();
        param.put("method", method);
        param.put("data", data);
        getView().getService(IClientViewProxy.class).addAction("yzjInterface", param);
    }
}
