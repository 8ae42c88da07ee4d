package com.soldara.raven.beans;

/** Stand-in for Xray's AttachmentBean: an evidence or step attachment. */
public class AttachmentBean {

	private String fileName;

	private long fileSize;

	private String author;

	private String fileURL;

	public String getFileName() { return fileName; }

	public long getFileSize() { return fileSize; }

	public String getAuthor() { return author; }

	public String getFileURL() { return fileURL; }
}
