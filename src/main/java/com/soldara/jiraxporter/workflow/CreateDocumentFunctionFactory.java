/*
 * Supplies the configuration screens of a Jira workflow post-function that generates a document
 * from a template, and turns the submitted form into the string arguments stored on the workflow
 * descriptor. getDescriptorParams runs when the form is saved. It records the form fields plus the
 * template's file id, looked up by the template's name, and the three getVelocityParams methods
 * later read those arguments back. The input screen gets only the template, output format and
 * server choices. The edit screen gets those choices plus the stored values as saved, while the
 * view screen resolves the template id to a filename, decodes Base64-looking names and derives the
 * upload target text. The same string keys link form fields, stored arguments and template
 * variables.
 */
package com.soldara.jiraxporter.workflow;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.soldara.jiraxporter.action.XporterAdmin;
import com.soldara.jiraxporter.ao.entity.XporterServer;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.commons.document.builder.api.format.ServerType;
import com.soldara.jiraxporter.component.StaticAccessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds no instance state; every screen call fetches its lists and defaults afresh through the
 * static XporterAdmin and StaticAccessor calls.
 */
public class CreateDocumentFunctionFactory extends AbstractWorkflowPluginFactory implements
    WorkflowPluginFunctionFactory {

    /**
     * Each key names a form field, a stored descriptor argument and a Velocity variable at once,
     * so renaming one changes all three and stops values saved under the old key from being found;
     * SERVER is public so code outside this class can refer to the same argument.
     */
    public static final String SERVER             = "server";
    private static final String FILENAME          = "filename";
    private static final String TEMPLATE_ID       = "templateId";
    private static final String TEMPLATE          = "template";
    private static final String TO_ATTACH         = "toAttach";
    private static final String OUTPUT_FORMAT     = "outputFormat";
    private static final String TEMPLATE_LIST     = "templateList";
    private static final String OUTPUT_FORMAT_LIST = "outputFormatList";
    private static final String TO_ATTACH_ANOTHER_FILENAME = "toAttachAnotherName";
    private static final String TO_ATTACH_FILENAME = "attachFilename";
    private static final String DEFAULT_TEMPLATE = "defaultTemplate";
    private static final String DEFAULT_OUTPUT = "defaultOutput";
    private static final String UPLOAD_FILE = "uploadFile";
    private static final String DEFAULT_SERVER = "defaultServer";
    private static final String SERVER_LIST = "serverList";
    private static final String CONN_STR = "connStr";
    private static final String UPLOAD_TYPE = "uploadType";
    private static final String CONFLUENCE_PAGE= "confluencePage";
    /**
     * Shared codec used by the view screen to detect and decode Base64 names; UTF_8 is the charset
     * name used to turn decoded bytes back into text.
     */
    private static final Base64 B64     = new Base64();
    private static final String UTF_8   = "UTF-8";


    /**
	 * Get velocity params for the edit screen
	 * 
	 * @param velocityParams 
	 * @param descriptor 
	 */
	@Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams,
        AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        // The args are the strings that getDescriptorParams stored when the function was saved.
        String fileName = (String) functionDescriptor.getArgs().get(FILENAME);
        // The choice lists are wrapped read-only so the template cannot change the lists
        // XporterAdmin returned.
        velocityParams.put(TEMPLATE_LIST, Collections.unmodifiableList(XporterAdmin.getTemplates()));
        velocityParams.put(DEFAULT_TEMPLATE, XporterAdmin.getDefaultTemplate());
        velocityParams.put(OUTPUT_FORMAT_LIST, Collections.unmodifiableList(XporterAdmin.getSelectedOutputFormats()));
        // The stored filename must be present, since replaceAll is called on it directly; runs of
        // two or more slashes collapse to one, so "out//docs///a.pdf" becomes "out/docs/a.pdf",
        // and unlike the view screen no Base64 decoding is applied.
        velocityParams.put(FILENAME, fileName.replaceAll("\\/{2,}", "/"));
        // The remaining stored values are copied as raw strings, so an encoded attachment name
        // reaches the edit form still in its stored form.
        velocityParams.put(TEMPLATE, (String) functionDescriptor.getArgs().get(TEMPLATE));
        velocityParams.put(TO_ATTACH, (String) functionDescriptor.getArgs().get(TO_ATTACH));
        velocityParams.put(OUTPUT_FORMAT, (String) functionDescriptor.getArgs().get(OUTPUT_FORMAT));
        velocityParams.put(TO_ATTACH_ANOTHER_FILENAME, (String) functionDescriptor.getArgs().get(TO_ATTACH_ANOTHER_FILENAME));
        velocityParams.put(TO_ATTACH_FILENAME, (String) functionDescriptor.getArgs().get(TO_ATTACH_FILENAME));
        velocityParams.put(UPLOAD_FILE, (String) functionDescriptor.getArgs().get(UPLOAD_FILE));
        velocityParams.put(SERVER, (String) functionDescriptor.getArgs().get(SERVER));
        velocityParams.put(DEFAULT_SERVER, XporterAdmin.getDefaultServerName());
        velocityParams.put(SERVER_LIST, Collections.unmodifiableList(XporterAdmin.getServers()));
    }

	/**
	 * Get velocity params for the input screen
	 * 
	 * @param velocityParams 
	 */
	@Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Input screen for a new function: no descriptor exists yet to read stored values from, so
        // only choice lists and defaults are supplied.
        velocityParams.put(TEMPLATE_LIST, Collections.unmodifiableList(XporterAdmin.getTemplates()));
        velocityParams.put(OUTPUT_FORMAT_LIST, Collections.unmodifiableList(XporterAdmin.getSelectedOutputFormats()));
    	velocityParams.put(DEFAULT_TEMPLATE, XporterAdmin.getDefaultTemplate());
    	velocityParams.put(DEFAULT_OUTPUT, XporterAdmin.getDefaultOutputFormat());
        velocityParams.put(DEFAULT_SERVER, XporterAdmin.getDefaultServerName());
    	velocityParams.put(SERVER_LIST, Collections.unmodifiableList(XporterAdmin.getServers()));
    }

	/**
	 * Get velocity params for the view screen
	 * 
	 * @param velocityParams 
	 * @param descriptor 
	 */
	@Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams,
        AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        String fileName = (String) functionDescriptor.getArgs().get(FILENAME);
		try {
	        // The filename is slash-collapsed first and then decoded only if every character is in
	        // the Base64 alphabet or whitespace; "out/a.pdf" contains '.', so it is shown as is,
	        // while a name made only of letters, digits, '+', '/' and '=' is decoded as UTF-8
	        // text. Later lines read FILENAME back from velocityParams, so this must run first.
	        velocityParams.put(FILENAME, B64.isBase64(fileName.replaceAll("\\/{2,}", "/")) ? new String(B64.decode(fileName
	            .replaceAll("\\/{2,}", "/")), UTF_8).toString() : fileName.replaceAll("\\/{2,}", "/"));
	        
	        // Attachment names follow the same detect-then-decode rule without slash collapsing;
	        // the branch that does not decode stores the stored object itself.
	        velocityParams.put(TO_ATTACH_FILENAME, B64.isBase64((String) functionDescriptor.getArgs().get(TO_ATTACH_FILENAME).toString()) 
					? new String(B64.decode((String) functionDescriptor.getArgs().get(TO_ATTACH_FILENAME)), UTF_8).toString() : functionDescriptor.getArgs().get(TO_ATTACH_FILENAME));
	        
	        velocityParams.put(TO_ATTACH_ANOTHER_FILENAME, B64.isBase64((String) functionDescriptor.getArgs().get(TO_ATTACH_ANOTHER_FILENAME).toString()) 
	                ? new String(B64.decode((String) functionDescriptor.getArgs().get(TO_ATTACH_ANOTHER_FILENAME)), UTF_8).toString() : functionDescriptor.getArgs().get(TO_ATTACH_ANOTHER_FILENAME));
		} catch (Exception ex) {
			// Any exception in the three puts above, such as a missing argument, leaves the puts
			// that had not yet run unset and records only an empty other-name value.
			velocityParams.put(TO_ATTACH_ANOTHER_FILENAME, "");
		}
        // A stored template id takes precedence and is resolved to the template's filename through
        // the template service; only descriptors without an id fall back to the stored template
        // name.
        if(null != functionDescriptor.getArgs().get(TEMPLATE_ID)){
            String templateId = functionDescriptor.getArgs().get(TEMPLATE_ID).toString();
            XporterTemplate xporterTemplate = StaticAccessor.getXporterTemplateAOService().getByFileUid(templateId);
        	velocityParams.put(TEMPLATE, xporterTemplate.getFilename());
        } else {
        	velocityParams.put(TEMPLATE, (String) functionDescriptor.getArgs().get(TEMPLATE));
        }
        velocityParams.put(TO_ATTACH, (String) functionDescriptor.getArgs().get(TO_ATTACH));
        velocityParams.put(OUTPUT_FORMAT, (String) functionDescriptor.getArgs().get(OUTPUT_FORMAT));
        // Upload counts as enabled when the argument exists and is not "off" in any letter case,
        // so both "OFF" and a missing value take the else branch.
        if(functionDescriptor.getArgs().get(UPLOAD_FILE) != null && !"off".equalsIgnoreCase((String) functionDescriptor.getArgs().get(UPLOAD_FILE))){
	        velocityParams.put(SERVER, (String) functionDescriptor.getArgs().get(SERVER));
	        Integer serverId = null;
	        // The server argument is expected to hold a numeric id: "7" parses to 7, while a
	        // non-numeric value leaves serverId null and the connection text is built with no
	        // server.
	        try{
	        	serverId = Integer.parseInt((String) functionDescriptor.getArgs().get(SERVER));
	        } catch (NumberFormatException e) {
	        	serverId = null;
	        }
	        if(serverId != null){
		        // The server type drives both UPLOAD_TYPE and the Confluence check; a lookup that
		        // returns null shows "-", which never matches the Confluence type.
		        // parseConnStrForView receives the decoded filename read back from FILENAME.
		        XporterServer server = StaticAccessor.getXporterServerAOService().getByID(Integer.parseInt((String) functionDescriptor.getArgs().get(SERVER)));
		        velocityParams.put(CONN_STR, XporterAdmin.parseConnStrForView(server, (String)velocityParams.get(FILENAME)));
		        velocityParams.put(UPLOAD_TYPE, (server != null) ? server.getType() : "-");
		        if(ServerType.CONFLUENCE.getValue().equals((server != null) ? server.getType() : "-")){
		        	velocityParams.put(CONFLUENCE_PAGE, XporterAdmin.parseConnStrForView(server, (String)velocityParams.get(FILENAME)));
		        }
	        } else {
	        	velocityParams.put(CONN_STR, XporterAdmin.parseConnStrForView(null, (String)velocityParams.get(FILENAME)));
	        }
        } else {
        	// With upload off, the server is blanked and the connection text is just the filename
        	// computed above.
        	velocityParams.put(UPLOAD_FILE, "off");
        	velocityParams.put(SERVER, "");
        	velocityParams.put(CONN_STR, (String) velocityParams.get(FILENAME));
        }
    }

	/**
	 * Get descriptor parameters
	 * 
	 * @param conditionParams 
	 * @return params
	 */
    @Override
    public Map<String, String> getDescriptorParams(
        Map<String, Object> conditionParams) {
        // Runs when the form is saved; the returned map becomes the descriptor args that the edit
        // and view screens read back.
        Map<String, String> params = new HashMap<String, String>();

        params.put(FILENAME, extractSingleParam(conditionParams, FILENAME));
        params.put(TEMPLATE, extractSingleParam(conditionParams, TEMPLATE));
        // The template id is looked up from the submitted template filename, so the chosen
        // template must exist in the template service at save time.
        params.put(TEMPLATE_ID, StaticAccessor.getXporterTemplateAOService().getByFileName(extractSingleParam(conditionParams, TEMPLATE)).getFileId());
        params.put(TO_ATTACH, extractSingleParam(conditionParams, TO_ATTACH));
        params.put(OUTPUT_FORMAT, extractSingleParam(conditionParams, OUTPUT_FORMAT));
        params.put(TO_ATTACH_ANOTHER_FILENAME, extractSingleParam(conditionParams, TO_ATTACH_ANOTHER_FILENAME));
        params.put(TO_ATTACH_FILENAME, extractSingleParam(conditionParams, TO_ATTACH_FILENAME));
        params.put(UPLOAD_FILE, extractSingleParam(conditionParams, UPLOAD_FILE));
        // Any exception while extracting the server value stores an empty string instead of
        // failing the save; the other fields have no such fallback.
        try{
        	params.put(SERVER, extractSingleParam(conditionParams, SERVER));
        } catch (Exception e) {
        	params.put(SERVER, "");
        }

        return params;
    }
}
