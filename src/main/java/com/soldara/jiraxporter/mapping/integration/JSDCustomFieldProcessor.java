/*
 * Looks up the service desk SLA data for an issue through the Jira REST API and copies the
 * remaining time, in milliseconds, into the export mappings under the custom field's name. The
 * four-argument process builds the URL, sends a GET (with an extra header on Jira versions below
 * 7.2.0), reads the body, and parses it only on HTTP 200. Any exception is caught and logged at
 * debug level, so a failed lookup leaves the mappings without that field.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.utils.Version;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.log4j.Logger;

public class JSDCustomFieldProcessor implements CustomFieldMappingLoader
{
    private final static Logger LOGGER = Logger.getLogger(JSDCustomFieldProcessor.class);
    private static final String JSD_API_URL = "/rest/servicedeskapi/request/";
    private static final String CONST_SLA_REST_PATH = "/sla";
    private static final String CONST_SLA_HEADER_API_EXPERIMENTAL = "X-ExperimentalApi";
    private static final String CONST_SLA_HEADER_API_EXPERIMENTAL_VALUE = "opt-in";

    @Override
    public String process(Issue issue, CustomField customField)
    {
        // The string form always returns an empty string; SLA values are produced only by the
        // mapping form below.
        return "";
    }

    @Override
    public void process(Issue issue, CustomField customField, Map<String, Object> mappings, XporterDocGenParameters xporterDocGenParameters)
    {
        try
        {
            StringBuilder sBuilder = new StringBuilder();
            // For issue key ABC-1 this yields the base URL followed by
            // /rest/servicedeskapi/request/ABC-1/sla.
            sBuilder.append(StaticAccessor.getJiraBaseUrl()).append(JSD_API_URL + issue.getKey());
            sBuilder.append(CONST_SLA_REST_PATH);

            URL url = new URL(sBuilder.toString());
            SystemDefaultHttpClient client = new SystemDefaultHttpClient();
            HttpGet conn = new HttpGet(url.toURI());

            // The header is added only when isToSetTempAPIHeader reports a Jira version below
            // 7.2.0.
            if (isToSetTempAPIHeader())
            {
                conn.addHeader(CONST_SLA_HEADER_API_EXPERIMENTAL, CONST_SLA_HEADER_API_EXPERIMENTAL_VALUE);
            }
            // The request is handed to XporterUtils with the export parameters before it is sent.
            XporterUtils.retrievePermissions(conn, xporterDocGenParameters);

            CloseableHttpResponse response = client.execute(conn);
            StringWriter writer = new StringWriter();
            // The body is decoded with the platform default charset and is fully read here, before
            // the response is closed.
            IOUtils.copy(response.getEntity().getContent(), writer, Charset.defaultCharset());
            String feedString = writer.toString();
            response.close();
            client.close();

            LOGGER.debug(feedString);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 is parsed; any other status is logged at info level with its status
            // line.
            if (statusCode == HttpStatus.SC_OK)
            {
                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(feedString);

                if (null != jsonElement)
                {
                    // The casts assume an object body with a values array; a different shape
                    // throws and ends in the catch block.
                    JsonArray    values          = (JsonArray) ((JsonObject) jsonElement).get("values");
                    if (null != values)
                    {
                        for (JsonElement currDetailElement : values)
                        {
                            String nameValue = ((JsonObject) currDetailElement).get("name").getAsString();

                            // SLA entries are matched by their name equalling the custom field's
                            // display name.
                            if(nameValue.equals(customField.getName()))
                            {
                                JsonObject onGoingCycle = (JsonObject) ((JsonObject) currDetailElement).get("ongoingCycle");

                                // A running cycle takes precedence; only without one are the
                                // completed cycles used.
                                if(null != onGoingCycle)
                                {
                                    JsonObject remainingTime = (JsonObject) onGoingCycle.get("remainingTime");
                                    String  millis =  remainingTime.get("millis").getAsString();
                                    mappings.put(customField.getName(), millis);
                                }
                                else
                                {
                                    JsonArray completedCycles = (JsonArray) ((JsonObject) currDetailElement).get("completedCycles");
                                    // Each completed cycle overwrites the same key, so the value
                                    // left is the remaining time of the last cycle in the array.
                                    for(JsonElement endDetailElement : completedCycles)
                                    {
                                        JsonObject remainingTime = (JsonObject) ((JsonObject) endDetailElement).get("remainingTime");
                                        String  millis = remainingTime.get("millis").getAsString();
                                        mappings.put(customField.getName(), millis);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                LOGGER.info("Error getting info from JIRA Service Desk:" + response.getStatusLine());
            }
        }
        catch(Exception e)
        {
            LOGGER.debug("An error has occirred while XPorter was trying to load info from JIRA Service Desk", e);
        }
    }

    /**
     * Returns true when the running Jira version compares below 7.2.0, for example true for 7.1.9
     * and false for 7.2.0 or later.
     */
    public static boolean isToSetTempAPIHeader()
    {
        BuildUtilsInfo buildUtilsInfo = (BuildUtilsInfo) ComponentAccessor.getComponent(BuildUtilsInfo.class);
        Version jiraVersion = new Version(buildUtilsInfo.getVersion());
        Version requiredVersion = new Version("7.2.0");
        if (jiraVersion.compareTo(requiredVersion) < 0)
        {
            return true;
        }
        return false;
    }
}
