// Stand-in for the platform: RadioField.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field {
}
