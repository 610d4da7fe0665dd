// Stand-in for the platform: names the plugin that answers a confirm box.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() { return callBackId; }
    public IFormPlugin getPlugin() { return plugin; }

    private IFormView view;

    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }
}
