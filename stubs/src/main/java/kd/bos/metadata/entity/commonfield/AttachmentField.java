// Stand-in for the platform: AttachmentField.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field {
}
