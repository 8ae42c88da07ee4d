/*
 * Admin web action that stores or removes the credentials kept in the security store. The
 * constructor exports the public key of the shared AsymmetricCipherImpl as Base64, escaped for
 * JavaScript, so the page can encrypt the username and password before sending them. doExecute
 * first requires the ADMINISTER global permission. It then acts only when the submit or remove
 * parameter is present. A remove deletes the first stored entry, while a save decrypts the two
 * values and encrypts them again into the first entry. getUserid decrypts the stored username for
 * display.
 */
package com.soldara.jiraxporter.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.soldara.jiraxporter.ao.entity.XporterSecurity;
import com.soldara.jiraxporter.ao.service.XporterSecurityAOService;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.PairStruct;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/*
 * Admin action that stores or removes the authentication credentials
 */
public class XporterAuthenticationAdmin extends XporterAdminBaseAction {

    private static final Logger LOGGER = Logger.getLogger(XporterAuthenticationAdmin.class);

    /**
     * Request parameter names. The submit and remove names only signal that the form was posted,
     * while requestType chooses the operation.
     */
    private static final String AUTHENTICATION_CONFIG_SUMBIT = "authenticationConfigSumit";
    private static final String AUTHENTICATION_CONFIG_REMOVE = "removeuser";
    private static final String USER_NAME_PARAM = "usernamecipher";
    private static final String USER_PASSWORD_PARAM = "userpasswordcipher";
    private static final String TYPE_PARAM ="requestType";
    private static final String SUCCESS_MSG_PARAM = "successsessage";
    private static final String TYPE_SAVE = "save";
    private static final String TYPE_REMOVE = "remove";


	/** serial version uid. */
    private static final long serialVersionUID = 1L;

	private XporterSecurityAOService xporterSecurityService;

	/** The action message. */
    private String actionMessage = null;

    /** The type message. */
    private String typeMessage = "success";
    
    /** The result messages. */
    private List<PairStruct> resultMessages;
	
	/** The user id. */
	private String userid = "";
	
	/** The user pass value. */
	private String userpassvalue = "";
    
    /** The public key. */
	private String publicKey = "";

    public XporterAuthenticationAdmin(XporterSecurityAOService xporterSecurityService){
		this.xporterSecurityService = xporterSecurityService;

		// The public key is computed once per action instance, before any request handling.
		initialize();
	}

	@Override
	protected String doExecute() throws Exception {
		// The message list is recreated on each execution, so messages from an earlier call are
		// not shown.
		this.resultMessages = new ArrayList<PairStruct>();

        // Users without the ADMINISTER global permission get the "error" result and no stored data
        // changes.
        if (!ComponentAccessor.getGlobalPermissionManager().hasPermission(
                GlobalPermissionKey.ADMINISTER, this.getLoggedInUser())){
            return "error";
        }

        if ((null != request.getParameter(AUTHENTICATION_CONFIG_SUMBIT)) 
        		|| (null != request.getParameter(AUTHENTICATION_CONFIG_REMOVE))){

            AsymmetricCipherImpl asyncCipher = AsymmetricCipherImpl.getInstance();
            String requestType = request.getParameter(TYPE_PARAM);
            // Without a requestType nothing is stored or removed, but the success message below is
            // still added.
            if (null != requestType) {
                String newUsername = request.getParameter(USER_NAME_PARAM);
                String newPassword = request.getParameter(USER_PASSWORD_PARAM);
                // "remove" is matched ignoring case and needs no username or password.
                if  (requestType.equalsIgnoreCase(TYPE_REMOVE)){
                    removeAuthentication();
                } else if ((null != newUsername) 
                    && !newUsername.isEmpty() 
                    && (null != newPassword) 
                    && !newPassword.isEmpty()) {

                        // The values arrive encrypted with the public key from initialize. They
                        // are decrypted with the singleton's key and encrypted again before being
                        // written to the first entry returned by getAll.
                        String plainpass = asyncCipher.decrypt(newPassword);
                        String plainuser = asyncCipher.decrypt(newUsername);
                        // Only the first stored entry is updated, so this save path expects one
                        // entry to already exist.
                        this.xporterSecurityService.update((this.xporterSecurityService.getAll().get(0)).getID(), 
                                asyncCipher.encrypt(plainuser),
                        	asyncCipher.encrypt(plainpass));
                }
            }

            // This success text is used whenever the submit or remove parameter was posted,
            // whatever branch ran above.
            actionMessage = getText("jiraxporter.admin.authentication.provideduser.success");
            typeMessage = "success";

            if (this.resultMessages.isEmpty()){
                addMessage();
            }
    	}

    	return "success";
	}

	/**
	 * The entries are listed through StaticAccessor but deleted through the injected service. Only
	 * the first entry is removed, and nothing happens when the list is empty.
	 */
	private void removeAuthentication() {

		List<XporterSecurity> securityServiceEntries = StaticAccessor
				.getXporterSecurityAOService().getAll();
		if (!securityServiceEntries.isEmpty()) {
			this.xporterSecurityService.delete(securityServiceEntries.get(0));
		}
		
	}
	
	private void initialize(){
		AsymmetricCipherImpl asyncCipher = AsymmetricCipherImpl.getInstance();		
		Base64 b64 = new Base64(); 
        // Base64 turns the encoded key bytes into text, and escapeJavaScript makes it fit inside a
        // script string on the page.
        this.publicKey = StringEscapeUtils.escapeJavaScript(b64.encodeToString(asyncCipher.getPublicKey().getEncoded()));
	}
	
	/**
	 * Adds the message.
	 */
	private void addMessage(){
        this.resultMessages.add(new PairStruct(this.typeMessage, this.actionMessage));
    }
    
    public List<PairStruct> getResultMessages() {
        return resultMessages;
    }

	/**
	 * Gets the user id.
	 *
	 * @return the userid
	 */
	public String getUserid() {
		
		// The stored username is decrypted and cached in userid. Decryption failures are logged at
		// debug level and leave the previous value, initially "", to be returned.
		AsymmetricCipherImpl asyncCipher = AsymmetricCipherImpl.getInstance();
		List<XporterSecurity> securityServiceEntries = StaticAccessor
				.getXporterSecurityAOService().getAll();
		try {
			if (!securityServiceEntries.isEmpty()) {
				setUserid(asyncCipher
						.decrypt(securityServiceEntries.get(0).getUsernameValue()));

			}
		} catch (Exception e) {
			LOGGER.debug("Exception getting username", e);
		}
		
		return userid;
	}

	/**
	 * Sets the user id.
	 *
	 * @param userid the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Gets the user pass value.
	 *
	 * @return the userpassvalue
	 */
	public String getUserpassvalue() {
		return userpassvalue;
	}

    /**
     * Sets the user pass value.
     *
     * @param userpassword the userpassvalue to set
     */
    public void setUserpassvalue(String userpassword) {
    	userpassvalue = userpassword;
    }

	/**
	 * Gets the public key.
	 *
	 * @return the publicKey
	 */
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Sets the public key.
	 *
	 * @param publicKey the publicKey to set
	 */
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	  
}
