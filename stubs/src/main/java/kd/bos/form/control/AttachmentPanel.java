// Stand-in for the host platform's AttachmentPanel: a form's upload panel; a test or the example uploads files to it as a user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user uploads files (URLs of the temporary file store): the listeners hear one map with "url" per file. */
    public void upload(String... urls) {
        Object[] files = new Object[urls.length];
        for (int i = 0; i < urls.length; i++) {
            files[i] = Collections.singletonMap("url", urls[i]);
        }
        UploadEvent event = new UploadEvent(this, files);
        ((FormView) getView()).guard(() -> uploadListeners.forEach(listener -> listener.upload(event)));
    }
}
