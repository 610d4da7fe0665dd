/*
 * Base consumer for generator messages: it splits each body on the [Special_split] marker into a
 * key and a JSON SegmentInfo, passes both to the subclass's process method, and then acknowledges
 * the message.
 */
package kd.bos.generator.mq;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.regex.Pattern;

import kd.bos.db.DBRoute;
import kd.bos.generator.common.SegmentInfo;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public abstract class Consumer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        try {
            String str = (String) body;
            // Pattern.quote makes the brackets literal, so they are not read as a regex character
            // class.
            String[] messageArr = str.split(Pattern.quote("[Special_split]"));
            process(messageArr[0], JSON.parseObject(messageArr[1], SegmentInfo.class));
            acker.ack(messageId);
        } catch (Throwable e) {
            // An IOException discards the message; any other failure, including a body without the
            // marker, denies it.
            boolean discard = e instanceof IOException;
            if (discard) {
                acker.discard(messageId);
            } else {
                acker.deny(messageId);
            }
        }

    }

    @Override
    public String getRouteKey() {
        return DBRoute.basedata.getRouteKey();
    }

    protected abstract void process(String key, SegmentInfo segmentInfo);

}
