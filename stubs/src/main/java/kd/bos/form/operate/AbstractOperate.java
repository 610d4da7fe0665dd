// Stand-in for the platform: the base of the operations a form runs.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
