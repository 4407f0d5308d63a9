// Stand-in for the host platform's IFrame: a control that shows the page at its source address; the view keeps the address for a test to read.
package kd.bos.form.control;

public class IFrame extends Control {

    private String src;

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }
}
