// Stand-in for the platform: AbstractBasePlugIn.
package kd.bos.base;

public abstract class AbstractBasePlugIn extends kd.bos.bill.AbstractBillPlugIn {
}
