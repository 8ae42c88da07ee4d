package com.soldara.raven.beans;

import java.util.List;

/** Stand-in for Xray's TestStepResultBean: a step of a test run and its result. */
public class TestStepResultBean {

	private String step;

	private String data;

	private String result;

	private String comment;

	private String status;

	private List<String> defects;

	private List<AttachmentBean> evidences;

	private List<AttachmentBean> attachments;

	public String getStep() { return step; }

	public String getData() { return data; }

	public String getResult() { return result; }

	public String getComment() { return comment; }

	public String getStatus() { return status; }

	public List<String> getDefects() { return defects; }

	public List<AttachmentBean> getEvidences() { return evidences; }

	public List<AttachmentBean> getAttachments() { return attachments; }
}
