// Stand-in for the platform: turns a message into the bytes sent to the MQ server (JSON, UTF-8).
package kd.bos.mq.support;

import com.alibaba.fastjson.JSON;

public class MessageSerde {
    private static final MessageSerde INSTANCE = new MessageSerde();

    public static MessageSerde get() {
        return INSTANCE;
    }

    public byte[] encode(Message message) {
        return JSON.toJSONBytes(message);
    }

    /** A message read back from the server's bytes; a body of a project class comes back as that class, others as JSON. */
    public Message decode(byte[] bytes) {
        com.alibaba.fastjson.JSONObject o = JSON.parseObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
        Message message = new Message();
        Object body = o.get("body");
        String type = o.getString("bodyType");
        if (body instanceof com.alibaba.fastjson.JSONObject && type != null && type.startsWith("kd.")) {
            try {
                body = ((com.alibaba.fastjson.JSONObject) body).toJavaObject(Class.forName(type));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("unknown message body type " + type, e);
            }
        }
        message.setBody(body);
        message.setInnerId(o.getLongValue("innerId"));
        message.setConsumeSynchronizeTag(o.getString("consumeSynchronizeTag"));
        return message;
    }
}
