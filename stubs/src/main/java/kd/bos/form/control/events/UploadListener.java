// Stand-in for the host platform's UploadListener: the listener of a form's upload controls; no plug-in here calls or overrides any of its members.
package kd.bos.form.control.events;

public interface UploadListener {
}
