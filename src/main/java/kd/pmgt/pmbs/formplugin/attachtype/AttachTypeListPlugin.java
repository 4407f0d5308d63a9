/*
 * Opens a document-type record's attachments when its attachment-name column is clicked in the
 * list. The handler loads the clicked row's full record by primary key and bill form id, and reads
 * the stored url of each attachment entry. It turns each url into a full address and opens it in
 * the view. The list's default hyperlink action is cancelled for this column only.
 */
package kd.pmgt.pmbs.formplugin.attachtype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.formplugin.AbstractPmbsListPlugin;

/**
 * @Description 文档类型插件
 */
public class AttachTypeListPlugin extends AbstractPmbsListPlugin {

    /**
     * 列表超链接点击事件
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        String fieldName =   args.getFieldName();
        Object attachTypeId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = billList.getBillFormId();
        if ("attachmentfield_name".equals(fieldName)){
            DynamicObject attachType = BusinessDataServiceHelper.loadSingle(attachTypeId,billFormId);
            DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
            // The array is sized to the collection so urls are filled by index. With no
            // attachments nothing opens, but the default action is still cancelled.
            String[] urls = new String[attachments.size()];
            if (attachments.size() > 0){
                for (int i = 0;i < attachments.size();i++){
                    DynamicObject attachment = attachments.get(i);
                    DynamicObject attachmentOb=attachment.getDynamicObject("fbasedataid");
                    urls[i] = attachmentOb.getString("url");
                }
                for (String url : urls) {
                    String fullUrl = UrlService.getAttachmentFullUrl(url);
                    getView().openUrl(fullUrl);
                }
            }
            // Cancelling stops the list's usual hyperlink handling for this column; clicks on
            // other columns fall through untouched.
            args.setCancel(true);
        }
    }
}
