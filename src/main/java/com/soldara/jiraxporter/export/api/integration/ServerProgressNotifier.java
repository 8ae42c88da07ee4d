/*
 * Progress callback for document export that forwards only numeric progress to the bulk export
 * task registry, keyed by the process id in the progress info. Start, stop and status updates are
 * accepted and ignored.
 */
package com.soldara.jiraxporter.export.api.integration;

import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.jiraxporter.component.bulkexport.BulkExportManager;

public class ServerProgressNotifier implements ExportProgressManager{


	public void start(ExportProgressInfo progInfo) {
	}


	public void stop(ExportProgressInfo progInfo) {
	}


	public boolean updateProgress(ExportProgressInfo progInfo,
			int progress, ExportProgressStatus status) {
		// progInfo must be non-null, because its process id picks the bulk export task to update.
		BulkExportManager.getInstance().updateTaskProgress(progInfo.getProcessId(), progress);
		// Always reports success, so callers never see this notifier refuse an update.
		return true;
	}


	public void updateStatus(ExportProgressInfo progInfo,
			ExportProgressStatus status) {
	}
	
	

}
