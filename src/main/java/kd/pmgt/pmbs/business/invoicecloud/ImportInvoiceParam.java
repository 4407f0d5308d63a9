/*
 * What the invoice cloud's import page is opened for: the org and its invoice cloud configuration,
 * the bill (number and, when it has one, id) and the user key the invoice cloud issued.
 */
package kd.pmgt.pmbs.business.invoicecloud;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportInvoiceParam {

    private DynamicObject org;
    private DynamicObject invoiceCloudConfig;
    private String billNo;
    private String billId;
    private String userKey;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getInvoiceCloudConfig() {
        return invoiceCloudConfig;
    }

    public void setInvoiceCloudConfig(DynamicObject invoiceCloudConfig) {
        this.invoiceCloudConfig = invoiceCloudConfig;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
