package com.soldara.raven.beans;

/** Stand-in for Xray's TestExecStatusBean: a status name and its share in percent (also a run's status). */
public class TestExecStatusBean {

	private String name;

	private double statusPercent;

	public TestExecStatusBean(String name, double statusPercent) {
		this.name = name;
		this.statusPercent = statusPercent;
	}

	public String getName() { return name; }

	public double getStatusPercent() { return statusPercent; }
}
