/*
 * Enum singleton that holds one publisher, created from base and generator_number when INSTANCE
 * initializes. publisher builds the key-marker-JSON format that Consumer splits, and sends it on
 * the basedata route.
 */
package kd.bos.generator.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DBRoute;
import kd.bos.generator.common.SegmentInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public enum Publisher {

    INSTANCE;

    private MessagePublisher pub;

    {
        pub = MQFactory.get().createSimplePublisher("base", "generator_number");
    }

    public void publisher(String key, SegmentInfo segmentInfo) {

        String message = key + "[Special_split]" + JSON.toJSONString(segmentInfo);

        // 基础数据库路由; the shared publisher stays open for the next send
        pub.publishInDbTranscation(DBRoute.basedata.getRouteKey(), message);
    }

}
