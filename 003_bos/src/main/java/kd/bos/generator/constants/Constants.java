package kd.bos.generator.constants;

/**
 * Values shared by the generator's publisher and consumers.
 */
public interface Constants {

    /** Separates the key from the segment state in a segment-entry message. */
    String SPECIAL_SPLIT = "[Special_split]";

    /** The queue the segment entries are written through, in region base. */
    String MQ_REGION = "base";

    /**
     * Queue name of the segment-entry messages; the publisher and the consumer must both use this
     * name.
     */
    String MQ_QUEUE = "generator_number";

}
