// Stand-in for the platform: the base of views (forms and lists).
package kd.bos.mvc.base;

public abstract class BaseView implements kd.bos.form.IFormView {
}
