// Stand-in for the platform: IconField.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field {
}
