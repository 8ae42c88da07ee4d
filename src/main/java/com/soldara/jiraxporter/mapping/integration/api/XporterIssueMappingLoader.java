/*
 * Declares seven void hooks that all share one parameter list: a velocityValues map, an issue, a
 * user, generation parameters, collected field names, a field-mapper cache, a map of named Mapper
 * objects and an issue-properties map. None returns a value, so an implementation can hand results
 * back only by writing into the supplied maps or other mutable arguments, or into state outside
 * the call. The signatures differ only by name, so which method is invoked decides how the same
 * prepared inputs are treated.
 */
package com.soldara.jiraxporter.mapping.integration.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.mapping.XporterFieldRetriever.Mapper;
import com.soldara.jiraxporter.utils.FieldMapperCache;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;

import java.util.List;
import java.util.Map;

public interface XporterIssueMappingLoader {

	/**
	 * Whatever an implementation produces must be written into velocityValues, issuePropertiesMap
	 * or the other mutable arguments, because the method returns nothing.
	 */
	void getMappingFromTestExecution(Map<String, Object> velocityValues, Issue issue, ApplicationUser user,
								   XporterDocGenParameters parameters,List<String> testCaseCollectedFields, FieldMapperCache testCaseFieldMappers,
								   Map<String, Mapper> customFieldMappers, Map<String, Object> issuePropertiesMap); 
	
	void getMappingFromTestSet(Map<String, Object> velocityValues, Issue issue, ApplicationUser user,
			   XporterDocGenParameters parameters,List<String> testCaseCollectedFields, FieldMapperCache testCaseFieldMappers,
			   Map<String, Mapper> customFieldMappers, Map<String, Object> issuePropertiesMap);
	
	void getMappingFromTest(Map<String, Object> velocityValues, Issue issue, ApplicationUser user,
			   XporterDocGenParameters parameters,List<String> testCaseCollectedFields, FieldMapperCache testCaseFieldMappers,
			   Map<String, Mapper> customFieldMappers, Map<String, Object> issuePropertiesMap);
	
	void getMappingFromPreConditions(Map<String, Object> velocityValues, Issue issue, ApplicationUser user,
			   XporterDocGenParameters parameters,List<String> testCaseCollectedFields, FieldMapperCache testCaseFieldMappers,
			   Map<String, Mapper> customFieldMappers, Map<String, Object> issuePropertiesMap);
	
	void getMappingFromTestPlans(Map<String, Object> velocityValues, Issue issue, ApplicationUser user,
			   XporterDocGenParameters parameters,List<String> testCaseCollectedFields, FieldMapperCache testCaseFieldMappers,
			   Map<String, Mapper> customFieldMappers, Map<String, Object> issuePropertiesMap);
	
	/**
	 * The argument list is identical to the other hooks, so a caller can pass the same prepared
	 * maps and cache to each of them in turn.
	 */
	void getTestExecutionsFromTestPlans(Map<String, Object> velocityValues, Issue issue, ApplicationUser user,
			   XporterDocGenParameters parameters,List<String> testCaseCollectedFields, FieldMapperCache testCaseFieldMappers,
			   Map<String, Mapper> customFieldMappers, Map<String, Object> issuePropertiesMap);
	
	void getTestsFromTestPlans(Map<String, Object> velocityValues, Issue issue, ApplicationUser user,
			   XporterDocGenParameters parameters,List<String> testCaseCollectedFields, FieldMapperCache testCaseFieldMappers,
			   Map<String, Mapper> customFieldMappers, Map<String, Object> issuePropertiesMap);
}
