/*
 * Serves the /store REST endpoints, which act as a bridge between Jira and a remote template store
 * located by storeUrl(). The read endpoints make an HTTP GET to the store, join the response body
 * line by line, parse it with Gson or a JSONArray and return it; failures become 502, 503 or 500
 * responses. install checks for duplicate names and file names, reports the download to the store
 * together with the Jira server id, and saves the file into the templates folder. It then pulls
 * the used mappings out of the spreadsheet or document, stores the template with a scope map and
 * finally records the file uid and type. delete asks the store for the template's file uid and
 * then removes the store record, the file and the local template.
 */
package com.soldara.jiraxporter.rest.services;

import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.ao.service.XporterStoreTemplateAOService;
import com.soldara.jiraxporter.ao.service.XporterTemplateAOService;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.AsposeWordUtils;
import com.soldara.jiraxporter.rest.entities.Message;
import com.soldara.jiraxporter.rest.entities.TemplateBeanCustom;
import com.soldara.jiraxporter.utils.TemplateScopes;
import com.soldara.jiraxporter.utils.XporterUtils;
import com.soldara.xporter.store.services.rest.entities.CategoryBean;
import com.soldara.xporter.store.services.rest.entities.DownloadBean;
import com.soldara.xporter.store.services.rest.entities.ScopesBean;
import com.soldara.xporter.store.services.rest.entities.TemplateBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.httpclient.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.log4j.Logger;

@Path("/store")
public class XporterStoreService{
    
    private static final Logger LOGGER = Logger.getLogger(XporterStoreService.class);
    /**
     * Static, yet assigned in the constructor, so each new instance replaces the value; install
     * reads it through the class name to get the server id.
     */
    private static JiraLicenseManager jiraLicense;

    private final I18nResolver i18n;
    private XporterTemplateAOService xporterTemplateService;
    private ApplicationProperties applicationProperties;
    private XporterStoreTemplateAOService xporterStoreTemplateAOService;    

    public XporterStoreService(I18nResolver i18n, XporterTemplateAOService xporterTemplateService,ApplicationProperties applicationProperties,
            JiraLicenseManager jiraLicense, XporterStoreTemplateAOService xporterStoreTemplateAOService) {
        this.i18n = i18n;
        this.xporterTemplateService = xporterTemplateService;
        this.applicationProperties = applicationProperties;
        XporterStoreService.jiraLicense = jiraLicense;
        this.xporterStoreTemplateAOService = xporterStoreTemplateAOService;
    }

    /** The template store's base URL: the system property xporter.store.url when set, read on each call. */
    private static String storeUrl() {
        return System.getProperty("xporter.store.url", "https://apps.example/JiraXporterStore");
    }

    /**
     * A new HTTP client is created for every call; the store's status code is never checked, so an
     * error page that isn't JSON fails parsing and ends in the 502 below.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/template")
    public Response getAll(@Context HttpServletRequest httpRequest){
        List<TemplateBean> result = new ArrayList<>();
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        // The caller's query string is appended verbatim after "?", so "?category=3" becomes
        // storeUrl() + "/template/?category=3"; with no query the URI just ends in "?".
        String uri = storeUrl() + "/template/?";
        if (httpRequest.getQueryString() != null) {
            uri += httpRequest.getQueryString();
        }
        
        HttpGet request = new HttpGet(uri);
        
        // Only the major version goes into the header, so Jira 8.20.1 sends "JIRA8".
        String jiraVersion = this.getJiraVersion();
        request.addHeader("User-Agent", "JIRA" + jiraVersion);

        try {
            CloseableHttpResponse response = client.execute(request);
            // Without a charset argument, InputStreamReader decodes with the platform default
            // encoding.
            BufferedReader rd = new BufferedReader(
            new InputStreamReader(response.getEntity().getContent()));
            
            // Lines are joined without separators, which leaves JSON intact because raw line
            // breaks can't occur inside JSON strings.
            StringBuffer resultjson = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                resultjson.append(line);
            }
            // Dates in the store's JSON must use yyyy-MM-dd or parsing fails.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
            // The anonymous TypeToken subclass keeps the generic List<TemplateBean> type at
            // runtime, so Gson builds TemplateBean elements instead of maps.
            result = gson.fromJson(resultjson.toString(), new TypeToken<List<TemplateBean>>(){}.getType());   
            return Response.ok(result).build();
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to get Template list", e);
            // 502 marks the store as the failing upstream, whether the request, the read or the
            // parsing failed.
            return Response.status(502).entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                                              i18n.getText("jiraxporter.common.general.error.task"))).build();
        }  
    }
    
    @GET
    @Consumes({MediaType.APPLICATION_JSON})
    public TemplateBean getTemplateById(@PathParam("id") final Long id) {
       TemplateBean result = new TemplateBean();
       SystemDefaultHttpClient client = new SystemDefaultHttpClient();
       // The id is concatenated into the path, so a null id produces ".../template/null".
       String uri = storeUrl() + "/template/" + id;
               
       HttpGet request = new HttpGet(uri);
       
       try {
           CloseableHttpResponse response = client.execute(request);
           BufferedReader rd = new BufferedReader(
                   new InputStreamReader(response.getEntity().getContent()));

           StringBuffer resultjson = new StringBuffer();
           String line = "";
           while ((line = rd.readLine()) != null) {
               resultjson.append(line);
           }
           Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
           result = gson.fromJson(resultjson.toString(), new TypeToken<TemplateBean>(){}.getType());
       } catch  (Exception e) {
           LOGGER.error("An error has occurred while Xporter is trying to get Template by ID:" + id, e);
           result = null;
       }  
       
       return result;
    }

    
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/template/{type}")
    public Response getTempByType(@Context HttpServletRequest httpRequest, @PathParam("type") String type){
        List<TemplateBean> result = new ArrayList<>();
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        // The type path segment goes into the URL unencoded.
        HttpGet request = new HttpGet(storeUrl() + "/template/types/" + type);
        
        try {
            CloseableHttpResponse response = client.execute(request);
            BufferedReader rd = new BufferedReader(
            new InputStreamReader(response.getEntity().getContent()));
            StringBuffer resultjson = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                resultjson.append(line);
            }
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
            result = gson.fromJson(resultjson.toString(), new TypeToken<List<TemplateBean>>(){}.getType());
            
            return Response.ok(result).build();
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to get Template by type:" + type, e);
            return Response.status(502).entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                                              i18n.getText("jiraxporter.common.general.error.task"))).build();
        }
    }
    
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/template/categories")
    public Response getAllCat(@Context HttpServletRequest httpRequest){
        List<CategoryBean> result = new ArrayList<>();
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        HttpGet request = new HttpGet(storeUrl() + "/template/categories");
        
        try {
            CloseableHttpResponse response = client.execute(request);
            BufferedReader rd = new BufferedReader(
            new InputStreamReader(response.getEntity().getContent()));
            // The status is checked after the reader is opened but before any read; a 5xx from the
            // store becomes 503, while 4xx bodies are still parsed and usually end in the 500
            // below.
            if(response.getStatusLine().getStatusCode() >= 500){
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            
            StringBuffer resultjson = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                resultjson.append(line);
            }
            // No date format is set because CategoryBean parsing needs none.
            Gson gson = new GsonBuilder().create();
            result = gson.fromJson(resultjson.toString(), new TypeToken<List<CategoryBean>>(){}.getType());
            
            return Response.ok(result).build();
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to load category list", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                                                                               i18n.getText("jiraxporter.common.general.error.task"))).build();
        }  
    }
    
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/template/scopes")
    public Response getAllScopes(@Context HttpServletRequest httpRequest){
        List<CategoryBean> result = new ArrayList<>();
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        HttpGet request = new HttpGet(storeUrl() + "/template/scopes");
        
        try {
            CloseableHttpResponse response = client.execute(request);
            BufferedReader rd = new BufferedReader(
            new InputStreamReader(response.getEntity().getContent()));

             // Same handling as the categories endpoint: a 5xx from the store is answered with
             // 503.
             if(response.getStatusLine().getStatusCode() >= 500){
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
            
            StringBuffer resultjson = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                resultjson.append(line);
            }
            Gson gson = new GsonBuilder().create();
            // The scopes list is deserialized into CategoryBean elements.
            result = gson.fromJson(resultjson.toString(), new TypeToken<List<CategoryBean>>(){}.getType());
            
            return Response.ok(result).build();
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to load scopes list", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                                                                               i18n.getText("jiraxporter.common.general.error.task"))).build();
        }  
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON })
    @Consumes({MediaType.APPLICATION_JSON })
    @Path("/template/types")
    public Response getAllTemplateTypes(){
        // Only a placeholder; the parsed array replaces it on success.
        String[] types = new String[2];
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        HttpGet request = new HttpGet(storeUrl() + "/template/types");
        
        try {
            CloseableHttpResponse response = client.execute(request);
            BufferedReader rd = new BufferedReader(
            new InputStreamReader(response.getEntity().getContent()));
            
            StringBuffer resultjson = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                resultjson.append(line);
            }
            
            List<String> lTypes = new ArrayList<String>();
            
            JSONArray array = new JSONArray(resultjson.toString());
            
            for (int i = 0 ; i < array.length(); i++ ) {
                // get(i).toString() gives the raw value of each string element, so ["a","b"]
                // becomes {"a","b"} without quotes.
                lTypes.add(array.get(i).toString());
            }
            
            types = lTypes.toArray(new String[0]);
              
            return Response.ok(types).build();
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to get Template Type list", e);
            return Response.status(502).entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                                              i18n.getText("jiraxporter.common.general.error.task"))).build();
        }  
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/template/installed")
    public Response getAllInstalled(){
        ArrayList<String> uids = new ArrayList<String>();
        try{
            List<XporterTemplate> templates = xporterTemplateService.getAll();   
            for (XporterTemplate temp : templates){
                uids.add(temp.getFileId());
            }
           return Response.ok(uids).build();
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to get Installed Template list", e);
            return Response.status(502).entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                                              i18n.getText("jiraxporter.common.general.error.task"))).build();
        }  
    }
    
    
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("template/install")
    public Response install(TemplateBeanCustom template){
        try{
            // The name check runs before any network call, so a duplicate gets 409 without
            // contacting the store.
            if (xporterTemplateService.exists(template.getName())) {
                return Response.status( Response.Status.CONFLICT ).entity(Message.create(
                    i18n.getText("jiraxporter.common.message.error"),
                    i18n.getText("jiraxporter.admin.storetemplatemanagement.message.template.create.error.template.duplicate"))).build();
            }
            
            // Only the first file of the template is ever considered; an empty file list throws
            // and is caught by the outer handler as a 500.
            if (xporterTemplateService.existsFile(template.getFiles().get(0).getFileName())) {
                return Response.status( Response.Status.CONFLICT ).entity(Message.create(
                       i18n.getText("jiraxporter.common.message.error"),
                    i18n.getText("jiraxporter.admin.storetemplatemanagement.message.template.create.error.file.duplicate"))).build();
            }
            
            /* #### GET SERVER JIRAIDENTIFIER #### */
            String jiraServerId = XporterStoreService.jiraLicense.getServerId();

            //* #### SEND DOWNLOAD INFO #### */ 
            this.sendDownloadData(template.getId(), jiraServerId);
            
            /* #### DOWNLOAD FILE #### */
            String fileTargetPath = this.downloadFile(template);
            
            //* #### SAVING ON DB #### */ 
            List<String> usedMappings;	 
            // When downloadFile fails it returns null, and opening a null path here throws, so a
            // failed download surfaces as this 500.
            try {
                String extension = XporterUtils.getTemplateExtension(template.getFiles().get(0).getFileName());
                
                // The extension includes the dot and is compared case-insensitively; .xlsx and
                // .xlsm go the spreadsheet route, and any other extension is read as a
                // word-processing document.
                if(".XLSX".equalsIgnoreCase(extension) || ".XLSM".equalsIgnoreCase(extension)) {
                    usedMappings = AsposeExcelUtils.getUsedMappings(new Workbook(fileTargetPath), false);
                }
                else {
                    usedMappings = AsposeWordUtils.getUsedMappings(new Document(fileTargetPath), false);
                }
                
                // Keys are scope ids as strings, so this map and the TemplateScopes loop below
                // compare the same text.
                Map<String, Boolean> scopes = new HashMap<String, Boolean>();
                for (ScopesBean scop : template.getScopes()){
                    scopes.put(String.valueOf(scop.getId()), true);
                }
                // scopes not selected in the store are stored as disabled
                for(TemplateScopes tempscopes : TemplateScopes.values()){
                    
                    // With store scope id 1 and TemplateScopes ids 1, 2 and 3, the map ends as
                    // {"1":true,"2":false,"3":false}, one entry for every known scope plus any id
                    // only the store sends.
                    if(scopes.containsKey(String.valueOf(tempscopes.getId()))){
                        continue;
                    }else{
                        scopes.put(String.valueOf(tempscopes.getId()), false);
                    }
                }
               
                // A null description is saved as an empty string; the name, file name and uid come
                // from the request bean, not from the store.
                this.xporterTemplateService.create(template.getName(), 
                                                   (template.getDescription() != null) ? template.getDescription(): "", 
                                                   template.getFiles().get(0).getFileName(), 
                                                   template.getFiles().get(0).getFileUid(), scopes, usedMappings);
            }catch (Exception se) {
                LOGGER.error("A sql exception has occured.", se);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                               i18n.getText("jiraxporter.common.general.error.task"))).build();
            }
            
        }catch (Exception e) {
            // Covers the duplicate checks, the license lookup and the download; sendDownloadData
            // never reaches it because it catches its own errors.
            LOGGER.error("A exception has occured.", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                           i18n.getText("jiraxporter.common.general.error.task")))
                    .build();
        }
        
        //* #### ADD FILEUID ON DB #### */ 
        try {
            // Runs only after the template record is created, so if this fails the template stays
            // installed and the client still gets 500 with an untranslated message.
            this.xporterStoreTemplateAOService.create(template.getFiles().get(0).getFileUid(), template.getType());
        }catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to install template:" + template.getId(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                           "error when adding fileUid into Xporter DB"))
                                           .build();
        }
        
        // Success returns 200 with no body.
        return Response.status(Response.Status.OK).build();
    }
    
    @DELETE
    @Path("template/delete/{id}")
    public Response delete(@PathParam("id") final Long templateId){
        TemplateBean tempBean = null;
        tempBean = this.getTemplateById(templateId);
        
        try{
            // Matching is by the first file's uid, the same key install saved with the template.
            if(xporterTemplateService.getByFileUid(tempBean.getFiles().get(0).getFileUid()) != null){
                XporterTemplate template = xporterTemplateService.getByFileUid(tempBean.getFiles().get(0).getFileUid());
                // The path is resolved before anything is deleted, so a uid that escapes the
                // templates folder throws and leaves every record in place.
                File fileToDelete = this.resolveTemplateFile(XporterTemplatesService.buildTemplatesPath(), tempBean.getFiles().get(0).getFileUid());
                
                //* #### DELETE FILEUID ON DB #### */ 
                this.xporterStoreTemplateAOService.delete(tempBean.getFiles().get(0).getFileUid());
                
                // The boolean result is not checked, so a file that is already gone doesn't stop
                // the template record from being removed.
                fileToDelete.delete();
                xporterTemplateService.delete(template);
                return Response.status(Response.Status.OK).build();
            }
            else{
                // 404 when no installed template has that file uid.
                return Response.status(Response.Status.NOT_FOUND).entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                                                                        i18n.getText("jiraxporter.admin.templatemanagement.message.template.delete.error.absent")))
                                                                                        .build();
            }
        }catch (Exception e) {
            LOGGER.error("A sql exception has occured.", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Message.create(i18n.getText("jiraxporter.common.message.error"),
                                           i18n.getText("jiraxporter.common.general.error.task")))
                    .build();
        }
        
          
    }
    
    /**
     * Posts {template id, Jira server id} as JSON to the store's download endpoint and expects
     * 201; any other status or error is only logged, so install goes on whether or not the report
     * arrived.
     */
    private void sendDownloadData(Long id, String serverId){
        DownloadBean bean = new DownloadBean();
        bean.setTemplate(id);
        bean.setJiraServer(serverId);
        Gson gson = new Gson();
        String json = gson.toJson(bean);
 
	try {
            SystemDefaultHttpClient client = new SystemDefaultHttpClient();
            HttpPost postRequest = new HttpPost(storeUrl() + "/template/download");
            StringEntity input = new StringEntity(json);
            input.setContentType("application/json");
            postRequest.setEntity(input);
            
            CloseableHttpResponse response = client.execute(postRequest);
            
            // The reason phrase, not the numeric code, goes into the exception message that ends
            // up in the log.
            if (response.getStatusLine().getStatusCode() != 201) {
                throw new HttpException("Failed : HTTP error code : "
                        + response.getStatusLine().getReasonPhrase());
            }

            client.close();
	  } catch (Exception e) {
                LOGGER.error("A HTTP client exception has occured.", e);
	  }
    }
    
    /**
     * Asks the store again for the template's download URL instead of taking it from the request
     * bean, but names the local file after the request bean's file uid. Returns templatesPath plus
     * the uid as an unresolved path string, or null on any error.
     */
    private String downloadFile(TemplateBeanCustom template){
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        TemplateBean storeTemplate = this.getTemplateById(template.getId());
        HttpGet getFile = new HttpGet(storeTemplate.getFiles().get(0).getDownloadUrl());
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        String templatesPath = XporterTemplatesService.buildTemplatesPath();
                
        File templatesDir = new File(templatesPath);
        
        if(!templatesDir.exists()){
            // mkdir creates only the last folder level and its result is ignored; a missing parent
            // makes the FileOutputStream below fail, which returns null.
            templatesDir.mkdir();
        }

        try {            
            CloseableHttpResponse response = client.execute(getFile);
            
            String filePath = templatesPath + template.getFiles().get(0).getFileUid();
            // Throws when the uid would place the file outside the templates folder, so nothing is
            // written in that case.
            File targetFile = this.resolveTemplateFile(templatesPath, template.getFiles().get(0).getFileUid());
            bis = new BufferedInputStream(
            response.getEntity().getContent());
            // The stream is truncated and rewritten if a file with that uid already exists.
            bos = new BufferedOutputStream(new FileOutputStream(targetFile));                
            int inByte;
            while((inByte = bis.read()) != -1){ // -1 indicator read all information
                bos.write(inByte);
            }
            // The streams are closed only on the success path.
            bis.close();
            bos.close();
            return filePath;
        } catch (Exception e) {
            LOGGER.error("A IO exception has occured.", e);
            return null;
        }
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON )
    @Path("/section")
    public Response getStaticSection(){
        LOGGER.debug("start getStaticSection");
        String uri = storeUrl() + "/configuration/section";
        SystemDefaultHttpClient client = new SystemDefaultHttpClient();
        HttpGet request = new HttpGet(storeUrl() + "/configuration/section");
        
        try {
            CloseableHttpResponse response = client.execute(request);
            BufferedReader rd = new BufferedReader(
            new InputStreamReader(response.getEntity().getContent()));
            
            // If it has a 200 code
            if(response.getStatusLine().getStatusCode() == 200){
                StringBuffer result = new StringBuffer();
                String line = "";
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                LOGGER.debug("Result from store: " + result);
                // The StringBuffer itself is the entity, so the store's JSON text goes back as is,
                // without being parsed.
                return Response.ok(result).build();
            }
            else{
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter is trying to get section configurations", e);
            return Response.serverError().build();
        }finally{
            LOGGER.debug("end getStaticSection");
        }
    }


    
    /**
     * Canonicalizes both the folder and the target, resolving ".." and symlinks, and then requires
     * the target to be strictly inside the folder. Path.startsWith compares whole name elements,
     * so "/t2/x" is not accepted under "/t". A uid of "." canonicalizes to the folder itself and
     * is rejected by the equals check. Joining the strings assumes templatesPath ends with a
     * separator. The returned File is the uncanonicalized target.
     */
    private File resolveTemplateFile(String templatesPath, String fileUid) throws IOException {
        File baseDir = new File(templatesPath).getCanonicalFile();
        File target = new File(templatesPath + fileUid);
        File canonicalTarget = target.getCanonicalFile();
        if (!canonicalTarget.toPath().startsWith(baseDir.toPath()) || canonicalTarget.equals(baseDir)) {
            throw new IOException("Template file path is outside the templates folder: " + fileUid);
        }
        return target;
    }

    public String getJiraVersion(){
        BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
        // Takes the first element of the version numbers, so 8.20.1 yields "8".
        return Integer.toString(buildUtilsInfo.getVersionNumbers()[0]);
    }

    /**
     * Exposes the injected application properties; the setter replaces them.
     */
    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }
}
