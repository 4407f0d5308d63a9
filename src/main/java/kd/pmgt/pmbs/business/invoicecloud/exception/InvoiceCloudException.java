/*
 * A failure to build the invoice cloud's page addresses.
 */
package kd.pmgt.pmbs.business.invoicecloud.exception;

public class InvoiceCloudException extends Exception {

    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
