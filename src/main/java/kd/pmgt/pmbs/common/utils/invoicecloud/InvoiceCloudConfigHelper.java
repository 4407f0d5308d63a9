/*
 * The invoice cloud's configuration of an org, and the user key the invoice cloud issues for a signed
 * request. The invoice cloud's address is the setting pmbs.invoicecloud.server.
 */
package kd.pmgt.pmbs.common.utils.invoicecloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceCloudConfigHelper {
    private static final Log log = LogFactory.getLog(InvoiceCloudConfigHelper.class);

    /** 发票云配置: one record per org (org, firmname, taxregnum, client_id, client_secret). */
    private static final String CONFIG_ENTITY = "pmbs_invoicecloudcfg";

    /**
     * The invoice cloud's address (ending in "/"), from the setting pmbs.invoicecloud.server.
     */
    public static String getServerUrl() {
        return System.getProperty("pmbs.invoicecloud.server");
    }

    /**
     * The invoice cloud configuration of the org, or null when the org has none.
     */
    public static DynamicObject getConfigByAws(DynamicObject org) {
        return BusinessDataServiceHelper.loadSingle(CONFIG_ENTITY, "org, firmname, taxregnum, client_id, client_secret",
                new QFilter[]{new QFilter("org", "=", org.getPkValue())});
    }

    /**
     * Posts the signed request to the invoice cloud; returns the user key it issues, its error text
     * (ending in "error") when it refuses, or null when it cannot be reached.
     */
    public static String getUserKey(Map<String, Object> param) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + "userkey").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(param).getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject reply = JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            return reply.containsKey("userKey") ? reply.getString("userKey") : reply.getString("message");
        } catch (IOException e) {
            log.error("getUserKey", e);
            return null;
        }
    }
}
