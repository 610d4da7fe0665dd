package kd.bos.generator.constants;

/**
 * Lock names of the generator; the key follows the prefix.
 */
public interface SyncConstants {

    /**
     * The two prefixes differ, so a key's segment lock and its entry lock never share a name.
     */
    String LOCK_PREFIX_SEGMENT = "IDGEN_SIGNER_LOCK_SEGMENT_";

    String LOCK_PREFIX_SEGMENTENTITY = "IDGEN_SIGNER_LOCK_SEGMENTENTITY_";

}
