// Stand-in for the platform: a progress bar; while started, the client polls it and its listeners report the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;

    public void addProgressListener(ProgresssListener l) { listeners.add(l); }
    public void start() { started = true; }
    public void stop() { started = false; }
    public boolean isStarted() { return started; }
    public int getProgress() { return progress; }

    /** Shows the percentage done. */
    public void setPercent(int percent) { this.progress = percent; }

    /** One poll of the client: the listeners set the progress. */
    public int poll() {
        kd.bos.host.Forms.renew(getView());
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        progress = e.getProgress();
        return progress;
    }

    @Override
    public String describe() {
        return "progress " + progress + (started ? " (running)" : "");
    }
}
