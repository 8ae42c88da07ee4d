/*
 * Chooses and builds a document converter for a Jira issue export based on the template's base
 * extension. Word-family templates are loaded as an Aspose Words Document and spreadsheet
 * templates as an Aspose Cells Workbook. In both branches the template's properties feed a mapping
 * loader and a component container. Issue data is loaded from a Structure forest or by issue key,
 * each row is stamped with filter and user values, and everything is passed to the matching
 * converter. getProperties repeats the extension test to read only a template's properties, and
 * errors inside either try block are logged and give null or an empty map.
 */
package com.soldara.jiraxporter.utils;

import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.XporterJIRAIssueMappingLoader;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.AsposeExcelConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.AsposeWordConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.export.api.integration.ServerProgressNotifier;
import com.soldara.jiraxporter.export.api.integration.XporterDurationManager;
import com.soldara.jiraxporter.export.api.integration.XporterJQLResolver;
import com.soldara.jiraxporter.export.api.integration.XporterResourceManager;
import com.soldara.jiraxporter.export.api.integration.XporterUserManger;
import com.soldara.jiraxporter.integration.structure.ForestAccessor;
import com.soldara.jiraxporter.integration.structure.StructureAccessor;
import com.soldara.jiraxporter.mapping.XporterJIRAAPIMappingLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DocumentBuildLookup {

    private static final Logger LOGGER = Logger.getLogger(DocumentBuildLookup.class);

    /**
     * Held only so callers can read it back through getAuthenticationContext; neither lookup nor
     * getProperties uses it.
     */
    private final JiraAuthenticationContext authenticationContext;

    /**
     * Constructs the object
     *
     * @param authenticationContext authentication context for the authenticated user
     */
    public DocumentBuildLookup(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /**
     * Returns null when baseFormat matches none of the eight listed extensions, including a null
     * baseFormat, because equalsIgnoreCase then returns false for every check. It also returns
     * null when anything inside the try throws, so callers must handle a null builder.
     */
    public DocumentBuilder lookup(String baseFormat, String outputFormat, ApplicationUser user, List<Issue> issues,
            XporterDocGenParameters xporterDocGenParameters, String processId, List<String> usedMappings, ProcessParameters processParameters) throws Exception {
     
    	DocumentBuilder result = null;
    	
    	Boolean emptyUser = null == user;
    	// One progress notifier is created per call and shared with whichever component container
    	// is built.
    	ExportProgressManager epm = new ServerProgressNotifier();
    	// Keys are collected in the order of the issues list and used only on the non-Structure
    	// path.
    	List<String> issueKeyList = new ArrayList<String>();
    	
    	for(Issue issue : issues) {
    		issueKeyList.add(issue.getKey());
    	}
    	
    	// These two calls run outside the try, so an exception from them propagates to the caller
    	// instead of being logged.
    	String templateUrlFile = XporterUtils.getTemplateURLFile(xporterDocGenParameters.getTemplate());
    	String templateExtension = XporterUtils.getFormatBasedOnExtension(xporterDocGenParameters.getTemplate());
    	
    	try {
	    	// Together these three flags send six extensions to the Word path; the fourth flag
	    	// sends the two spreadsheet extensions to the Excel path.
	    	boolean checkDocxFormats = ".DOCX".equalsIgnoreCase(baseFormat) || ".DOTX".equalsIgnoreCase(baseFormat);
	    	boolean checkDocmFormats = ".DOCM".equalsIgnoreCase(baseFormat) || ".ODT".equalsIgnoreCase(baseFormat);
	    	boolean checkDotmFormats = ".DOTM".equalsIgnoreCase(baseFormat) || ".RTF".equalsIgnoreCase(baseFormat);
	    	boolean checkXlsxFormats = ".XLSX".equalsIgnoreCase(baseFormat) || ".XLSM".equalsIgnoreCase(baseFormat);
	    	
	    	if(checkDocxFormats || checkDocmFormats || checkDotmFormats) {
	    		
	    		Document template = new Document(templateUrlFile);
	    		Map<String, Object> properties = AsposeWordUtils.getProperties(template);
	    		// The properties read from the template are given to both the mapping loader and
	    		// the container, and later to the converter.
	    		XporterJIRAIssueMappingLoader xporterJIRAIssueMappingLoader = new XporterJIRAAPIMappingLoader(user, xporterDocGenParameters,properties, processParameters);
	    	    ComponentContainer componentContainer = new ComponentContainer(new XporterJQLResolver(emptyUser?null:user,xporterDocGenParameters,properties),
	    				new XporterUserManger(emptyUser?null:user),new XporterResourceManager(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"), xporterDocGenParameters),epm,properties,StaticAccessor.getDocumentFormatManager(),new XporterDurationManager());
	    	    
	    	    Map<String, List<Map<String, Object>>> issueMapping = null;

	    	    // For a Structure report the map is pre-created and filled in place by the forest.
	    	    // A LinkedHashMap keeps the order in which the forest adds entries.
	    	    if (XporterExecutionContext.STRUCTURE_REPORT.equals(processParameters.getXporterExecutionContext())) {
	    		    issueMapping = new LinkedHashMap<>();            
	    		    ForestAccessor forestAccessor = StructureAccessor.getForest(xporterDocGenParameters.getJqlQuery());

	    		    // If no forest is found for the JQL, issueMapping stays empty, so the stamping
	    		    // loop below is skipped and the converter receives an empty map.
	    		    if (null != forestAccessor) {
	    			    forestAccessor.loadData(xporterJIRAIssueMappingLoader, usedMappings, issueMapping);
	    		    }
	    	    } else {
	    	    	issueMapping = xporterJIRAIssueMappingLoader.loadMapping(issueKeyList, usedMappings);
	    	    }
	    	    
	    	    // Stamps every row map of every entry with context values, but only those that are
	    	    // non-null. For example, with JQL "project = X", no filter name and a logged-in
	    	    // user, each row gains FilterJQL and Username but no FilterName.
	    	    if(issueMapping!= null && issueMapping.size() > 0){
	    			for(Map.Entry<String, List<Map<String, Object>>> entry : issueMapping.entrySet()){
	    				if(xporterDocGenParameters.getJqlQuery()!=null)
	    					for(Map<String, Object> mappings: entry.getValue())							  
	    						mappings.put("FilterJQL", xporterDocGenParameters.getJqlQuery());
	    				if(xporterDocGenParameters.getFilterName()!=null)
	    					for(Map<String, Object> mappings: entry.getValue())
	    						mappings.put("FilterName", xporterDocGenParameters.getFilterName());
	    				// Username is the user's name; for an anonymous export the key is never
	    				// added.
	    				if(user!=null)
	    					for(Map<String, Object> mappings: entry.getValue())
	    						mappings.put("Username", user.getName());
	    			}
	    		}
	             
	            //build converter
	            result = new AsposeWordConverter(template, componentContainer, issueMapping,
	                    StaticAccessor.getDocumentFormatManager(), templateExtension, xporterDocGenParameters.getFileType(),LicenseManager.getInstance().isTrial(null), properties);
	    	} else if(checkXlsxFormats){
	    		// Mirrors the Word branch step for step, differing only in how the template is
	    		// loaded and read and in the converter that is built.
	    		Workbook xlsxTemplate = new Workbook(templateUrlFile);
	    		Map<String, Object> properties = AsposeExcelUtils.getProperties(xlsxTemplate);
	    		XporterJIRAIssueMappingLoader xporterJIRAIssueMappingLoader = new XporterJIRAAPIMappingLoader(user, xporterDocGenParameters,properties, processParameters);
	    	    ComponentContainer componentContainer = new ComponentContainer(new XporterJQLResolver(emptyUser?null:user,xporterDocGenParameters,properties),
	    				new XporterUserManger(emptyUser?null:user),new XporterResourceManager(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"), xporterDocGenParameters),epm,properties,StaticAccessor.getDocumentFormatManager(),new XporterDurationManager());
	    		
	    	    Map<String, List<Map<String, Object>>> issueMapping = null;
	    		
	    	    // The same Structure-or-key choice as the Word branch, with the same empty-map
	    	    // outcome when no forest is found.
	    	    if (XporterExecutionContext.STRUCTURE_REPORT.equals(processParameters.getXporterExecutionContext())) {
	    		    issueMapping = new LinkedHashMap<>();            
	    		    ForestAccessor forestAccessor = StructureAccessor.getForest(xporterDocGenParameters.getJqlQuery());
	    	
	    		    if (null != forestAccessor) {
	    			    forestAccessor.loadData(xporterJIRAIssueMappingLoader, usedMappings, issueMapping);
	    		    }
	    	    } else {
	    	    	issueMapping = xporterJIRAIssueMappingLoader.loadMapping(issueKeyList, usedMappings);
	    	    }          
	            
	            // The same context stamping as the Word branch, applied before the Excel converter
	            // is built.
	            if(issueMapping!= null && issueMapping.size() > 0){
	    			for(Map.Entry<String, List<Map<String, Object>>> entry : issueMapping.entrySet()){
	    				if(xporterDocGenParameters.getJqlQuery()!=null)
	    					for(Map<String, Object> mappings: entry.getValue())							  
	    						mappings.put("FilterJQL", xporterDocGenParameters.getJqlQuery());
	    				if(xporterDocGenParameters.getFilterName()!=null)
	    					for(Map<String, Object> mappings: entry.getValue())
	    						mappings.put("FilterName", xporterDocGenParameters.getFilterName());
	    				if(user!=null)
	    					for(Map<String, Object> mappings: entry.getValue())
	    						mappings.put("Username", user.getName());
	    			}
	    		}
	    		//build converter
	            result = new AsposeExcelConverter(xlsxTemplate, componentContainer, issueMapping,
	                    StaticAccessor.getDocumentFormatManager(),templateExtension, xporterDocGenParameters.getFileType(), LicenseManager.getInstance().isTrial(null),properties);
	    	}
    	} catch (Exception e){
    		// The stack trace is logged here, but the caller only sees null and cannot tell this
    		// failure from an unsupported format.
    		LOGGER.error("Unable to reade tempalte from : "+templateUrlFile, e);
    		return null;
        }
        
        return result;
       
    }

    /**
     * Reads only the template's properties, using the same Word extension set as lookup but just
     * .XLSX for spreadsheets. Any other extension falls through to an empty map.
     */
    public Map<String, Object> getProperties(XporterTemplate template){
        try {
            String baseFormat = XporterUtils.getTemplateExtension(template.getFilename());
            boolean checkDocxFormats = ".DOCX".equalsIgnoreCase(baseFormat) || ".DOTX".equalsIgnoreCase(baseFormat);
            boolean checkDocmFormats = ".DOCM".equalsIgnoreCase(baseFormat) || ".ODT".equalsIgnoreCase(baseFormat);
            boolean checkDotmFormats = ".DOTM".equalsIgnoreCase(baseFormat) || ".RTF".equalsIgnoreCase(baseFormat);

            if(checkDocxFormats || checkDocmFormats || checkDotmFormats){
                // The filename is resolved to a template file and fully loaded just to read its
                // properties.
                return AsposeWordUtils.getProperties(new Document(XporterUtils.getTemplateURLFile(template.getFilename())));
            } else if(".XLSX".equalsIgnoreCase(baseFormat)){
                return AsposeExcelUtils.getProperties(new Workbook(XporterUtils.getTemplateURLFile(template.getFilename())));
            }
        }catch (Exception e){
            // Only the template name is logged, without the exception, and the name is null when
            // template is null. A null template throws inside the try, so it ends here too.
            LOGGER.error("Unable to read properties from template: " + (null != template ? template.getName() : null));
        }
        
        // Returned both for unsupported extensions and after a failure, so an empty map does not
        // mean the template has no properties.
        return new HashMap<String, Object>();
    }

    /**
     * Returns the authenticationContext in use
     * @return the authenticationContext
     */
    public JiraAuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }
    
}
