// Stand-in for the platform: a button.
package kd.bos.form.control;

public class Button extends Control {
    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    /** The operation the button runs (as its form registers it), or null. */
    public String getOperationKey() {
        return getView() instanceof kd.bos.form.AbstractFormView ? ((kd.bos.form.AbstractFormView) getView()).getButtonOperation(getKey()) : null;
    }

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** Files uploaded through the button (their file-service urls) reach its upload listeners. */
    public void upload(Object... urls) {
        kd.bos.host.Forms.renew(getView());
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, urls);
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
    }
}
