// Stand-in for the platform: ParentBasedataProp.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
