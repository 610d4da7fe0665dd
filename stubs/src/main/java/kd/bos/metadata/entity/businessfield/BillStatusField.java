// Stand-in for the platform: BillStatusField.
package kd.bos.metadata.entity.businessfield;

public class BillStatusField extends kd.bos.metadata.entity.commonfield.Field {
}
