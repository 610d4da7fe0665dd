package kd.bos.generator.common;

/**
 * Why a signer could not hand out a number.
 */
public enum ErrorType {

    /** The configuration or segment of the key could not be read or written. */
    INIT_DB_ERRPR,

    /** The segment state could not be published to the segment-entry queue. */
    SEND_MQ_ERROR

}
