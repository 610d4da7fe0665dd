package kd.bos.generator.segment;

/**
 * The state of a key's cached segment, which decides whether a new segment is released: NORMAL
 * (keep issuing), INIT_OR_DOWNTIME (nothing cached: first use or the cache was lost), CRITICAL (the
 * next step passes the segment end) and PREHEAT (enough of the segment is used to fetch the next
 * one ahead).
 */
public enum ReleaseTypeEnum {

    NORMAL,

    INIT_OR_DOWNTIME,

    CRITICAL,

    /**
     * With a segment of 100, the 11th number (10 used) fetches the next segment ahead.
     */
    PREHEAT

}
