/*
 * Embeds an invoice cloud import page in this form and passes the invoices the user picks back to
 * the parent form. Before data binding, the plugin reads companyId, billNo and billId from the
 * form's custom parameters. It loads the company's invoice cloud configuration, requests a user
 * key signed with the client credentials, and asks InvoiceForPCServiceImpl for a page URL and a
 * socket URL. The socket URL goes into the iframewebsocket control, and the page URL goes into an
 * iframe written into the htmlap control. When the embedded page raises the selectInvoice custom
 * event, the JSON message is checked and handed to the parent, and then the view closes.
 */
package kd.pmgt.pmbs.formplugin.invoicecloud;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.invoicecloud.IFrameParam;
import kd.pmgt.pmbs.business.invoicecloud.ImportInvoiceParam;
import kd.pmgt.pmbs.business.invoicecloud.exception.InvoiceCloudException;
import kd.pmgt.pmbs.common.utils.invoicecloud.InvoiceCloudConfigHelper;
import kd.pmgt.pmbs.common.utils.invoicecloud.MD5;
import kd.pmgt.pmbs.mservice.impl.invoicecloud.InvoiceForPCServiceImpl;

import net.sf.json.JSONObject;

/**
 * 发票云导入页面插件
 */
public class InvoiceCloudPagePlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(InvoiceCloudPagePlugin.class);
    /** socket-iframe控件标识 */
    private static final String IFRAME_WEB_SOCKET = "iframewebsocket";

    /**
     * One service instance per plugin instance, used only when building the iframe parameters in
     * selectInvoice.
     */
    private InvoiceForPCServiceImpl invoiceForPCService = new InvoiceForPCServiceImpl();

    /**
     * customEvent compares incoming event names with this value ignoring case.
     */
    private static final String SELECT_INVOICE = "selectInvoice";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The iframe sources are set here on every open; if validation fails, only an error
        // notification is shown and both iframe controls keep no source.
        selectInvoice(this.getView());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String msg = e.getEventArgs();
        if (SELECT_INVOICE.equalsIgnoreCase(eventName)) {
            // 校验发票导入结果
            JSONObject msgData = JSONObject.fromObject(msg);
            // The message must carry a boolean success field; when it is false, a business
            // exception stops the flow, so nothing is returned to the parent and the view stays
            // open.
            Boolean isSuccess = (Boolean)msgData.opt("success");
            if(!isSuccess){
                throw new KDBizException(ResManager.loadKDString("发票导入失败。","InvoiceCloudPagePlugin_0","pmgt-pmbs-formplugin",new Object[0]));
            }
            // The parent receives the original message text unchanged, not the parsed JSON object.
            this.getView().returnDataToParent(msg);
            this.getView().close();
        }
    }


    /**
     * iFrame页面加载
     * 通过iframe加载发票云的导入页面
     */
    private void selectInvoice(IFormView view) {
        // 获取当前用户信息
        long userId = RequestContext.get().getCurrUserId();
        // 所属公司
        String companyId = getParam("companyId");
        // getParam turns a missing or null parameter into an empty string, so this blank check
        // also covers an absent companyId.
        if (StringUtils.isBlank(companyId)) {
            getView().showErrorNotification(ResManager.loadKDStringExt("导入失败，导入发票前需要先选择所属的公司。","InvoiceCloudPagePlugin_1","pmgt-pmbs-formplugin",new Object[0]));
            return;
        }
        // 单据编号
        if (StringUtils.isBlank(getParam("billNo"))) {
            getView().showErrorNotification(ResManager.loadKDStringExt("导入失败，单据编号不能为空。","InvoiceCloudPagePlugin_2","pmgt-pmbs-formplugin",new Object[0]));
            return;
        }
        // 所属公司
        DynamicObject company = BusinessDataServiceHelper.loadSingle(Long.parseLong(companyId), "bos_org");
        // 发票云配置
        DynamicObject cfg = InvoiceCloudConfigHelper.getConfigByAws(company);
        String billNo = getParam("billNo");
        // 获取userKey
        String userKey = getUserKey(String.valueOf(userId), billNo, cfg);
        // A key counts as valid only when it is non-null and does not end in "error"; any other
        // result is logged and shown as a generic interface error.
        if (userKey != null && !userKey.endsWith("error")) {
            // 1、构造导入参数对象ImportInvoiceParam
            ImportInvoiceParam params = new ImportInvoiceParam();
            params.setOrg(company);
            params.setInvoiceCloudConfig(cfg);
            if (StringUtils.isNotBlank(billNo))
                params.setBillNo(billNo);
            String billId = getParam("billId");
            // billId is optional, and the parameter object leaves it unset when it is blank.
            if (StringUtils.isNotBlank(billId))
                params.setBillId(billId);
            params.setUserKey(userKey);
            // 2、通过param参数对象，得到参数类
            IFrameParam frameParam;
            try {
                frameParam = invoiceForPCService.getFrameParam(params, view);
            } catch (InvoiceCloudException e) {
                // The user sees this localized message in place of the service exception.
                throw new KDBizException(ResManager.loadKDString("打开发票云导入界面失败，请联系管理员。","InvoiceCloudPagePlugin_4","pmgt-pmbs-formplugin",new Object[0]));
            }

            IFrame socketIFrame = this.getControl(IFRAME_WEB_SOCKET);
            // The socket iframe gets its source before the import page is rendered.
            socketIFrame.setSrc(frameParam.getSocketUrl());
            // 3、把发票云导入页面返回显示
            showURL(frameParam.getUrl());
        }else {
            log.error("selectInvoice: [userKey]:{}",userKey);
            getView().showErrorNotification(ResManager.loadKDStringExt("请求发票云接口时发生异常，请联系管理员。","InvoiceCloudPagePlugin_3","pmgt-pmbs-formplugin",new Object[0]));
        }
    }

    /**
     * 显示iframe页面
     */
    private void showURL(String url) {
        Html htmlAp = this.getControl("htmlap");
        // The url is placed verbatim inside the single-quoted src attribute.
        String htmlContent = "<iframe id='invoicepageframe' style='width:100%;" + "border:0px;' src='" + url + "' ></iframe>";
        htmlAp.setConent(htmlContent);
    }


    /**
     * 唯一码
     * @param userId 用户标识
     * @param billNo 单据编号
     * @param cfg 发票云参数
     * @return 唯一码
     */
    private String getUserKey(String userId, String billNo, DynamicObject cfg) {
        Map<String, Object> param = new HashMap<>(10);
        // The timestamp is kept as one string, so exactly the same text is used in the signature
        // and in the request map.
        Object timestamp = String.valueOf(System.currentTimeMillis());
        String firmName = cfg.getString("firmname");
        String tin = cfg.getString("taxregnum");
        String client_id = cfg.getString("client_id");
        String client_secret = cfg.getString("client_secret");
        // The signature is md5crypt of client_id, client_secret and timestamp joined in that
        // order; for example, "a", "b" and "1700" become md5crypt("ab1700"). The secret itself is
        // never put into the map.
        String rawSign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(rawSign);
        param.put("timestamp", timestamp);
        param.put("client_id", client_id);
        param.put("tin", tin);
        param.put("ghf_mc", firmName);
        param.put("eid",userId);
        param.put("sign",sign);
        // A blank billNo falls back to "0", and the same value is also sent as bxd_key.
        param.put("billNumber",StringUtils.defaultIfBlank(billNo, "0"));
        param.put("bxd_key",StringUtils.defaultIfBlank(billNo, "0"));

        // This is a Long from System.nanoTime, so it varies between calls.
        param.put("random",System.nanoTime());
        param.put("ticketParam","11111");
        param.put("billType","");

        log.error("getUserKey，ticketParam:{}",param.get("ticketParam").toString());

        // The helper performs the actual request; the caller decides from the returned text
        // whether it succeeded.
        return InvoiceCloudConfigHelper.getUserKey(param);
    }

    /**
     * 获取页面参数数据
     * @param key 参数key
     * @return 参数值，不存在时返回空串
     */
    private String getParam(String key) {
        FormShowParameter iFormShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = iFormShowParameter.getCustomParams();
        // An empty string is returned when the map is null or empty, when it lacks the key, or
        // when the key maps to null; otherwise the value's toString is returned.
        if (null == customParams || customParams.isEmpty() || !customParams.containsKey(key)) {
            return "";
        } else {
            Object object = customParams.get(key);
            if (null == object)
                return "";
            else
                return object.toString();
        }
    }
}
