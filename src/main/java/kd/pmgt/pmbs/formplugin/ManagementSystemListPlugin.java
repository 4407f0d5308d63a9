/*
 * Controls the list of management system bills so that an entry's file-name cell is a hyperlink
 * only when the bill is in CHECKED status and published, and turns a click on that link into a
 * download. packageData runs for each cell as rows are formatted. billListHyperLinkClick reloads
 * the clicked entry, looks up its fileid among bos_attachment records, and downloads the file at
 * the full URL from UrlService.
 */
package kd.pmgt.pmbs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ManagementSystemListPlugin extends AbstractPmbsListPlugin {

	public void packageData(PackageDataEvent evt) {
		//仅已审核并已发布状态下，文件名称有超链接
		String billStatus = evt.getRowData().getString("billstatus");
		//暂存
		if(StatusEnum.TEMPSAVE.getValue().equals(billStatus)) {
			// A cell counts as the file-name cell when its formatted value equals the row's
			// entryentity.filename; adding that column's key removes its link.
			if(evt.getFormatValue() != null && evt.getFormatValue().equals(evt.getRowData().get("entryentity.filename"))) {
				evt.getNoLinkKey().add(((ColumnDesc) evt.getSource()).getKey());
			}
			return;
		}
		//未审核或未发布时去掉超链接
		boolean published = evt.getRowData().getBoolean("publishstatus");
		// Outside TEMPSAVE, the link is removed unless the status is CHECKED and publishstatus is
		// true.
		if((!StatusEnum.CHECKED.getValue().equals(billStatus) || !published)
				&& evt.getFormatValue() != null && evt.getFormatValue().equals(evt.getRowData().get("entryentity.filename"))) {
			evt.getNoLinkKey().add(((ColumnDesc) evt.getSource()).getKey());
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if(args.getFieldName().equals("filename")) {
			BillListHyperLinkClickEvent billListHyperLinkClickEvent =  (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
			ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
			// Loads only the clicked bill and entry, matched by the row's primary key and entry
			// primary key.
			QFilter filter = new QFilter("id", "=", currentRow.getPrimaryKeyValue()).and("entryentity.id", "=", currentRow.getEntryPrimaryKeyValue());
			DynamicObject dys = BusinessDataServiceHelper.loadSingle("pmbs_managementsystem", "id,entryentity,entryentity.fileid,entryentity.fileurl", new QFilter[] {filter});
			DynamicObjectCollection cols = dys.getDynamicObjectCollection("entryentity");
			String fileId = null;
			for(DynamicObject entryEntity : cols) {
				// Keys are compared as strings, because the list row and the loaded entry may hold
				// the id as different types.
				if(currentRow.getEntryPrimaryKeyValue().toString().equals(entryEntity.getString("id"))) {
					fileId= entryEntity.getString("fileid");
					break;
				}
			}
			if(fileId != null) {
				QFilter filter2 = new QFilter("fnumber","=",fileId);
				DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment", "ffileid", new QFilter[] {filter2});
				String url = attachment == null ? null : attachment.getString("ffileid");
				if(url != null) {
					String fullUrl = UrlService.getAttachmentFullUrl(url);
					getView().download(fullUrl);
				}
			}
			// Every click on filename is cancelled, even when no file is found, so the default
			// hyperlink action never runs for this column.
			args.setCancel(true);
			return ;
		}
	}
}
