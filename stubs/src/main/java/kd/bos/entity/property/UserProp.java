// Stand-in for the platform: UserProp.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
