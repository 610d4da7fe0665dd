// Stand-in for the platform: PrintCountField.
package kd.bos.metadata.entity.businessfield;

public class PrintCountField extends kd.bos.metadata.entity.commonfield.Field {
}
