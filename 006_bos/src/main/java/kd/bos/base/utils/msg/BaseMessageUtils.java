/*
 * Resolves message ids into localized text through caller-supplied maps of MultiLangEnumBridge
 * entries, with optional formatting and a field-label prefix. It also runs a callback while a form
 * view shows a loading indicator.
 */
package kd.bos.base.utils.msg;

import java.util.Map;

import kd.bos.base.utils.IBaseCallback;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * @Description: Message Util
 */
public class BaseMessageUtils {

    private static final String SPLIT_OBJECT = "：";

    /**
     * An id that is missing from the map comes back unchanged instead of raising an error.
     */
    public static String getMessage(Map<String, MultiLangEnumBridge> messageMap, String messageId) {
        MultiLangEnumBridge enumBridge = messageMap.get(messageId);
        if (enumBridge == null) {
            return messageId;
        }
        return enumBridge.loadKDString();
    }

    public static String getMessage(Map<String, MultiLangEnumBridge> messageMap, String messageId, Object... values) {
        MultiLangEnumBridge enumBridge = messageMap.get(messageId);
        if (enumBridge == null) {
            return messageId;
        }
        return String.format(enumBridge.loadKDString(), values);
    }

    public static String getMessageWithObj(Map<String, MultiLangEnumBridge> messageMap, String messageId, String fieldObj, Object... values) {
        MultiLangEnumBridge enumBridge = messageMap.get(messageId);
        if (enumBridge == null) {
            return messageId;
        }
        // With fieldObj "Name", template "%s is empty" and value "code", the result is "Name：code
        // is empty", joined by the full-width colon.
        return fieldObj + SPLIT_OBJECT + getMessage(messageMap, messageId, values);
    }

    public static void showLoading(IFormView view, IBaseCallback handler) {
        showLoading(view, "M00064", handler);
    }

    public static void showLoading(IFormView view, String messageId, IBaseCallback handler) {
        // A null view or null handler returns at once, so neither the indicator nor the handler
        // runs.
        if (view == null || handler == null) {
            return;
        }
        view.showLoading(new LocaleString(BaseMessage.getMessage(messageId)));
        // The finally block hides the indicator even when the handler throws.
        try {
            handler.handle();
        } finally {
            view.hideLoading();
        }
    }

}
