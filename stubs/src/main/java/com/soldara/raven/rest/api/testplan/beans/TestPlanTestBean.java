package com.soldara.raven.rest.api.testplan.beans;

/** Stand-in for Xray's TestPlanTestBean: a Test of a Test Plan with its latest status there. */
public class TestPlanTestBean {

	private final String latestStatus;

	public TestPlanTestBean(String latestStatus) {
		this.latestStatus = latestStatus;
	}

	public String getLatestStatus() { return latestStatus; }
}
