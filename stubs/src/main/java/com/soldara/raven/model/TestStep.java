package com.soldara.raven.model;

/** Stand-in for Xray's TestStep: one step of a Test. */
public class TestStep {

	private String step;

	private String data;

	private String expectedResult;

	public String getStep() { return step; }

	public String getData() { return data; }

	public String getExpectedResult() { return expectedResult; }
}
