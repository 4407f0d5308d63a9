// Stand-in for the host platform's BeforeFilterF7SelectListener: hears a lookup about to open from a filter panel column.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
