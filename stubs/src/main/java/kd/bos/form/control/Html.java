// Stand-in for the host platform's Html: a control that shows the HTML text it is given; the view keeps the text for a test to read.
package kd.bos.form.control;

public class Html extends Control {

    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
    }

    public String getConent() {
        return conent;
    }
}
