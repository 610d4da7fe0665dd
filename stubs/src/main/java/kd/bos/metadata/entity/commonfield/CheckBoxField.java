// Stand-in for the platform: CheckBoxField.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
