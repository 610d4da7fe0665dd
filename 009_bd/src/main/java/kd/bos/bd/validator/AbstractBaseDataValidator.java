/*
 * Base for form-level validators: subclasses set view in their constructors and show their results
 * through it.
 */
package kd.bos.bd.validator;

import kd.bos.form.IFormView;

/**
 * 基础资料界面校验抽象类：校验结果通过所在界面提示
 */
public abstract class AbstractBaseDataValidator {

    /**
     * 发起校验的界面
     */
    protected IFormView view;

    public IFormView getView() {
        return view;
    }
}
