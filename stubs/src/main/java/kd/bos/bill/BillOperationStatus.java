// Stand-in for the platform: BillOperationStatus.
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT, VIEW, SUBMIT, AUDIT }
