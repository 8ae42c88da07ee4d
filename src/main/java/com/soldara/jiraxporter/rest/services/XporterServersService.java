/*
 * Exposes a JSON REST resource for managing stored export servers of FTP or Confluence type, plus
 * helpers that browse Confluence through Application Links and test a connection. Create and
 * update pass the request map through setServerConnInfo, which builds a type-specific connection
 * map with an encrypted password, and then hand it to XporterServerAOService for persistence.
 * Reads go the other way through mapToServerResource, which parses the stored JSON connection
 * string and leaves the password out. The Confluence browsing endpoints answer with HTTP 200 and a
 * ConfluenceRequestResource code so the client can tell success from a needed authorisation.
 * testServer can either use the submitted details or fall back to the stored connection and
 * decrypt its password.
 */
package com.soldara.jiraxporter.rest.services;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterServer;
import com.soldara.jiraxporter.ao.service.XporterServerAOService;
import com.soldara.jiraxporter.commons.document.builder.api.format.ServerType;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.rest.entities.ConfluenceLinkResource;
import com.soldara.jiraxporter.rest.entities.ConfluenceRequestResource;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.rest.entities.ServerResource;
import com.soldara.jiraxporter.security.AsymmetricCipherImpl;
import com.soldara.jiraxporter.utils.XporterConstants;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * Resource mounted under /servers; every endpoint builds its error bodies as Message entities with
 * a localized title and text from i18n.
 */
@Path("/servers")
public class XporterServersService {
    /**
     * Keys shared by the request maps, the persisted connection JSON and the maps read back from
     * it, so a renamed key must change in all three places.
     */
    private static final String PAGE_ID = "pageId";
    private static final String SPACE_KEY = "spaceKey";
    private static final String CONFLUENCE_ID = "confluenceId";
    private static final String PASSWORD = "password";
    private static final String USERNAME = "username";
    private static final String PORT = "port";
    private static final String HOST = "host";
    /**
     * Logged for every persistence failure, whatever the real exception type is.
     */
    private static final String A_SQL_EXCEPTION_HAS_OCCURED = "A sql exception has occured.";
    /**
     * Message key for the title of every localized error body in this resource.
     */
    private static final String JIRAXPORTER_COMMON_MESSAGE_ERROR = "jiraxporter.common.message.error";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final Logger LOGGER = Logger.getLogger(XporterServersService.class);
    private XporterServerAOService xporterServerService;
    /**
     * Encrypts passwords before they are stored and decrypts them again in testServer, so stored
     * passwords are only readable through this cipher instance.
     */
    private final AsymmetricCipherImpl asyncCipher = AsymmetricCipherImpl.getInstance();
    
    private final I18nResolver i18n;
    
    /**
     * Dependencies come in through the constructor; the cipher is taken from its own singleton
     * instead.
     */
    public XporterServersService(XporterServerAOService xporterServerService, I18nResolver i18n) {
        this.xporterServerService = xporterServerService;
        this.i18n = i18n;
    }
    
    
    /**
     * Creates a server from a flat JSON map; it answers 200 with no body on success and 500 with a
     * localized Message on a duplicate name or a persistence failure.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response create(Map<String,String> newServer) throws Exception {
        LOGGER.debug("Type: "+ newServer.get(TYPE));
        LOGGER.debug("Name: "+ newServer.get(NAME));
        LOGGER.debug("Description: "+ newServer.get(DESCRIPTION));
        
        // Names are unique: an existing name is rejected with a 500 status and the duplicate
        // message before anything is built or stored.
        if (xporterServerService.exists(newServer.get(NAME))) {
            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.admin.servermanagement.message.server.create.error.server.duplicate"))).build();
        }
        
        // This call sits outside the try, so its exceptions, such as a missing type, propagate out
        // of create instead of becoming the task error message.
        Map<String,String> serverConnInfo = setServerConnInfo(newServer);
        
        try {
            LOGGER.info("newServer: "+ newServer.get(TYPE));
            LOGGER.info("newServer: "+ newServer.get(NAME));
            LOGGER.info("newServer: "+ newServer.get(DESCRIPTION));
            
            // A missing description is stored as an empty string rather than null.
            xporterServerService.create(newServer.get(TYPE),newServer.get(NAME),(newServer.get(DESCRIPTION)!=null?newServer.get(DESCRIPTION):""),serverConnInfo);
        }
        catch (Exception se) {
            LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.common.general.error.task"))).build();
        }
                    
        return Response
            .status(HttpServletResponse.SC_OK)
            .build();
    }
    
    
    
    

    /**
     * Deletes a server by id: 200 if it existed, 404 with the absent message if not, and 500 with
     * the SQL message if the lookup or the delete throws.
     */
    @DELETE
    @Path("/{id}")
    public Response delete(@PathParam("id") Integer serverId) throws IOException {

        try {
            // validate if this server exist
            if (xporterServerService.getByID(serverId) != null) {
                // The same id is looked up a second time to get the entity that is then passed to
                // delete.
                XporterServer server = xporterServerService.getByID(serverId);
                xporterServerService.delete(server);
                return Response
                    .status(HttpServletResponse.SC_OK)
                    .build();
            }
            else {
                return Response.status(Response.Status.NOT_FOUND).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.admin.servermanagement.message.server.delete.error.absent"))).build();
            }
        }
        catch (Exception e) {
            LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.common.sql.error"))).build();
        }
    }

    /**
     * Returns one server as a ServerResource, or 404 if the id is unknown; mapping exceptions are
     * not caught here and propagate to the framework.
     */
    @GET
    @Path("/{id}")
    public Response get(@PathParam("id") Integer id) throws Exception {
        // validate if this server exist
        if (xporterServerService.getByID(id) != null) {
            return Response
                .status(HttpServletResponse.SC_OK)
                .entity(mapToServerResource(xporterServerService.getByID(id)))
                .build();
        }
        else {
            return Response.status(Response.Status.NOT_FOUND).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.admin.servermanagement.message.server.delete.error.absent"))).build();
        }
    }

    /**
     * Updates a server in place, applying the same name uniqueness rule as create, and keeps the
     * stored password when none is sent.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{id}")
    public Response update(Map<String,String> newServer, @PathParam("id") Integer id) throws IOException {
        LOGGER.debug("Type: "+ newServer.get(TYPE));
        LOGGER.debug("Name: "+ newServer.get(NAME));
        LOGGER.debug("Description: "+ newServer.get(DESCRIPTION));

        try {
            // validate if this server exist
            if (xporterServerService.getByID(id) != null) {
                XporterServer server = xporterServerService.getByID(id);
                
                try {
                    // The duplicate check runs only when the name changes, so a server can be
                    // saved again under its own name without tripping it.
                    if (!server.getName().equals(newServer.get(NAME))) {
                        if (xporterServerService.exists(newServer.get(NAME))) {
                            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.admin.servermanagement.message.server.create.error.server.duplicate"))).build();
                        }
                    }
                    
                    // Builds the new connection map exactly as create does, including encrypting
                    // whatever password value was submitted.
                    Map<String,String> serverConnInfo = setServerConnInfo(newServer);
                    
                    // Keep the stored password when no new one is supplied.
                    if (newServer.get(PASSWORD) == null || newServer.get(PASSWORD).isEmpty()) {
                        // The stored connection string is parsed back into a map only to recover
                        // its password.
                        Map<String,String> oldConnInfo = new Gson().fromJson(server.getConnStr(), new TypeToken<HashMap<String,String>>() {
                        }.getType());
                        // The stored password is already encrypted, so it is copied as is and
                        // overwrites the value setServerConnInfo put in; if the stored string
                        // parses to null, the password becomes null.
                        serverConnInfo.put(PASSWORD, oldConnInfo != null ? oldConnInfo.get(PASSWORD) : null);
                    }
                    
                    // Type, name, description and connection info are all replaced together; a
                    // missing description again becomes an empty string.
                    xporterServerService.update(id,newServer.get(TYPE),newServer.get(NAME),(newServer.get(DESCRIPTION)!=null?newServer.get(DESCRIPTION):""),serverConnInfo);
                }
                catch (Exception se) {
                    LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, se);
                    // Failures inside the uniqueness check, building or saving report the general
                    // task error; failures in the initial lookup fall through to the outer catch
                    // and its SQL message.
                    return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.common.general.error.task"))).build();
                }
                
                // The response body is mapped from the entity read before the update call.
                return Response
                    .status(HttpServletResponse.SC_OK)
                    .entity(mapToServerResource(server))
                    .build();
            }
            else {
                return Response.status(Response.Status.NOT_FOUND).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.admin.servermanagement.message.server.update.error.absent"))).build();
            }
        }
        catch (Exception e) {
            LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.common.sql.error"))).build();
        }
    }

    /**
     * Lists all stored servers in the order getAll returns them.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAll() {
        try {
            List<XporterServer> servers = xporterServerService.getAll();
            
            List<ServerResource> result = mapToServerResourceList(servers);
            
            return Response
                .ok(result)
                .build();
        }
        catch (Exception e) {
            LOGGER.error(A_SQL_EXCEPTION_HAS_OCCURED, e);
            // Any failure, whether from loading or mapping, yields 500 with the SQL error message.
            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText(JIRAXPORTER_COMMON_MESSAGE_ERROR),i18n.getText("jiraxporter.common.sql.error"))).build();
        }
    }

    /**
     * Returns every ServerType constant as the JSON entity so the client can offer the allowed
     * server types.
     */
    @GET
    @Path("/types")
    @Produces(MediaType.APPLICATION_JSON)
    public Response serverTypes() {
        LOGGER.debug("Start serverTypes");
        try {
            LOGGER.info("Getting values from ServerType");
            
            ServerType[] serverTypes = ServerType.values();
            
            LOGGER.info("Returning ServerType values");
            
            return Response.status(Response.Status.OK).entity(serverTypes).build();
        }
        catch (Exception e) {
            LOGGER.error("serverTypes ERROR", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        finally {
            LOGGER.debug("End serverTypes");
        }
    }
    
    
    /**
     * Map list of XporterServer into list of ServerResource.
     */
    
    private List<ServerResource> mapToServerResourceList(List<XporterServer> inList) throws Exception {
        // Keeps the input order; an entity whose type is neither FTP nor Confluence maps to null,
        // so the list can contain null entries.
        List<ServerResource> result = new ArrayList<ServerResource>();
        
        for (XporterServer xporterServer : inList) {
            result.add(mapToServerResource(xporterServer));
        }
        
        return result;
    }
    
    
    /**
     * Sets the specific connection info, depending on the server type, to add a new server or update an existing one.
     * 
     * @param  newServer   the new or updated server
     */
    
    private Map<String,String> setServerConnInfo(Map<String,String> newServer) throws Exception {
        // For a type other than FTP or Confluence no branch matches and the returned map is empty;
        // a null type throws NullPointerException at the comparison.
        Map<String,String> newServerConnInfo = new HashMap<>();
        
        //If server type is FTP.
        if (ServerType.FTP.getValue().equals(newServer.get(TYPE).toUpperCase())) {
            newServerConnInfo.put(HOST,parseHostStr(newServer.get(HOST)));
            // The port is kept as the submitted string; it is only parsed to an integer in
            // testServer.
            newServerConnInfo.put(PORT,newServer.get(PORT));
            // An empty basepath becomes the root "/"; an absent basepath is not empty, so it
            // reaches replaceAll on null and throws.
            if ("".equals(newServer.get("basepath"))) {
                newServerConnInfo.put("path","/");
            }
            else {
                // Runs of two or more slashes collapse to one, so "//exports///daily" is stored as
                // "/exports/daily".
                newServerConnInfo.put("path",newServer.get("basepath").replaceAll("\\/{2,}", "/"));
            }
            newServerConnInfo.put(USERNAME,newServer.get(USERNAME));
            // The password is stored encrypted; mapToServerResource never returns it and
            // testServer decrypts it again.
            newServerConnInfo.put(PASSWORD,asyncCipher.encrypt(newServer.get(PASSWORD)));
        }
        // If server is Confluence.
        else if (ServerType.CONFLUENCE.getValue().equals(newServer.get(TYPE).toUpperCase())) {
            // A Confluence target is stored as the Application Link id plus the space key and page
            // id, each with a display name kept beside it for the client.
            newServerConnInfo.put(CONFLUENCE_ID,newServer.get(CONFLUENCE_ID));
            newServerConnInfo.put("confluenceName",newServer.get("confluenceName"));
            newServerConnInfo.put(SPACE_KEY,newServer.get(SPACE_KEY));
            newServerConnInfo.put("spaceName",newServer.get("spaceName"));
            newServerConnInfo.put(PAGE_ID,newServer.get(PAGE_ID));
            newServerConnInfo.put("pageName",newServer.get("pageName"));
            newServerConnInfo.put(USERNAME,newServer.get(USERNAME));
            newServerConnInfo.put(PASSWORD,asyncCipher.encrypt(newServer.get(PASSWORD)));
        }
        
        return newServerConnInfo;
    }
    
    
    /**
     * Map a XporterServer into a ServerResource.
     */
    
    private ServerResource mapToServerResource(XporterServer xporterServer) throws Exception {
        // Stays null when the stored type is neither FTP nor Confluence.
        ServerResource result = null;
        
        
        // Parses the stored connection JSON into a string map with the same keys that
        // setServerConnInfo wrote.
        Gson gS = new Gson();
        
        // The connection string is a JSON object of string keys and values.
        Map<String,String> currentConnInfo =
            gS.fromJson(xporterServer.getConnStr(), new TypeToken<HashMap<String,String>>() {
        }.getType());
        
        // If server type is FTP.
        if (ServerType.FTP.getValue().equals(xporterServer.getType().toUpperCase())) {
            // Removing the password first means the password argument passed below is always null,
            // so the stored value never reaches a client.
            currentConnInfo.remove(PASSWORD);
            
            // Both the raw dates and their CONST_DATE_FORMAT strings are passed, so clients get
            // sortable values as well as display text.
            result =
                    ServerResource.serverResourceFtp(xporterServer.getID(), xporterServer.getType(), xporterServer.getName(),
                xporterServer.getDescription(), currentConnInfo.get(USERNAME), currentConnInfo.get(PASSWORD), 
                currentConnInfo.get(HOST), currentConnInfo.get(PORT), currentConnInfo.get("path"), xporterServer.getCreationDate(), 
                XporterConstants.CONST_DATE_FORMAT.format(xporterServer.getCreationDate()), xporterServer.getCreationDateBy(), 
                xporterServer.getLastUpdateDate(),XporterConstants.CONST_DATE_FORMAT.format(xporterServer.getLastUpdateDate()), 
                xporterServer.getLastUpdateDateBy());
        }
        // If server is Confluence.
        else if (ServerType.CONFLUENCE.getValue().equals(xporterServer.getType().toUpperCase())) {
            // Same password removal as the FTP branch, so the Confluence resource also always
            // carries a null password.
            currentConnInfo.remove(PASSWORD);
            
            result =
                    ServerResource.serverResourceConfluence(xporterServer.getID(), xporterServer.getType(), xporterServer.getName(),
                xporterServer.getDescription(), currentConnInfo.get(CONFLUENCE_ID), currentConnInfo.get("confluenceName"), currentConnInfo.get(SPACE_KEY), currentConnInfo.get("spaceName"), currentConnInfo.get(PAGE_ID),
                currentConnInfo.get("pageName"), currentConnInfo.get(USERNAME), currentConnInfo.get(PASSWORD), 
                xporterServer.getCreationDate(), XporterConstants.CONST_DATE_FORMAT.format(xporterServer.getCreationDate()), xporterServer.getCreationDateBy(), 
                xporterServer.getLastUpdateDate(),XporterConstants.CONST_DATE_FORMAT.format(xporterServer.getLastUpdateDate()), 
                xporterServer.getLastUpdateDateBy());
        }
        
        // Type comparison upper-cases the stored type, so "ftp" and "FTP" both match.
        return result;
    }
    
    
    /**
     * Get a list of Confluence links configured in the Application Links.
     */
    
    @GET
    @Path("/confluencelinks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response confluenceLinks() {
        LOGGER.debug("Start confluenceLinks");
        try {
            // Only links of the Confluence application type are returned, as id, name and display
            // URL.
            Iterable<ApplicationLink> applicationLinks = StaticAccessor.getApplicationLinkService().getApplicationLinks(ConfluenceApplicationType.class);
            
            List<ConfluenceLinkResource> confluenceLinks = mapToConfluenceResourceList(applicationLinks);
            
            return Response.status(Response.Status.OK).entity(confluenceLinks).build();
        }
        catch (Exception e) {
            LOGGER.error("confluenceLinks ERROR", e);
            // Any failure gives a bare 500 with no body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        finally {
            LOGGER.debug("End confluenceLinks");
        }
    }
    
    
    /**
     * Request a list of spaces on Confluence.
     */
    
    @GET
    @Path("/confluencespaces/{confluenceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response confluenceSpaces(@PathParam("confluenceId") String confluenceId) {
        // Lists the spaces of the linked Confluence with the current user's credentials and relays
        // the raw JSON; code 1 means authorisation is needed, code 2 carries the body and code 3
        // means no such link.
        LOGGER.debug("Start confluenceSpaces");
        // Assigned only on the success path; every other path returns early, and the finally block
        // still logs before each return.
        Response response;
        try {
            // An unknown link id yields null, which is reported as code 3 with HTTP 200 rather
            // than as an error status.
            ApplicationLink appLink = StaticAccessor.getApplicationLinkService().getApplicationLink(new ApplicationId(confluenceId));
            
            if (null == appLink) {
                return Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(3,"")).build();
            }
            
            // The request factory acts on behalf of the current user, so missing or expired
            // credentials surface as the exceptions handled below.
            ApplicationLinkRequestFactory appLinkReqFact = appLink.createAuthenticatedRequestFactory();
            ApplicationLinkRequest request;
            try {
                request = appLinkReqFact.createRequest(
                        Request.MethodType.GET,
                        "/rest/api/space?limit=99999"
                );
            }
            catch (CredentialsRequiredException credReqEx) {
                // When the user has not authorised the link yet, the URI where they can grant
                // access is returned with code 1.
                URI authorisationUri = credReqEx.getAuthorisationURI();
                return Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(1,authorisationUri.toString())).build();
            }
            try {
                // The response body is not parsed here; the client receives the Confluence JSON as
                // a string inside code 2.
                String response1 = request.execute();
                response = Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(2,response1)).build();
            }
            catch (ResponseStatusException resStatExcp) {
                // A non-success status from Confluence is also treated as needing authorisation,
                // using the factory's authorisation URI.
                URI authorisationUri = appLinkReqFact.getAuthorisationURI();
                return Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(1,authorisationUri.toString())).build();
            }
        }
        catch (Exception e) {
            // Other failures, including the link lookup itself, give a bare 500 with no body.
            LOGGER.error("confluenceSpaces ERROR", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        finally {
            LOGGER.debug("End confluenceSpaces");
        }
        return response;
    }
    
    
    /**
     * Request a list of the content in a space.
     */
    
    @GET
    @Path("/confluencespacepages/{confluenceId}/{spaceKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response confluenceSpacePages(@PathParam("confluenceId") String confluenceId, @PathParam(SPACE_KEY) String spaceKey) {
        // Lists the content of one space through the same link and uses the same result codes as
        // confluenceSpaces.
        LOGGER.debug("Start confluenceSpacePages");
        Response response;
        try {
            ApplicationLink appLink = StaticAccessor.getApplicationLinkService().getApplicationLink(new ApplicationId(confluenceId));
            
            if (null == appLink) {
                return Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(3,"")).build();
            }
            
            ApplicationLinkRequestFactory appLinkReqFact = appLink.createAuthenticatedRequestFactory();
            ApplicationLinkRequest request;
            try {
                // The space key is URL-encoded as UTF-8, so "MY SPACE" is sent as "MY+SPACE"; a
                // null key becomes the text "null".
                request = appLinkReqFact.createRequest(
                        Request.MethodType.GET,
                        "/rest/api/content?spaceKey=" + URLEncoder.encode(String.valueOf(spaceKey), "UTF-8") + "&limit=99999"
                );
            }
            catch (CredentialsRequiredException credReqEx) {
                URI authorisationUri = credReqEx.getAuthorisationURI();
                return Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(1,authorisationUri.toString())).build();
            }
            try {
                String response1 = request.execute();
                response = Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(2,response1)).build();
            }
            catch (ResponseStatusException resStatExcp) {
                URI authorisationUri = appLinkReqFact.getAuthorisationURI();
                return Response.status(Response.Status.OK).entity(new ConfluenceRequestResource(1,authorisationUri.toString())).build();
            }
        }
        catch (Exception e) {
            LOGGER.error("confluenceSpacePages ERROR", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        finally {
            LOGGER.debug("End confluenceSpacePages");
        }
        return response;
    }
    
    
    /**
     * Map list of ApplicationLink into list of ConfluenceLinkResource.
     */
    
    private List<ConfluenceLinkResource> mapToConfluenceResourceList(Iterable<ApplicationLink> confluenceLinks) throws Exception {
        List<ConfluenceLinkResource> result = new ArrayList<>();
        
        for (ApplicationLink confluenceLink : confluenceLinks) {
            // Order follows the order the link service returned the links in.
            result.add(mapToConfluenceResource(confluenceLink));
        }
        
        return result;
    }
    
    
    /**
     * Map an ApplicationLink into an ConfluenceLinkResource.
     */
    
    private ConfluenceLinkResource mapToConfluenceResource(ApplicationLink confluenceLink) throws Exception {
        ConfluenceLinkResource result;
        
        // The link id is passed as its string form, which is the same value the other endpoints
        // take as confluenceId.
        result = new ConfluenceLinkResource(confluenceLink.getId().get(),confluenceLink.getName(),confluenceLink.getDisplayUrl());
        
        return result;
    }
    
    
    /**
     * Try connection to a server to see if the connection info is OK.
     */
    
    @POST
    @Path("/test")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public Response testServer(Map<String,String> connInfo) {
        // Tests connection details by logging in to FTP or reading a page's attachments on
        // Confluence; it answers 200 with true on success and otherwise mostly 500 with false.
        LOGGER.debug("Start testServer");
        Response response;
        try {
            // A listed server carries no password, so its stored connection is tested.
            XporterServer stored = (connInfo.get(PASSWORD) == null || connInfo.get(PASSWORD).isEmpty()) && connInfo.get("id") != null
                    ? xporterServerService.getByID(Integer.valueOf(connInfo.get("id"))) : null;
            // Used only when no password was sent and an id was given; the stored map then
            // replaces the submitted one entirely.
            if (stored != null) {
                // From here on, all details including host, port and page come from storage, and
                // nothing else from the request is used.
                connInfo = new Gson().fromJson(stored.getConnStr(), new TypeToken<HashMap<String,String>>() {
                }.getType());
                // The stored password is encrypted, so it is decrypted before it is used for login
                // or the Basic header.
                connInfo.put(PASSWORD, asyncCipher.decrypt(connInfo.get(PASSWORD)));
                // The type is not part of the stored connection JSON, so it is copied from the
                // entity to drive the branch below.
                connInfo.put(TYPE, stored.getType());
            }
            // The comparison ignores case, so "ftp" and "Ftp" pick this branch.
            if (ServerType.FTP.getValue().equalsIgnoreCase(connInfo.get(TYPE))) {
                FTPClient ftpClient = new FTPClient();
                ftpClient.connect(parseHostStr(connInfo.get(HOST)).replace("ftp://",""),Integer.parseInt(connInfo.get(PORT)));
                // Connecting alone is not enough; the test passes only if the login with the given
                // username and password succeeds.
                if(!ftpClient.login(connInfo.get(USERNAME),connInfo.get(PASSWORD))) {
                    LOGGER.error("Error logging into the FTP server.");
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(false).build();
                }
                LOGGER.info("Returning testServer result");
                return Response.status(Response.Status.OK).entity(true).build();
            }
            else if (ServerType.CONFLUENCE.getValue().equalsIgnoreCase(connInfo.get(TYPE))) {
                try {
                    String confluenceId = connInfo.get(CONFLUENCE_ID);
                    // The test needs an existing Application Link; an unknown id returns 500 with
                    // false.
                    ApplicationLink appLink = StaticAccessor.getApplicationLinkService().getApplicationLink(new ApplicationId(confluenceId));
                    
                    if (null == appLink) {
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(false).build();
                    }
                    
                    // The factory is created for anonymous access, so the link adds no user
                    // credentials and the stored username and password are sent in the header
                    // below instead.
                    ApplicationLinkRequestFactory appLinkReqFact = appLink.createAuthenticatedRequestFactory(Anonymous.class);
                    ApplicationLinkRequest request;
                    try {
                        String pageId = connInfo.get(PAGE_ID);
                        
                        request = appLinkReqFact.createRequest(
                                Request.MethodType.GET,
                                "/rest/api/content/" + pageId + "/child/attachment"
                        );
                        
                        request.addHeader("X-Atlassian-Token","nocheck");
                        
                        // The Basic header is "username:password" Base64-encoded from the platform
                        // default charset; a user "u" with password "p" sends "Basic " followed by
                        // the encoding of "u:p".
                        String authorizationString = connInfo.get(USERNAME)+":"+connInfo.get(PASSWORD);
                        String encodedValue = Base64.getEncoder().encodeToString(authorizationString.getBytes());
                        String authorizationHeaderValue = "Basic "+encodedValue;
                        
                        request.addHeader("Authorization", authorizationHeaderValue);
                    }
                    catch (CredentialsRequiredException credReqEx) {
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(false).build();
                    }
                    try {
                        // The body is ignored; any completed request counts as success.
                        request.execute();
                        response = Response.status(Response.Status.OK).entity(true).build();
                    }
                    catch (ResponseStatusException resStatExcp) {
                        // A non-success status, such as rejected credentials or an unknown page
                        // id, is reported as false.
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(false).build();
                    }
                }
                catch (Exception e) {
                    // Failures in the Confluence branch return 500 with no body, unlike the other
                    // failure paths that return false.
                    LOGGER.error("confluenceSpaces ERROR", e);
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                }
            }
            else {
                LOGGER.error("No valid server type.");
                // A missing or unknown type returns false without any connection attempt.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(false).build();
            }
        }
        catch (Exception e) {
            LOGGER.error("testServer ERROR", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(false).build();
        }
        finally {
            LOGGER.debug("End testServer");
        }
        // Only the successful Confluence branch reaches here; every other path has already
        // returned.
        return response;
    }
    
    /**
     * Removes one trailing slash, so "host//" becomes "host/"; null and empty strings are returned
     * unchanged.
     */
    public String parseHostStr(String host) {
        String newHost = host;
        if (host != null) {
            if (host.length() > 0) {
                if (host.charAt(host.length()-1) == '/') {
                    newHost = host.substring(0,host.length()-1);
                }
            }
        }
        return newHost;
    }
}
