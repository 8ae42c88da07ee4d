/*
 * Reads the billed time of an issue's worklogs from Tempo and writes two billed-hours entries per
 * worklog into the export mappings. When XporterIntegrationUtils.isTempoPluginVersion8() is true,
 * loadBilledHours must run before mapWorkLog. It fetches the whole issue's worklogs as XML from
 * the Tempo servlet and caches billed seconds per worklog id in billedHours, which mapWorkLog then
 * reads. Otherwise mapWorkLog looks up a per-worklog property row through OfBizDelegator. A value
 * of -1 means no billed value, and the worklog's time spent is used instead.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.mapping.XporterFieldRetrieverUtils;
import com.soldara.jiraxporter.mapping.integration.api.XporterIssueIterationMappingLoader;
import com.soldara.jiraxporter.utils.XporterIntegrationUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.ofbiz.core.entity.GenericValue;

public class TempoTimesheetMapLoader implements XporterIssueIterationMappingLoader {

    /**
     * Key of the token in the properties map; both loadBilledHours and mapWorkLog stop early when
     * it is missing or only whitespace.
     */
    private final static String TEMPO_API_TOKEN = "tempo.api.token";
    /**
     * MessageFormat placeholders: {0} Jira base URL, {1} issue key, {2} start date, {3} token; XML
     * is requested because loadWorkLogs parses XML.
     */
    private final static String TEMPO_API_URL = "{0}/plugins/servlet/tempo-getWorklog/?format=xml&issueKey={1}&dateFrom={2}&tempoApiToken={3}";

    private final static Logger LOGGER = Logger.getLogger(TempoTimesheetMapLoader.class);

    private String issueKey;
    private Map<String, Object> properties;
    /**
     * Worklog id to billed seconds, filled only by loadWorkLogs; it stays empty until a successful
     * loadBilledHours.
     */
    private Map<Long, Long> billedHours;

    public TempoTimesheetMapLoader(String issueKey, Map<String, Object> properties) {
        this.issueKey = issueKey;
        this.properties = properties;
        this.billedHours = new HashMap<>();
    }

    /**
     * All failures are logged rather than thrown, so callers get no signal. On failure the map
     * keeps whatever it held.
     */
    public void loadBilledHours() {
    	final String tempoApiToken = (String) this.properties.get(TempoTimesheetMapLoader.TEMPO_API_TOKEN);

        if (tempoApiToken == null || "".equals(tempoApiToken.trim())) {
			LOGGER.warn("Tempo API Security Token is not defined.");
			return;
		}

    	// A new client is built per call, and its connection manager is shut down in the finally
    	// block so connections never outlive the call.
    	final SystemDefaultHttpClient client = new SystemDefaultHttpClient();

    	final String TEMPO_API_URL_FORMATTED = MessageFormat.format(TEMPO_API_URL, new String[] {
    			StaticAccessor.getJiraBaseUrl(),
    			this.issueKey,
				"1970-01-01",
    			(String) this.properties.get(TempoTimesheetMapLoader.TEMPO_API_TOKEN)
    	});

        // The token is masked so it never reaches the log
        LOGGER.debug("Tempo Servlet API: " + MessageFormat.format(TEMPO_API_URL, new String[] {
    			StaticAccessor.getJiraBaseUrl(),
    			this.issueKey,
				"1970-01-01",
    			"****"
    	}));

        HttpGet request = new HttpGet(TEMPO_API_URL_FORMATTED);

        try (CloseableHttpResponse response = client.execute(request)) {

            int statusCode = response.getStatusLine().getStatusCode();
			// Only status 200 is parsed; for any other status the body is logged at debug level
			// only.
			if (statusCode == 200) {

                String responseBody = EntityUtils.toString(response.getEntity());

                // An empty or blank body leaves billedHours unchanged, so every worklog later maps
                // to 0.
                if (responseBody != null && !"".equals(responseBody.trim())) {
                    this.loadWorkLogs(responseBody);
                }

			} else {
                LOGGER.error("Unable to load workload from Tempo API. (HTTP Status Code: " + statusCode + ")");
                LOGGER.debug(EntityUtils.toString(response.getEntity()));
			}

        } catch (Exception e) {
            // This also catches parse errors thrown by loadWorkLogs; entries stored before the
            // failing element remain in the cache.
            LOGGER.error("An error has happenened while Xporter was trying to connect to Tempo Servlet API.", e);
        } finally {
            client.getConnectionManager().shutdown();
        }

    }

    @Override
    public void mapWorkLog(Map<String, Object> mappings, Worklog worklog, String index, ApplicationUser user) {

		Long tempoWorklogBilled = null;

		if (XporterIntegrationUtils.isTempoPluginVersion8()) {
			final String tempoApiToken = (String) this.properties.get(TempoTimesheetMapLoader.TEMPO_API_TOKEN);

			if (tempoApiToken == null || "".equals(tempoApiToken.trim())) {
				LOGGER.warn("Tempo API Security Token is not defined.");
				return;
			}

			tempoWorklogBilled = this.billedHours.get(worklog.getId());
			if (tempoWorklogBilled == null) {
				tempoWorklogBilled = 0L;
			}

		} else {
			// Returns -1 when no property row exists or its value is empty.
			tempoWorklogBilled = getWorklogBilledSeconds(worklog.getId());
		}

        mappings.put("Worklogs[" + index + "].BilledHours", XporterFieldRetrieverUtils.formatField(-1L == tempoWorklogBilled ? worklog.getTimeSpent() : tempoWorklogBilled));
        mappings.put("Worklogs[" + index + "].BilledHoursFormatted", XporterFieldRetrieverUtils.formatTimeField(-1L == tempoWorklogBilled ? worklog.getTimeSpent() : tempoWorklogBilled, user));

    }

    /**
     * A non-numeric stored value makes Long.parseLong throw NumberFormatException, which
     * propagates to mapWorkLog's caller.
     */
    private static long getWorklogBilledSeconds(long worklogId)
    {
    	GenericValue genericValue = get(generateWorklogParameters("Tempo.WorklogBilledHours", worklogId));

    	if (genericValue == null) {
    		return -1L;
    	}

    	String stringValue = genericValue.getString("value");
    	return (stringValue == null) || (stringValue.length() < 1) ? -1L : Long.parseLong(stringValue);
    }

    private static Map generateWorklogParameters(String key, long worklogId)
    {
    	// Through getTableName, type 5 matches neither 6 nor 2, so the value is read from
    	// OSPropertyString.
    	return EasyMap.build("entityName", "Tempo.Worklog", "entityId", worklogId, "propertyKey", key, "type", Integer.valueOf(5));
    }

    private static GenericValue get(Map fields)
    {
    	OfBizDelegator delegator = ComponentAccessor.getOfBizDelegator();

    	// Results are ordered by id, so taking the last element picks the entry with the highest
    	// id when several match.
    	List<GenericValue> peList = delegator.findByAnd("OSPropertyEntry", fields, EasyList.build(new Object[] { "id" }));
    	GenericValue pe = null;
    	if ((peList != null) && (peList.size() > 0)) {
    		pe = (GenericValue)peList.get(peList.size() - 1);
    	}

    	if (pe != null)
    	{
    		String tableName = getTableName(fields);
    		// The value row shares its primary key with the OSPropertyEntry row, so a second
    		// lookup by that id fetches it.
    		return delegator.findByPrimaryKey(tableName, EasyMap.build(new Object[] { "id", pe.get("id") }));
    	}

    	return null;
    }

    /**
     * Type 6 maps to OSPropertyText, type 2 to OSPropertyNumber, and anything else, including
     * null, to OSPropertyString.
     */
    private static String getTableName(Map fields)
    {
    	String tableName = "OSPropertyString";
    	Integer fieldType = (Integer)fields.get("type");
    	if ((fieldType != null) && (fieldType.intValue() == 6)) {
    		tableName = "OSPropertyText";
    	} else if ((fieldType != null) && (fieldType.intValue() == 2)) {
    		tableName = "OSPropertyNumber";
    	}
    	return tableName;
    }

    /**
     * Each worklog element must contain issue_key and worklog_id children, or get(0) throws and
     * aborts the remaining elements. The xmlParser keeps tag names as written instead of applying
     * HTML rules.
     */
    private void loadWorkLogs(String xmlContent) throws Exception {

        Document doc = Jsoup.parse(xmlContent, "", Parser.xmlParser());

        for (Element e : doc.select("worklog")) {

            LOGGER.debug("Issue: " + e.getElementsByTag("issue_key").get(0).text());
            LOGGER.debug("worklog_id: " + e.getElementsByTag("worklog_id").get(0).text());

            // Worklogs with no billed_hours element are never put in the map, which mapWorkLog
            // reads as 0.
            if (e.getElementsByTag("billed_hours").size() > 0) {
                LOGGER.debug("billed_hours: " + e.getElementsByTag("billed_hours").get(0).text());

				if (e.getElementsByTag("billed_hours").get(0).text() == null
						|| e.getElementsByTag("billed_hours").get(0).text().trim().isEmpty()) {
					this.billedHours.put(Long.valueOf(e.getElementsByTag("worklog_id").get(0).text()), 0L);
					continue;
				}

                // Converting hours to seconds
				Long tempoBilledHoursValue = Double.valueOf(Double.valueOf(e.getElementsByTag("billed_hours").get(0).text()) * 3600).longValue();

                // Example: billed_hours "1.5" gives 1.5 × 3600 = 5400.0, stored as 5400. longValue
                // truncates, so "0.0001" (0.36 s) becomes 0.
                this.billedHours.put(Long.valueOf(e.getElementsByTag("worklog_id").get(0).text()), tempoBilledHoursValue);
            }

        }

    }

}
