package kd.bos.generator;

import kd.bos.generator.common.Result;
import kd.bos.generator.common.SegmentInfo;

/**
 * Issues numbers for a key.
 */
public interface Signer {

    /** The last number issued, without taking one. */
    Result read(String key);

    /** The next number, one configured step on. */
    Result get(String key);

    /** Takes num numbers at once; the result carries the last of them. */
    Result getBy(String key, int num);

    /** Records the state of the key's segment (the segment-entry queue). */
    Result sendMQ(String key, SegmentInfo segmentInfo);

}
