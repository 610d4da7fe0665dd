/*
 * Holds one message's source text with its resource id and system type, and resolves it to the
 * current request's language.
 */
package kd.bos.base.utils.msg;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * @Description: BOS多语言加载
 */
public class MultiLangEnumBridge {

    private String description;
    private String resourceId;
    private String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * When the request language is zh_CN, the stored description is returned directly. Otherwise
     * the description, resource id and system type go to ResManager.loadKDString with no format
     * arguments.
     */
    public String loadKDString() {
        if (Lang.zh_CN == RequestContext.get().getLang()) {
            return this.description;
        }
        return ResManager.loadKDString(description, this.resourceId, this.systemType, new Object[0]);
    }

}
