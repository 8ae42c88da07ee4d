package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Jira's stream consumer.
 */
public interface InputStreamConsumer<T> {

	T withInputStream(InputStream in) throws IOException;
}
