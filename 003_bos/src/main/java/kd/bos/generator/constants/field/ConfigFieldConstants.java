/*
 * Field names of a generator configuration record; CONFIG_SELECT_FIELD_COMB joins every field
 * except key into one comma-separated select list.
 */
package kd.bos.generator.constants.field;

public interface ConfigFieldConstants {

    String KEY = "key";

    String INITNUMBER = "initnumber";

    String STEP = "step";

    String SEGMENTLENGTH = "segmentlength";

    String ISCOMPENSATE = "iscompensate";

    String CONFIG_SELECT_FIELD_COMB = INITNUMBER + ", " + STEP + ", " + SEGMENTLENGTH + ", " + ISCOMPENSATE;

}
