// Stand-in for the platform: told of files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);
}
