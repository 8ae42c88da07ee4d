/*
 * Serves the /settings REST endpoints for key/value settings, with every read and write going
 * through the injected settings data service. A GET either lists every setting or returns the one
 * matching a key. A PUT creates a setting and a POST to /{id} updates one, and both need the
 * caller to hold Jira's global administer permission. Each stored entity is converted to a
 * SettingCreateResource that carries its id, key and value. Any exception is logged and returned
 * as a 500 with a localized Message body.
 */
package com.soldara.jiraxporter.rest.services;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.ao.entity.XporterSetting;
import com.soldara.jiraxporter.ao.service.XporterSettingsAOService;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.rest.entities.SettingCreateResource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/settings")
public class XporterSettingsService {

    /**
     * Shared by all instances; every caught exception is logged here before the error response is
     * built.
     */
    private static final Logger LOGGER = Logger.getLogger(XporterSchemesService.class);

    /**
     * The one storage gateway: getAll and getByKey for reads, update for both create and update.
     */
    private XporterSettingsAOService xporterSettingsAOService;
    private final I18nResolver i18n;

    /**
     * Both collaborators arrive by constructor injection, so the resource holds no state beyond
     * them.
     */
    public XporterSettingsService(XporterSettingsAOService xporterSettingsAOService,I18nResolver i18n){
        this.xporterSettingsAOService = xporterSettingsAOService;
        this.i18n = i18n;
    }
    
    @GET
    @Produces({MediaType.APPLICATION_JSON })
    public Response getAll(@QueryParam("key") String key){
        
        try{
            // A missing, empty or whitespace-only key lists everything, so "?key=%20" trims to
            // nothing and returns the full list.
            if(key == null || key.trim().length() == 0){
                List<SettingCreateResource> xporterSettings = this.mapToSttingResource(xporterSettingsAOService.getAll());
                return Response.status(Response.Status.OK).entity(xporterSettings).build();
            } else {
                // The single-entity mapper turns a null lookup result into null, which the check
                // below relies on.
                SettingCreateResource xporterSetting = this.mapToSttingResource(xporterSettingsAOService.getByKey(key));
                if(xporterSetting != null){
                    return Response.status(Response.Status.OK).entity(xporterSetting).build();
                } 
                else{
                    // An unknown key gets 200 with no body rather than 404, so clients detect
                    // absence by the missing entity.
                    return Response.status(Response.Status.OK).build();
                }
            }
            
        }catch (Exception e) {
            // Runtime exceptions land here too, not only database errors, and all become the same
            // 500.
            LOGGER.error("A sql exception has occured.", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                           i18n.getText("jiraxporter.common.sql.error")))
                    .build();
        
        }
    }
 
    
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON })
    public Response create(SettingCreateResource setting) {
        
        // The permission check runs before the store is touched, so a non-admin gets a bare 403
        // and nothing is written.
        if (!this.isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // Create reuses the service's update method with a null id, so PUT and POST differ
            // only in the id they pass.
            XporterSetting newSetting = xporterSettingsAOService.update( null, setting.getKey(), setting.getValue());
            return Response.status( Response.Status.OK).entity(this.mapToSttingResource(newSetting)).build();
        }catch (Exception se) {
            LOGGER.error("A sql exception has occured.", se);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                           i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
                    .build();
        }
    }
    
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON })
    @Path("/{id}")
    public Response update(SettingCreateResource setting, @PathParam("id") final Integer settingId) {
        
        if (!this.isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            XporterSetting newSetting = xporterSettingsAOService.update(settingId, setting.getKey(), setting.getValue());
            // A null result from update is answered with a bare 500 and nothing is logged.
            if(newSetting == null){
                return Response.status( Response.Status.INTERNAL_SERVER_ERROR).build();
            }
            return Response.status( Response.Status.OK).entity(this.mapToSttingResource(newSetting)).build();
        }catch (Exception se) {
            LOGGER.error("A sql exception has occured.", se);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                           i18n.getText("jiraxporter.admin.permissions.action.scheme.error.duplicate")))
                    .build();
        }
    }
    
    /**
     * Reads the logged-in user from Jira's authentication context on every call, so the answer
     * follows the current request's user.
     */
    private boolean isAdmin() {
        return ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER,
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    /**
     * Keeps the input order and yields an empty list for an empty input; a null list throws in the
     * loop, and getAll turns that into a 500.
     */
    private List<SettingCreateResource> mapToSttingResource(List<XporterSetting> settings) {
        List<SettingCreateResource> result = new ArrayList<SettingCreateResource>();
        for (XporterSetting xporterSetting : settings) {
            result.add(this.mapToSttingResource(xporterSetting));
        }
        return result;
    }
    private SettingCreateResource mapToSttingResource(XporterSetting setting){
        // Passing null through lets getAll return 200 with no body for a key that doesn't exist.
        if(setting == null) {
            return null;
        }
        return new SettingCreateResource(setting.getID(), setting.getSettingKey(), setting.getSettingValue());
    }
}
