/*
 * Builds the invoice cloud's import page address for an org, a bill and a user key, and the socket
 * page address that brings the picked invoices back to the form's page.
 */
package kd.pmgt.pmbs.mservice.impl.invoicecloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.form.IFormView;
import kd.pmgt.pmbs.business.invoicecloud.IFrameParam;
import kd.pmgt.pmbs.business.invoicecloud.ImportInvoiceParam;
import kd.pmgt.pmbs.business.invoicecloud.exception.InvoiceCloudException;
import kd.pmgt.pmbs.common.utils.invoicecloud.InvoiceCloudConfigHelper;

public class InvoiceForPCServiceImpl {

    /**
     * Builds server + "import?userKey=…&org=…&tin=…&billNo=…", with "&billId=…" added when a bill
     * id is set, and server + "socket?userKey=…&pageId=…". The configured server address is
     * appended to directly, so it must already end where the page names can follow. Both addresses
     * share the same encoded userKey, and the org key is appended without encoding.
     */
    public IFrameParam getFrameParam(ImportInvoiceParam param, IFormView view) throws InvoiceCloudException {
        try {
            String server = InvoiceCloudConfigHelper.getServerUrl();
            String userKey = "userKey=" + URLEncoder.encode(param.getUserKey(), "UTF-8");
            StringBuilder url = new StringBuilder(server).append("import?").append(userKey)
                    .append("&org=").append(param.getOrg().getPkValue())
                    .append("&tin=").append(URLEncoder.encode(param.getInvoiceCloudConfig().getString("taxregnum"), "UTF-8"))
                    .append("&billNo=").append(URLEncoder.encode(param.getBillNo(), "UTF-8"));
            if (param.getBillId() != null) {
                url.append("&billId=").append(URLEncoder.encode(param.getBillId(), "UTF-8"));
            }
            String socketUrl = server + "socket?" + userKey + "&pageId=" + URLEncoder.encode(view.getPageId(), "UTF-8");
            return new IFrameParam(url.toString(), socketUrl);
        } catch (UnsupportedEncodingException e) {
            throw new InvoiceCloudException(e.getMessage(), e);
        }
    }
}
