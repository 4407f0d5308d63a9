// Stand-in for the host platform's BeforeF7SelectListener: hears a lookup about to open on a base data field.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
