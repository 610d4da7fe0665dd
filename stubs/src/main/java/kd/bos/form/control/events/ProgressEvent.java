// Stand-in for the platform: ProgressEvent.
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
}
