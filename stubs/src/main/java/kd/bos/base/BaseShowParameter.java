// Stand-in for the platform: BaseShowParameter.
package kd.bos.base;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {
}
