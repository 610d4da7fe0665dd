package kd.bos.generator.constants.field;

/**
 * Fields of the segment entity (bos_signer_segment) and its entries.
 */
public interface SignerFieldConstants {

    /**
     * These lack the f prefix the table columns carry, e.g. curseq for fcurseq.
     */
    String KEY = "key";

    String CURSEQ = "curseq";

    String MAXSEQ = "maxseq";

    String SEGMENTLENGTH = "segmentlength";

    String DELETETAG = "deletetag";

}
