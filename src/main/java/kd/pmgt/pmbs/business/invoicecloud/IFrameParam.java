/*
 * The addresses a form embeds for the invoice cloud: its import page, and the socket page through
 * which the picked invoices come back.
 */
package kd.pmgt.pmbs.business.invoicecloud;

public class IFrameParam {

    private final String url;
    private final String socketUrl;

    public IFrameParam(String url, String socketUrl) {
        this.url = url;
        this.socketUrl = socketUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getSocketUrl() {
        return socketUrl;
    }
}
