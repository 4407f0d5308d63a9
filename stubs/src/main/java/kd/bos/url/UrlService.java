// Stand-in for the host platform's UrlService: the full address of a stored attachment, on this machine's attachment server.
package kd.bos.url;

public class UrlService {

    /** The attachment server's address; the setting kd.bos.attachment.server, this machine by default. */
    public static String getAttachmentFullUrl(String path) {
        String server = System.getProperty("kd.bos.attachment.server", "http://localhost:8080/attachment/");
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
