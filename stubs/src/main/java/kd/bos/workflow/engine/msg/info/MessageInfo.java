// Stand-in for the platform: a message of the message centre — title, content, receivers and type.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Holds a message's fields as plain values; the receiver list starts empty, and the setters keep
 * whatever they are given.
 */
public class MessageInfo {
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTICE = "notice";

    private String title;
    private String content;
    private List<Long> userIds = new ArrayList<>();
    private String type;
    private ILocaleString messageTag;
    private String entityNumber;
    private String contentUrl;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public ILocaleString getMessageTag() { return messageTag; }
    public void setMessageTag(ILocaleString messageTag) { this.messageTag = messageTag; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
}
