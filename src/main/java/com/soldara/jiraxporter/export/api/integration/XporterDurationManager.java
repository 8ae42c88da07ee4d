/*
 * Converts between human-readable duration strings and millisecond counts for documents. Atlassian
 * DateUtils does the parsing and formatting and works in seconds, so each direction scales by
 * 1000. A leading minus sign is stripped before conversion and put back on the result.
 */
package com.soldara.jiraxporter.export.api.integration;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.soldara.jiraxporter.commons.document.builder.api.duration.DurationManager;

import org.apache.log4j.Logger;

public class XporterDurationManager implements DurationManager {

	private static final Logger LOGGER = Logger.getLogger(XporterDurationManager.class);

	@SuppressWarnings("static-access")
	public String convertToLong(String dateParam) {
		String aux = "";
		String valueAux = dateParam;
		if (dateParam.startsWith("-")){
			aux = "-";
			// replace removes every minus sign in the string, not only the leading one.
			valueAux = dateParam.replace("-", "");
		}
		try {
			// getDuration yields seconds, which are multiplied by 1000 and truncated to
			// milliseconds, e.g. "2h" gives 7200 seconds and returns "7200000".
			return aux + Long.toString((long)(DateUtils.getDuration(getDateWithoutSpaces(valueAux)) * 1000.0));
		} catch (InvalidDurationException e) {
			LOGGER.error("An error occurred while XPORTER is trying to get the duration format function in miliseconds", e);
		}
		// Unparseable input is logged and returns an empty string rather than throwing.
		return "";
	}

	public String convertToString(long dateParam) {
		String aux = "";
		long valueAux = dateParam;
		if (String.valueOf(dateParam).startsWith("-")){
			aux = "-";
			valueAux = Long.valueOf(String.valueOf(dateParam).replace("-", ""));
		}
		// Dividing by 1000.0 and casting truncates the sub-second part, so 1500 ms is formatted as
		// one second.
		return aux + DateUtils.getDurationString((long)(valueAux / 1000.0));
	}

	/*
	 * Some locales separate digits from their unit with spaces (e.g. "5 h 54m"), which the
	 * duration parser does not accept. This method removes the whitespace between a digit
	 * and the following word character.
	 */
	private String getDateWithoutSpaces(String dateParam){
		return dateParam.replaceAll("(?<=\\d) +(?=\\w)", "");	
	}
}
