package com.soldara.xporter.store.services.rest.entities;

/** Stand-in for the template store's TemplateFileBean: a template's file and where to download it. */
public class TemplateFileBean {

	public String fileName;
	public String fileUid;
	public String downloadUrl;

	public String getFileName() { return fileName; }

	public String getFileUid() { return fileUid; }

	public String getDownloadUrl() { return downloadUrl; }
}
