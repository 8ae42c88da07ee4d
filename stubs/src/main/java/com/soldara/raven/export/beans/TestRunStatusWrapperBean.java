package com.soldara.raven.export.beans;

import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.List;

/** Stand-in for Xray's TestRunStatusWrapperBean: the runs of a Test Execution and their status bar. */
public class TestRunStatusWrapperBean {

	private final ExecStatusBarBean execStatusBarBean;

	private final List<TestRunEntryBean> testRunEntryBeans;

	public TestRunStatusWrapperBean(ExecStatusBarBean execStatusBarBean, List<TestRunEntryBean> testRunEntryBeans) {
		this.execStatusBarBean = execStatusBarBean;
		this.testRunEntryBeans = testRunEntryBeans;
	}

	public ExecStatusBarBean getExecStatusBarBean() { return execStatusBarBean; }

	public List<TestRunEntryBean> getTestRunEntryBeans() { return testRunEntryBeans; }
}
