// Stand-in for the platform: CloseCallBack.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    /** The plugin (or its class name) told by closedCallBack, with the id of the action. */
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
