// Stand-in for the platform: the controller of a form that tells it a child closed.
package kd.bos.mvc.form;

public interface IFormController {
    void formClosedCallBack(kd.bos.form.IFormView view);
}
