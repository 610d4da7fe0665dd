// Stand-in for the platform: IConfirmCallBack.
package kd.bos.form;

public interface IConfirmCallBack {
}
