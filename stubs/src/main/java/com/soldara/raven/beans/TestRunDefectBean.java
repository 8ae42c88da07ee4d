package com.soldara.raven.beans;

/** Stand-in for Xray's TestRunDefectBean: a defect issue raised on a test step. */
public class TestRunDefectBean {

	private String key;

	public String getKey() { return key; }
}
