// Stand-in for the host platform's UploadListener: hears the files a user uploads to a form's attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
