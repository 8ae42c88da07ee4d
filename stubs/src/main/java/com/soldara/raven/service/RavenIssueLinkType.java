package com.soldara.raven.service;

/** Stand-in for Xray's RavenIssueLinkType: Test Set to Test, Test to Pre-Condition. */
public enum RavenIssueLinkType {
	TESTSET_TEST, TEST_PRECONDITION
}
