/*
 * Key prefixes for the generator's cache entries, each built on IDGEN_SIGNER_; for example,
 * KEY_PREFIX_CURSEQ evaluates to IDGEN_SIGNER_CURSEQ_.
 */
package kd.bos.generator.constants;

public interface RedisConstants {

  String KEY_PREFIX = "IDGEN_SIGNER_";

  String KEY_PREFIX_CONFIG = KEY_PREFIX + "CONFIG_";

  String KEY_PREFIX_CURSEQ = KEY_PREFIX+"CURSEQ_";
  String KEY_PREFIX_MAXSEQ = KEY_PREFIX+"MAXSEQ_";
  String KEY_PREFIX_SEGMENTLENGTH = KEY_PREFIX+"SEGMENTLENGTH_";

  String KEY_PREFIX_VERSION = KEY_PREFIX+"VERSION_";

  String KEY_PREFIX_COMPENSATE_TAG = KEY_PREFIX+"COMPENSATE_";

  String KEY_PERFIX_PERHEAT_TAG = KEY_PREFIX+"PERHEAT_";

}
