/*
 * Names for the config, segment and compensator stores, each given as a bos_ tag and a t_ table
 * name, plus the table name for segment entries.
 */
package kd.bos.generator.constants;

public interface TableConstants {

    String CONFIG_TABLE_TAG = "bos_signer_config";
    String CONFIG_TABLE_NAME = "t_signer_config";
    String SEGMENT_TABLE_TAG = "bos_signer_segment";
    String SEGMENT_TABLE_NAME = "t_signer_segment";
    String SEGMENT_ENTRY_TABLE_NAME = "t_signer_segmententry";
    String COMPENSATOR_TABLE_TAG = "bos_signer_compensator";
    String COMPENSATOR_TABLE_NAME = "t_signer_compensator";

}
