// Stand-in for the platform: the design-time description of a container control (tab, panel, toolbar, split container).
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {
}
