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
}
