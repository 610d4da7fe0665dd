// Stand-in for the platform: PictureField.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field {
}
