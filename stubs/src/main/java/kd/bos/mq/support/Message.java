// Stand-in for the platform: a message as it travels on the MQ server — body, ids, time and the sender's request context.
package kd.bos.mq.support;

import kd.bos.context.RequestContext;

public class Message {
    private Object body;
    private long innerId;
    private long messageTime;
    private String consumeSynchronizeTag;
    private RequestContext requestContext;

    public Object getBody() { return body; }
    public void setBody(Object body) { this.body = body; }
    public long getInnerId() { return innerId; }
    public void setInnerId(long innerId) { this.innerId = innerId; }
    public long getMessageTime() { return messageTime; }
    public void setMessageTime() { this.messageTime = System.currentTimeMillis(); }
    public String getConsumeSynchronizeTag() { return consumeSynchronizeTag; }
    public void setConsumeSynchronizeTag(String consumeSynchronizeTag) { this.consumeSynchronizeTag = consumeSynchronizeTag; }
    /** The body's class, sent along so the receiving side gets the body back as that class. */
    public String getBodyType() { return body == null ? null : body.getClass().getName(); }
    public RequestContext getRequestContext() { return requestContext; }
    public void setRequestContext(RequestContext requestContext) { this.requestContext = requestContext; }
}
