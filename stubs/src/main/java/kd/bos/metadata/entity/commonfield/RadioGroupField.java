// Stand-in for the platform: RadioGroupField.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field {
}
