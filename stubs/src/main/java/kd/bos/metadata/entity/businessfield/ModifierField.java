// Stand-in for the platform: ModifierField.
package kd.bos.metadata.entity.businessfield;

public class ModifierField extends kd.bos.metadata.entity.commonfield.Field {
}
