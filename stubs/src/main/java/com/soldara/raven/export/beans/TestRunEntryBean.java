package com.soldara.raven.export.beans;

import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestStepResultBean;

import java.util.Date;
import java.util.List;

/** Stand-in for Xray's TestRunEntryBean: one run of a Test in a Test Execution. */
public class TestRunEntryBean {

	private String testKey;

	private TestExecStatusBean status;

	private String execBy;

	private String execByKey;

	private String assigneeKey;

	private String comment;

	private Date startDate;

	private Date finishDate;

	private List<String> preConditionKeys;

	private List<String> requirementKeys;

	private List<String> testTestSetKeys;

	private List<String> executionDefectKeys;

	private List<TestRunDefectBean> testStepDefects;

	private List<AttachmentBean> executionEvidences;

	private List<AttachmentBean> testStepsEvidences;

	private List<AttachmentBean> testStepsAttachments;

	private List<TestStepResultBean> testStepResultBeans;

	public String getTestKey() { return testKey; }

	public TestExecStatusBean getStatus() { return status; }

	public String getExecBy() { return execBy; }

	public String getExecByKey() { return execByKey; }

	public String getAssigneeKey() { return assigneeKey; }

	public String getComment() { return comment; }

	public Date getStartDate() { return startDate; }

	public Date getFinishDate() { return finishDate; }

	public List<String> getPreConditionKeys() { return preConditionKeys; }

	public List<String> getRequirementKeys() { return requirementKeys; }

	public List<String> getTestTestSetKeys() { return testTestSetKeys; }

	public List<String> getExecutionDefectKeys() { return executionDefectKeys; }

	public List<TestRunDefectBean> getTestStepDefects() { return testStepDefects; }

	public List<AttachmentBean> getExecutionEvidences() { return executionEvidences; }

	public List<AttachmentBean> getTestStepsEvidences() { return testStepsEvidences; }

	public List<AttachmentBean> getTestStepsAttachments() { return testStepsAttachments; }

	public List<TestStepResultBean> getTestStepResultBeans() { return testStepResultBeans; }
}
