/*
 * Turns the Insight objects stored in an issue's custom field into document-generation output,
 * either as one flat text string or as entries in a shared mappings map. Both process methods set
 * the Jira authentication context to the user given at construction and look up the Insight
 * facades from OSGi. They then walk each object, each of its attributes and each attribute's
 * values. The two multi-object field type keys produce indexed keys such as Field[0], with First,
 * Last and a Count entry, while other field types produce unindexed keys. A missing facade, a null
 * field value or an InsightException ends processing with an empty result.
 */
package com.soldara.jiraxporter.mapping.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ConfigureFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectTypeAttributeFacade;
import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeValueBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean;
import com.soldara.jiraxporter.mapping.XporterFieldRetrieverUtils;
import com.soldara.jiraxporter.mapping.integration.api.CustomFieldMappingLoader;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InsightCustomFieldProcessor implements CustomFieldMappingLoader
{
    private static final Logger LOGGER = Logger.getLogger(InsightCustomFieldProcessor.class);

    /**
     * User that every call runs as; it is stored once and reused for all issues processed by this
     * instance.
     */
    private ApplicationUser user;

    public InsightCustomFieldProcessor(ApplicationUser user)
    {
        this.user = user;
    }

    @Override
    public String process(Issue issue, CustomField customField)
    {
        // Sets the current Jira user before the facades are fetched and used, so the Insight
        // lookups below run in this user's context.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(this.user);
        ObjectFacade of = (ObjectFacade) ComponentAccessor.getOSGiComponentInstanceOfType(ObjectFacade.class);

        ObjectTypeAttributeFacade otf = (ObjectTypeAttributeFacade) ComponentAccessor.getOSGiComponentInstanceOfType(ObjectTypeAttributeFacade.class);

        // The facades come from OSGi and are null when the component cannot be found; an empty
        // string is then returned instead of failing.
        if(null == of || null == otf)
        {
            LOGGER.error("Error getting the Insights object facades");
            return "";
        }

        // counter indexes objects in multi-object fields and ends as the number of objects; it
        // stays 0 for other field types, which suppresses the Count suffix.
        int counter = 0;
        StringBuilder sb = new StringBuilder();

        try
        {
            // The field value is cast unchecked to a list of Insight objects; an issue with no
            // value gives null and an empty result.
            List<ObjectBean> objectsInCF = (List) issue.getCustomFieldValue(customField);
            if(null == objectsInCF)
            {
                return "";
            }

            for(ObjectBean objectBean : objectsInCF)
            {
                if (objectBean instanceof ObjectBean )
                {
                    LOGGER.debug("Start iterating object beans");
                    // Each object's attributes are fetched by object id, then each attribute's
                    // type is loaded to get the attribute name used in the output label.
                    List<ObjectAttributeBean> oabList = of.findObjectAttributeBeans(objectBean.getId());

                    for(ObjectAttributeBean oab : oabList)
                    {
                        LOGGER.debug("Start iterating object type attribute bean for each object bean.");
                        ObjectTypeAttributeBean otab = otf.loadObjectTypeAttributeBean(oab.getObjectTypeAttributeId());
                        List<ObjectAttributeValueBean> oavbList = oab.getObjectAttributeValueBeans();

                        LOGGER.debug("Get the value of the object type attribute");
                        for(ObjectAttributeValueBean oavb : oavbList)
                        {
                            if(null != oavb)
                            {
                                // Attribute lines use counter before it is incremented below, so
                                // all attributes of the i-th object are labelled [i]. Values that
                                // reference another object print that object's name, loaded by id;
                                // other values print their toString.
                                if(customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi") || customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi"))
                                {
                                    if (null != oavb.getReferencedObjectBeanId())
                                    {
                                        sb.append(customField.getName()+"["+counter+"]."+otab.getName()+": ").append(of.loadObjectBean(oavb.getReferencedObjectBeanId().intValue()).getName() + ", ");
                                    }
                                    else
                                    {
                                        sb.append(customField.getName()+"["+counter+"]."+otab.getName()+": ").append(oavb.getValue().toString() + ", ");
                                    }
                                }
                                else
                                {
                                    if (null != oavb.getReferencedObjectBeanId())
                                    {
                                        sb.append(customField.getName()+"."+otab.getName()+": ").append(of.loadObjectBean(oavb.getReferencedObjectBeanId().intValue()).getName() + ", ");
                                    }
                                    else
                                    {
                                        sb.append(customField.getName()+"."+otab.getName()+": ").append(oavb.getValue().toString() + ", ");
                                    }
                                }
                            }
                        }
                    }
                }

                // After its attributes, the object's own name is appended. Trace for a
                // multi-object field Servers holding objects A and B, each with one attribute
                // Name: Servers[0].Name: A, Servers[0]: A, Servers[1].Name: B, Servers[1]: B,
                // ServersCount: 2.
                if(customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi") || customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi"))
                {
                    sb.append(customField.getName()+"["+counter+"]: " + objectBean.getName() + ", ");
                    counter++;
                }
                else
                {
                    // For other field types the name is appended with no trailing separator, and
                    // counter is never raised.
                    sb.append(customField.getName()+": "+ objectBean.getName());
                }
            }

            if(counter > 0)
            {
                sb.append(customField.getName()+"Count: "+ counter);
            }
            return sb.toString();
        }
        catch(InsightException e)
        {
            // Any InsightException from the facade lookups discards the partial text and yields an
            // empty string.
            LOGGER.error("Error getting Insight Mappings: ", e);
            return "";
        }
    }

    /**
     * Fills mappings with the same data as the string variant, but as separate keys added to
     * whatever the map already holds. Attribute entries are delegated to
     * XporterFieldRetrieverUtils.addInsightMappings with an index label. ConfigureFacade is
     * fetched here only to be passed through to that helper.
     */
    @Override
    public void process(Issue issue, CustomField customField, Map<String, Object> mappings, XporterDocGenParameters xporterDocGenParameters)
    {
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(this.user);
        ObjectFacade of = (ObjectFacade) ComponentAccessor.getOSGiComponentInstanceOfType(ObjectFacade.class);
        ConfigureFacade cf = (ConfigureFacade) ComponentAccessor.getOSGiComponentInstanceOfType(ConfigureFacade.class);

        ObjectTypeAttributeFacade otf = (ObjectTypeAttributeFacade) ComponentAccessor.getOSGiComponentInstanceOfType(ObjectTypeAttributeFacade.class);
        int counter = 0;

        try
        {
            // Checked inside the try, so a missing facade simply leaves the map unchanged.
            if(null == of || null == otf)
            {
                LOGGER.error("Error getting the Insights object facades");
                return;
            }
            List<ObjectBean> objectsInCF = (List) issue.getCustomFieldValue(customField);
            if(null == objectsInCF)
            {
                return;
            }

            for(ObjectBean objectBean : objectsInCF)
            {
                if (objectBean instanceof ObjectBean )
                {
                    LOGGER.debug("Start iterating object beans");
                    List<ObjectAttributeBean> oabList = of.findObjectAttributeBeans(objectBean.getId());

                    for(ObjectAttributeBean oab : oabList)
                    {
                        LOGGER.debug("Start iterating object type attribute bean for each object bean.");
                        ObjectTypeAttributeBean otab = otf.loadObjectTypeAttributeBean(oab.getObjectTypeAttributeId());

                        List<ObjectAttributeValueBean> oavbList = oab.getObjectAttributeValueBeans();

                        LOGGER.debug("Get the value of the object type attribute");
                        for(ObjectAttributeValueBean oavb : oavbList)
                        {
                            if(null != oavb)
                            {
                                // Each attribute value is added under the object's index, again
                                // under First for the first object and under Last for the last. A
                                // one-object list therefore gets index 0, First and Last from the
                                // same values.
                                if (customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi") || customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi"))
                                {
                                    XporterFieldRetrieverUtils.addInsightMappings(mappings, String.valueOf(counter), oavb, of, customField, otab, cf);
                                    if(counter == 0)
                                    {
                                        XporterFieldRetrieverUtils.addInsightMappings(mappings, "First", oavb, of, customField, otab, cf);
                                    }
                                    if(counter == (objectsInCF.size()-1))
                                    {
                                        XporterFieldRetrieverUtils.addInsightMappings(mappings, "Last", oavb, of, customField, otab, cf);
                                    }
                                }
                                else
                                {
                                    // For other field types every value is added under index 0,
                                    // since counter is never raised for them.
                                    XporterFieldRetrieverUtils.addInsightMappings(mappings, String.valueOf(counter), oavb, of, customField, otab, cf);
                                }
                            }
                        }
                    }
                }

                if (customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi") || customField.getCustomFieldType().getKey().equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi"))
                {
                    // The object's name goes under Field[i], plus Field[First] and Field[Last];
                    // with three objects, size-1 is 2, so Field[Last] is set on the third pass.
                    mappings.put(customField.getName()+"["+counter+"]",objectBean.getName());
                    if(counter == 0)
                    {
                        mappings.put(customField.getName()+"["+"First"+"]",objectBean.getName());
                    }
                    if(counter == (objectsInCF.size()-1))
                    {
                        mappings.put(customField.getName()+"["+"Last"+"]",objectBean.getName());
                    }
                    counter++;
                }
                else
                {
                    // Other field types store the name under the bare field name; if the list
                    // holds more than one object, each later name overwrites the earlier one.
                    mappings.put(customField.getName(), objectBean.getName());
                }
            }

            if(counter > 0)
            {
                // Stored as an Integer, for example under ServersCount, and only when at least one
                // object was indexed.
                mappings.put(customField.getName()+"Count",counter);
            }
        }
        catch (InsightException e)
        {
            // Entries already put before the exception stay in the map.
            LOGGER.error("Error getting Insight Mappings: ", e);
        }
    }
}
