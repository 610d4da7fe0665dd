package kd.bos.inte.formplugin;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 启用语言列表插件：启用语言修改后，用户确认刷新时刷新列表。
 */
public class EnabledLanguageListPlugin extends AbstractListPlugin {

    /**
     * One string serves as both the confirm's callback id and the key of the operation run on Yes.
     */
    private static final String CALLBACK_REFRESH = "refresh";

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the "refresh" confirm answered Yes reloads the list; any other answer does nothing.
        if (CALLBACK_REFRESH.equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            this.getView().invokeOperation(CALLBACK_REFRESH);
        }
    }
}
