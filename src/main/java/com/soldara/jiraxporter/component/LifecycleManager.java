/*
 * Hooks plugin start and stop. On start it registers the Aspose Cells and Words licenses from
 * classpath resources, then starts the scheduled-report manager. On stop it stops that manager.
 * License failures are only logged, so startup carries on and scheduling still begins.
 */
package com.soldara.jiraxporter.component;

import com.aspose.words.License;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class LifecycleManager implements LifecycleAware {
	private static final Logger logger = Logger.getLogger(LifecycleManager.class);
	
	private final ScheduledReportsManager scheduleReportsManager;
	
	public LifecycleManager(ScheduledReportsManager scheduleReportsManager) {
		this.scheduleReportsManager = scheduleReportsManager;
	}
	
    public void onStart () {
    	loadAsposeCellsLicense();
    	loadAsposeWordsLicense();
    	// A null manager means no report jobs get scheduled, but both licenses have already been
    	// attempted by this point.
    	if (null != scheduleReportsManager) {
    		scheduleReportsManager.start();
    	} else {
    		logger.error("Failed to start ScheduledReportsManager. No Shcedules reports will run.");
    	}
	}
    
    public void onStop () {
    	if (null != scheduleReportsManager) {
    		scheduleReportsManager.stop();
    	}
    }
	
	/**
	 * Static and synchronized on the class, so concurrent calls run one at a time. A fresh License
	 * object is asked whether Words is already licensed, and the resource is read only if it is
	 * not.
	 */
	public static synchronized void loadAsposeWordsLicense() {
		License asposeWordslicense = new License();

		if (!asposeWordslicense.getIsLicensed()) {
			try {
				InputStream inAsposeWordslicense = LifecycleManager.class.getClassLoader().getResourceAsStream("Aspose.Words.lic");
				asposeWordslicense.setLicense(inAsposeWordslicense);
			} catch (Exception ex) {
				logger.warn("Failed to load Aspose.Words license", ex);
			}
		}
	}
	
	/**
	 * Follows the same pattern as the Words loader but uses the Cells library's static
	 * isLicenseSet check. It shares the same class lock, so the two loaders never run at the same
	 * time.
	 */
	public static synchronized void loadAsposeCellsLicense() {
		if (!com.aspose.cells.License.isLicenseSet()) {
			try {
				InputStream inAsposeCellslicense = LifecycleManager.class.getClassLoader().getResourceAsStream("Aspose.Cells.lic");
				com.aspose.cells.License asposeCellslicense = new com.aspose.cells.License();
				asposeCellslicense.setLicense(inAsposeCellslicense);
			} catch (Exception ex) {
				logger.warn("Failed to load Aspose.Cells license", ex);
			}
		}
	}

}
