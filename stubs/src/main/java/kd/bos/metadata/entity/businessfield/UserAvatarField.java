// Stand-in for the platform: UserAvatarField.
package kd.bos.metadata.entity.businessfield;

public class UserAvatarField extends kd.bos.metadata.entity.commonfield.Field {
}
