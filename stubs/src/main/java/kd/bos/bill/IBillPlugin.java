// Stand-in for the platform: the mark of a bill form's plugin.
package kd.bos.bill;

public interface IBillPlugin extends kd.bos.form.plugin.IFormPlugin {
}
