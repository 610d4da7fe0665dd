// Stand-in for the platform: AttachmentCountField.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field {
}
