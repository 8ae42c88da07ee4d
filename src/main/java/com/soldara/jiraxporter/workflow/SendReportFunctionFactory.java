/*
 * Supplies the configuration screens of a Jira workflow post-function that emails a report built
 * from a template, and converts the submitted form into the string arguments kept on the workflow
 * descriptor. getDescriptorParams records the template name, its file id looked up by that name,
 * the output format, the attachment names and the to, subject, cc, bcc and message fields. The
 * input and edit screens add template and format choices, whether a default SMTP server is
 * defined, and a link to add one. The edit screen also echoes the stored values unchanged. The
 * view screen resolves the template id to a filename and places decoded copies of the attachment
 * name and recipients under separate desc keys, leaving the raw values in place.
 */
package com.soldara.jiraxporter.workflow;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.mail.MailFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.soldara.jiraxporter.action.XporterAdmin;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.component.StaticAccessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Keeps no instance state besides static constants; the logger only records decoding failures from
 * the view screen at debug level.
 */
public class SendReportFunctionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    private static final Logger LOGGER              = Logger.getLogger(SendReportFunctionFactory.class);
    /**
     * Keys shared by form fields, descriptor args and Velocity variables; the two ending in desc
     * are only put into the view context and are never stored by getDescriptorParams.
     */
    private static final String TEMPLATE            = "template";
    private static final String TEMPLATE_ID       	= "templateId";
    private static final String OUTPUT_FORMAT       = "outputFormat";
    private static final String TEMPLATE_LIST       = "templateList";
    private static final String OUTPUT_FORMAT_LIST  = "outputFormatList";
    private static final String TO_ATTACH_ANOTHER_FILENAME = "toAttachAnotherName";
    private static final String TO_ATTACH_FILENAME = "attachFilename";
    private static final String TO                  = "toId";
    private static final String SUBJECT             = "subject";
    private static final String CC                  = "cc";
    private static final String BCC                 = "bcc";
    private static final String BODY                = "message";
    private static final String SMTP                = "smtp";
    private static final String ADD_SMTP_URL        = "addSmtpUrl";
    private static final String TO_ATTACH_FILENAME_IN_DESC = "attachFilenamedesc";
    private static final String TO_IN_DESC  		= "toIddesc";
    private static final String DEFAULT_TEMPLATE = "defaultTemplate";
    private static final String DEFAULT_OUTPUT = "defaultOutput";
    
    /**
     * Shared codec for detecting and decoding Base64 values on the view screen.
     */
    private static final Base64 B64                 = new Base64();

    /**
	 * Get velocity params for the edit screen
	 * 
	 * @param velocityParams 
	 * @param descriptor 
	 */
	@Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        // Edit screen: choice lists are wrapped read-only, and stored args are copied back as raw
        // strings, so encoded attachment names or recipients stay in their stored form.
        velocityParams.put(TEMPLATE_LIST, Collections.unmodifiableList(XporterAdmin.getTemplates()));
        velocityParams.put(DEFAULT_TEMPLATE, XporterAdmin.getDefaultTemplate());
        velocityParams.put(OUTPUT_FORMAT_LIST, Collections.unmodifiableList(XporterAdmin.getSelectedOutputFormats()));
        velocityParams.put(TEMPLATE, (String) functionDescriptor.getArgs().get(TEMPLATE));
        velocityParams.put(OUTPUT_FORMAT, (String) functionDescriptor.getArgs().get(OUTPUT_FORMAT));
        velocityParams.put(TO_ATTACH_ANOTHER_FILENAME, (String) functionDescriptor.getArgs().get(TO_ATTACH_ANOTHER_FILENAME));
        velocityParams.put(TO_ATTACH_FILENAME, (String) functionDescriptor.getArgs().get(TO_ATTACH_FILENAME));
        velocityParams.put(TO, (String) functionDescriptor.getArgs().get(TO));
        velocityParams.put(SUBJECT, (String) functionDescriptor.getArgs().get(SUBJECT));
        velocityParams.put(CC, (String) functionDescriptor.getArgs().get(CC));
        velocityParams.put(BCC, (String) functionDescriptor.getArgs().get(BCC));
        velocityParams.put(BODY, (String) functionDescriptor.getArgs().get(BODY));
        // SMTP here is a live Boolean from the mail server manager, telling the form whether a
        // default outgoing mail server is configured at this moment.
        velocityParams.put(SMTP, MailFactory.getServerManager().isDefaultSMTPMailServerDefined());
        // The link to the add-SMTP-server admin page is built by appending its path to the Jira
        // base URL, giving an absolute address.
        velocityParams.put(ADD_SMTP_URL, StaticAccessor.getJiraBaseUrl() + "/secure/admin/AddSmtpMailServer!default.jspa");
    }

	/**
	 * Get velocity params for the input screen
	 * 
	 * @param velocityParams 
	 */
	@Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Input screen for a new function: no descriptor exists yet, so only the choices,
        // defaults, SMTP status and link are supplied.
        velocityParams.put(TEMPLATE_LIST, Collections.unmodifiableList(XporterAdmin.getTemplates()));
        velocityParams.put(OUTPUT_FORMAT_LIST, Collections.unmodifiableList(XporterAdmin.getSelectedOutputFormats()));
    	velocityParams.put(DEFAULT_TEMPLATE, XporterAdmin.getDefaultTemplate());
    	velocityParams.put(DEFAULT_OUTPUT, XporterAdmin.getDefaultOutputFormat());
    	velocityParams.put(SMTP, MailFactory.getServerManager().isDefaultSMTPMailServerDefined());
        velocityParams.put(ADD_SMTP_URL, StaticAccessor.getJiraBaseUrl() + "/secure/admin/AddSmtpMailServer!default.jspa");
    }

	/**
	 * Get velocity params for the view screen
	 * 
	 * @param velocityParams 
	 * @param descriptor 
	 */
	@Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        // A stored template id wins over the stored name and is resolved through the template
        // service to that template's filename.
        if(null != functionDescriptor.getArgs().get(TEMPLATE_ID)){
            String templateId = functionDescriptor.getArgs().get(TEMPLATE_ID).toString();
            XporterTemplate xporterTemplate = StaticAccessor.getXporterTemplateAOService().getByFileUid(templateId);
        	velocityParams.put(TEMPLATE, xporterTemplate.getFilename());
        } else {
        	velocityParams.put(TEMPLATE, (String) functionDescriptor.getArgs().get(TEMPLATE));
        }
        velocityParams.put(OUTPUT_FORMAT, (String) functionDescriptor.getArgs().get(OUTPUT_FORMAT));
        velocityParams.put(TO_ATTACH_ANOTHER_FILENAME, (String) functionDescriptor.getArgs().get(TO_ATTACH_ANOTHER_FILENAME));
        velocityParams.put(TO_ATTACH_FILENAME, (String) functionDescriptor.getArgs().get(TO_ATTACH_FILENAME));
        velocityParams.put(TO, (String) functionDescriptor.getArgs().get(TO));
        velocityParams.put(SUBJECT, (String) functionDescriptor.getArgs().get(SUBJECT));
        velocityParams.put(CC, (String) functionDescriptor.getArgs().get(CC));
        velocityParams.put(BCC, (String) functionDescriptor.getArgs().get(BCC));
        velocityParams.put(BODY, (String) functionDescriptor.getArgs().get(BODY));
        // Unlike the input and edit screens, this screen takes SMTP from the stored args rather
        // than querying the mail server manager.
        velocityParams.put(SMTP, (String) functionDescriptor.getArgs().get(SMTP));
        velocityParams.put(ADD_SMTP_URL, StaticAccessor.getJiraBaseUrl() + "/secure/admin/AddSmtpMailServer!default.jspa");
        try{
	        // The attachment name is decoded into a separate desc key only when every character is
	        // in the Base64 alphabet or whitespace; "report.pdf" contains '.', so it is shown as
	        // stored, and a missing name gives an empty string.
	        if(null != functionDescriptor.getArgs().get(TO_ATTACH_FILENAME)) {
				velocityParams.put(TO_ATTACH_FILENAME_IN_DESC, B64.isBase64((String) functionDescriptor.getArgs().get(TO_ATTACH_FILENAME).toString()) 
						? new String(B64.decode((String) functionDescriptor.getArgs().get(TO_ATTACH_FILENAME)), "UTF8") : functionDescriptor.getArgs().get(TO_ATTACH_FILENAME));
		    } else {
				velocityParams.put(TO_ATTACH_FILENAME_IN_DESC, "");
		    }
	        
	        // Recipients get the same treatment under TO_IN_DESC, with the decoded bytes read as
	        // UTF-8 text; the raw TO value set above stays in the context alongside it.
	        velocityParams.put(TO_IN_DESC, B64.isBase64((String) functionDescriptor.getArgs().get(TO).toString()) 
					? new String(B64.decode((String) functionDescriptor.getArgs().get(TO)), "UTF8") : (String) functionDescriptor.getArgs().get(TO));
        } catch (UnsupportedEncodingException e){
        	// Decoding failures are only logged at debug level, and any desc key not yet set when
        	// the exception occurred stays absent from the context.
        	LOGGER.debug("UnsupportedEncodingException", e);
        } catch (IOException e){
        	LOGGER.debug("IOException", e);
        }
    }

	/**
	 * Get descriptor parameters
	 * 
	 * @param conditionParams 
	 * @return params
	 */
    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> conditionParams) {
        // Runs when the form is saved; the returned map becomes the descriptor args read back by
        // the edit and view screens.
        Map<String, String> params = new HashMap<String, String>();

        params.put(TEMPLATE, extractSingleParam(conditionParams, TEMPLATE));
        // The file id is looked up from the submitted template name, so that template must exist
        // when the function is saved; the view screen later uses this id in preference to the
        // name.
        params.put(TEMPLATE_ID, StaticAccessor.getXporterTemplateAOService().getByFileName(extractSingleParam(conditionParams, TEMPLATE)).getFileId());
        params.put(OUTPUT_FORMAT, extractSingleParam(conditionParams, OUTPUT_FORMAT));
        params.put(TO_ATTACH_ANOTHER_FILENAME, extractSingleParam(conditionParams, TO_ATTACH_ANOTHER_FILENAME));
        params.put(TO_ATTACH_FILENAME, extractSingleParam(conditionParams, TO_ATTACH_FILENAME));
        // Recipients, subject, cc, bcc and message are stored as extracted; any Base64 decoding
        // happens only when the view screen builds its desc values.
        params.put(TO, extractSingleParam(conditionParams, TO));
        params.put(SUBJECT, extractSingleParam(conditionParams, SUBJECT));
        params.put(CC, extractSingleParam(conditionParams, CC));
        params.put(BCC, extractSingleParam(conditionParams, BCC));
        params.put(BODY, extractSingleParam(conditionParams, BODY));
        
        return params;
    }
}
