/*
 * Lets the user upload a file and hands its location back to the calling form, or download an
 * empty Excel import template for project team members. registerListener attaches the plugin to
 * the attachment panel, and upload stores the first uploaded file's URL in the page cache. The
 * confirm operation then reads that cached URL, so an upload must happen before confirm. The
 * template is built from the header labels and column keys, with the name column marked as
 * required and the file and sheet names taken from the form's custom parameters.
 */
package kd.pmgt.pmbs.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

public class ProjTeamImportExcelPlugin extends AbstractFormPlugin implements UploadListener {

    public static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    /**
     * Page cache key that upload writes and the confirm branch of afterDoOperation reads; it is
     * the only link between the two handlers.
     */
    private static final String KEY_URLCACHE = "uploadfileurl";

    public static final String OPERATE_CONFIRM = "confirm";
    public static final String OPERATE_DOWNLOADTEMPLATE = "downloadtemplate";
    public static final String OPERATE_CLOSE = "close";

    // 表头部分
    private String[] header = {ResManager.loadKDString("姓名", "ProjTeamImportExcelPlugin_0", "pmgt-pmbs-formplugin", new Object[0])
            , ResManager.loadKDString("角色", "ProjTeamImportExcelPlugin_1", "pmgt-pmbs-formplugin", new Object[0])
            , ResManager.loadKDString("联系电话", "ProjTeamImportExcelPlugin_2", "pmgt-pmbs-formplugin", new Object[0])
            , ResManager.loadKDString("工号", "ProjTeamImportExcelPlugin_3", "pmgt-pmbs-formplugin", new Object[0])
            , ResManager.loadKDString("人员类型", "ProjTeamImportExcelPlugin_4", "pmgt-pmbs-formplugin", new Object[0])
            , ResManager.loadKDString("备注", "ProjTeamImportExcelPlugin_5", "pmgt-pmbs-formplugin", new Object[0])
    };

    /**
     * Paired with header by position, so member goes with the first label and note with the sixth;
     * both arrays must keep the same length and order.
     */
    private String[] COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl(KEY_ATTACHMENTPANEL);
        // Without this registration upload is never called and confirm always reports that no file
        // was uploaded.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Returns without touching the cache, so a URL cached by an earlier upload stays in place.
        if (urls == null || urls.length < 1) {
            return;
        }
        // Only the first uploaded entry is kept, and a later upload overwrites the cached URL;
        // each entry is read as a map holding a url value.
        String url = (String) ((Map<?, ?>) urls[0]).get("url");
        this.getPageCache().put(KEY_URLCACHE, url);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case OPERATE_CONFIRM: {
                String url = this.getPageCache().get(KEY_URLCACHE);
                // A missing URL and a blank or whitespace-only one are both treated as not
                // uploaded, and the form stays open.
                if (url == null || "".equals(url.trim())) {
                    getView().showTipNotification(ResManager.loadKDString("未上传文件。", "ProjTeamImportExcelPlugin_6", "pmgt-pmbs-formplugin", new Object[0]));
                    break;
                }
                // The parent receives only the URL string; reading the file's rows is left to the
                // parent.
                getView().returnDataToParent(url);
                getView().invokeOperation(OPERATE_CLOSE);
                break;
            }

            case OPERATE_DOWNLOADTEMPLATE: {
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                String fileName = (String) customParams.get("fileName");
                String sheetName = (String) customParams.get("sheetName");
                // 设置必填列
                List<String> mustFillColumn = new ArrayList<>();
                // Uses the same resource key as the first header label, so the required mark
                // matches that column's text.
                mustFillColumn.add(ResManager.loadKDString("姓名", "ProjTeamImportExcelPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                // Empty data, so the template holds only the header row.
                JSONArray data = new JSONArray();
                String downloadUrl = POIHelper.exportExcel(fileName, sheetName, header, COLUMNKEY, mustFillColumn, data);
                getView().download(downloadUrl);
                break;
            }
        }
    }
}
