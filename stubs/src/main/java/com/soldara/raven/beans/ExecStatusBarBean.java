package com.soldara.raven.beans;

import java.util.List;

/** Stand-in for Xray's ExecStatusBarBean: the share of each status among some tests or runs. */
public class ExecStatusBarBean {

	private final List<TestExecStatusBean> statuses;

	public ExecStatusBarBean(List<TestExecStatusBean> statuses) {
		this.statuses = statuses;
	}

	public List<TestExecStatusBean> getStatuses() { return statuses; }
}
