// Stand-in for the host platform's StyleCss: the size a form opens in (the stand-in opens no window, so it keeps none).
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
