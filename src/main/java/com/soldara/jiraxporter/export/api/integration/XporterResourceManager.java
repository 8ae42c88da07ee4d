/*
 * Resolves and loads images and links found in exported rich text. normalizeImageUrl rewrites an
 * HTML img element's src: root-relative paths are made absolute against baseURL, and JIRA
 * attachment links are redirected to the JEditor attached-image servlet. If only one of width and
 * height is set, the other is filled in from the image's native aspect ratio. loadResource fetches
 * the bytes for a URL from a local file, the JEditor image loader, the JIRA attachment manager or
 * plain HTTP. normalizeLinks swaps wiki attachment links for random anchors and records the HTML
 * meant for each one.
 */
package com.soldara.jiraxporter.export.api.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.soldara.jiraxporter.commons.document.builder.api.resource.manager.ResourceManager;
import com.soldara.jiraxporter.mapping.integration.JeditorImageLoader;
import com.soldara.jiraxporter.mapping.integration.api.ImageFileLoader;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;

public class XporterResourceManager implements ResourceManager {

	public static final String JEDITOR_SERVLET_PROVIDER_PREFIX = "servlet/jeditor_file_provider?";
	public static final String JEDITOR_SERVLET_ATTACHED_PREFIX = "servlet/jeditor_attached_image_provider?";
	private static final Logger LOGGER = Logger.getLogger(XporterResourceManager.class);

	/**
	 * Prefix used to make relative paths absolute and to tell internal image sources from external
	 * ones.
	 */
	private String baseURL;
	private XporterDocGenParameters xporterDocGenParameters;
	
	
	public XporterResourceManager(String baseURL, XporterDocGenParameters xporterDocGenParameters){
		this.baseURL = baseURL;
		this.xporterDocGenParameters = xporterDocGenParameters;
	}

	/**
	 * Returns its input unchanged; no URL completion happens here.
	 */
	public String getFullURL(String s) {
		return s;
	} 

	
	public void normalizeImageUrl(Element element) {
		// Marks a root-relative source, so that after expansion it always takes the internal
		// branch below.
		boolean isInternalFile = false;
		// Size attributes are read before any rewrite, so ajustImageRatio sees only what the
		// author set.
		String elementHeight = element.attr("height");
		String elementWidth = element.attr("width");
		String s = element.attr("src");
		
		LOGGER.debug("Element: "+ s);		
		if (s.startsWith("/")){
			isInternalFile = true;
			s = normalizeToFullPath(s);
		}
		LOGGER.debug("Element: "+ s);
		
		try {
			// Java precedence groups this as jeditor OR (outside baseURL AND not internal). Such
			// sources take the external branch; everything else is treated as a JIRA attachment or
			// icon.
			if (s.contains("servlet/jeditor") || !s.startsWith(baseURL) && !isInternalFile){
				//JEditor resources or resources outside JIRA
				if (s.contains("/images/icons")){
					//JIRA icons url
					LOGGER.debug("Else IF// Base Url: " + baseURL + "link: " + s);
					
					s = normalizeToFullPath(s); 
					element.attr("src", s);
				}else{	    				
					String extension = s.split("\\.")[s.split("\\.").length-1];
					File file = new File(XporterTemplatesService.buildTMPPath()+"/"+XporterUtils.generateUUID()+'.'+extension);
					
					FileUtils.copyURLToFile(new URL(s), file);
					ajustImageRatio(element, file, elementHeight, elementWidth);
					file.delete();
				}
			}else{
				//JIRA attached resources or JIRA icons
				if (!s.contains("/images/icons")){
					// Attachment links are split on slashes and expected to end in id/name, e.g.
					// .../attachment/10200/pic.png gives id 10200 and name pic.png. A non-numeric
					// id segment throws NumberFormatException, which is caught below and leaves
					// src unchanged.
					String[] linkElements = s.split("/");
					String attachmentName = linkElements[linkElements.length-1];
					Long attachmentId = Long.parseLong(linkElements[linkElements.length-2]);
					Attachment atc = ComponentAccessor.getAttachmentManager().getAttachment(attachmentId);
					File f = AttachmentUtils.getAttachmentFile(atc);
					
					ajustImageRatio(element, f, elementHeight, elementWidth);	
					
		    		// For thumbnail links the attachment's stored file name replaces the last path
		    		// segment when the MIME type is guessed.
		    		if (s.contains("thumbnail")){
		    			attachmentName = atc.getFilename();
		    		}
		    		
		    		Long issueId = atc.getIssue().getId();
		    		// The new link carries the attachment id, the issue id and a MIME type guessed
		    		// from the file name, e.g. pic.png gives image/png.
		    		String newLink = baseURL+"/plugins/servlet/jeditor_attached_image_provider?attachId="+attachmentId+"&issueId="+issueId+"&thumb=false&mime="+URLConnection.guessContentTypeFromName(attachmentName);
		    		element.attr("src", newLink);
				}else{
		    		element.attr("src", s);		    				
				}
				
			}		
		} catch (NumberFormatException nbexp){
		    LOGGER.debug("Number Format Exception in HtmlReplaceCallback",nbexp);

		} catch (AttachmentNotFoundException atcex){
		    LOGGER.debug("Attach Not Found Exception in HtmlReplaceCallback",atcex);
		} catch (MalformedURLException mfURL){
		    LOGGER.debug("Error copying file from external URL", mfURL);
		} catch (FileNotFoundException fnf){
		    LOGGER.debug("Error getting file from external URL", fnf);
		} catch (IOException e) {
		    LOGGER.debug("IOException has occurred,",e); 
		} 
	}
	
	/**
	 * Ajust image to height and width attributes and maintain native ratio.
	 * @param element
	 * @param f
	 * @param elementHeight
	 * @param elementWidth
	 * @throws IOException
	 */
	private void ajustImageRatio(Element element, File f, String elementHeight, String elementWidth) throws IOException{
		// Runs only when exactly one of width and height is set; with both or neither, the element
		// is left alone.
		if ((elementWidth.isEmpty() || elementHeight.isEmpty()) && (!elementWidth.isEmpty() || !elementHeight.isEmpty())){ 			
			//read image
			BufferedImage img = ImageIO.read(f);
			// ImageIO.read returns null for formats it has no reader for, and such elements keep
			// their attributes.
			if (img == null){
				return;
			}
			
			//get native dimensions
			int defaultWidth = img.getWidth();
			int defaultHeight = img.getHeight();
			
			//calculate new dimensions/ratio
			if (elementWidth.isEmpty()){
				// The scale comes from the given height, e.g. height 50 on a 200x100 image gives
				// 0.5 and width 100. The product is truncated to an int.
				float rateY = Float.parseFloat(elementHeight)/defaultHeight;
				int newWidth = (int) (img.getWidth()*rateY);
				element.attr("width", String.valueOf(newWidth));						    			
			}else{
				// A non-numeric value such as 50% makes parseFloat throw NumberFormatException,
				// which normalizeImageUrl catches.
				float rateX = Float.parseFloat(elementWidth)/defaultWidth;
				int newHeight = (int) (img.getHeight()*rateX);
				element.attr("height", String.valueOf(newHeight));	
			}
		}		  
	}
	
	
	/**
	 * Normalize to full path of JIRA images.
	 * Example:
	 * JIRA displays images from another pages caused by links to them as /subdir/subdir/images/icons
	 * 
	 * But, it will end with: /"baseURL"/subdir/subdir/images/icons
	 * 
	 * @param s
	 * @return
	 */
	private String normalizeToFullPath(String s){
		String resources = s;

		ArrayList<String> baseElements = new ArrayList<String>(Arrays.asList(baseURL.split("/")));			
		String lastBaseElement = baseElements.get(baseElements.size()-1);
		
		ArrayList<String> linkElements = new ArrayList<String>(Arrays.asList(resources.split("/")));
		// Index 1 is the first segment after a leading slash, because splitting "/a/b" gives an
		// empty element first.
		String firstlinkElement = linkElements.get(1);
		
    	if (lastBaseElement.equals(firstlinkElement)){        		
    		LOGGER.debug("Else IF IF// Base Url: " + baseURL + "link: " + resources);
    		
    		// The first removal drops the empty element before the leading slash, and the second
    		// drops the repeated context segment.
    		linkElements.remove(0);
    		linkElements.remove(0);
			String finalLink = ""; 
			for (String string : linkElements) {
				finalLink += "/"+string;
			}
			resources = baseURL+finalLink;
    	}else{
    		LOGGER.debug("Else IF ELSE // Base Url: " + baseURL + "link: " + resources);
    		resources = baseURL + resources;
    	}				
		
		return resources;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public String renderWikiFieldToHTML(String text) {
		return XporterUtils.renderWikiFieldToHTML(text, null);
	}


	public String normalizeLinks(String value, String copyOfValue,
			List<String> newLinkContents, List<String> randomLinkAnchors, Map<String, Object> fields) {
		String valueToprocess = null;
		// A null value yields null. Otherwise matches are searched in value, while the
		// replacements are applied to the copy.
		if (value != null) {
			valueToprocess = copyOfValue;
			String wikiFILESTART = "<div class='user-content-block'><p><span class='nobr'>";
			String wikiFILEEND = "<sup><img class='rendericon' src='"+baseURL+"/images/icons/link_attachment_7.gif' height='7' width='7' align='absmiddle' alt='' border='0'></sup></a></span></p></div>";
			// Matches wiki attachment links of the form [^name.ext] and captures the file name,
			// e.g. [^report.pdf] captures report.pdf.
			String wikiFileReg = "\\[\\^([^\\]]+\\.[^\\]]+)\\]";
			Matcher  wikiFileMatch = Pattern.compile(wikiFileReg).matcher(value);
			while(wikiFileMatch.find()){
				// fields must hold the attachment list under AttachmentsResources; each match is
				// compared with it by exact file name.
				for(Attachment attach : (ArrayList<Attachment>) fields.get("AttachmentsResources")){
					if(attach.getFilename().equals(wikiFileMatch.group(1))){
						String textToReplaceFileLink = new String("<a href='/secure/attachment/"+attach.getId()+"/"+attach.getId()+"_"+attach.getFilename()+"' title='"+attach.getFilename()+" attached to "+fields.get("Key")+"'>"+attach.getFilename());
						// newLinkContents and randomLinkAnchors grow in step, so each random
						// anchor is paired by index with the HTML built for it.
						newLinkContents.add(wikiFILESTART+textToReplaceFileLink+wikiFILEEND);						
						String random = UUID.randomUUID().toString();
						randomLinkAnchors.add(random);
						// replace substitutes every occurrence of the matched link text in the
						// copy with the new anchor.
						valueToprocess = valueToprocess.replace(wikiFileMatch.group(0), random);
					}
				}
			}
		}
		return valueToprocess;
	}

	@Override
	public byte[] loadResource(String url) {
		// Collects an HTTP download; only the HTTP branch falls through to the final toByteArray.
		java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
		try{
			if (url.startsWith("file://")){
				File imageFile = new File(url.substring(7,url.length()));
				return Files.readAllBytes(imageFile.toPath());
			}else{
				// JEditor servlet URLs on this JIRA instance are loaded through JeditorImageLoader
				// instead of over HTTP.
				if(url.startsWith(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"))
						&& (url.contains(JEDITOR_SERVLET_PROVIDER_PREFIX) || url.contains(JEDITOR_SERVLET_ATTACHED_PREFIX))){
					//JEditor servlet resources are loaded through the JEditor image loader
					ImageFileLoader jEditorImgLoader = new JeditorImageLoader();
					return jEditorImgLoader.loadFile(url);
				}
				//JIRA attachment urls are read through the attachment manager
				String baseURl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
				if(!baseURl.endsWith("/")){
					baseURl += "/";
				}
				// The base URL gets a trailing slash and escaped slashes so it can start the
				// regex. Group 1 captures the numeric attachment id, e.g.
				// .../secure/attachment/10200/pic.png gives 10200.
				baseURl = baseURl.replace("/", "\\/");
				String attachmentUrlPattern = baseURl + "secure\\/attachment\\/([0-9]+)\\/(.*)";
				Matcher matcher = Pattern.compile(attachmentUrlPattern).matcher(url);
				if (!matcher.matches()){
					//not a JIRA attachment, fetch it over HTTP
					String newUrl = "";
					// Root-relative JIRA icon paths are prefixed with baseURL to make an absolute
					// URL.
					if (url.startsWith("/images/icons")){
						newUrl = baseURL+url;
					}else{
						newUrl = url;
					}
					URL urlCopy = new URL(newUrl);
					// Rebuilding through the multi-argument URI constructor percent-encodes
					// characters such as spaces. toASCIIString then gives a form that HttpGet
					// accepts.
					URI uri = new URI(urlCopy.getProtocol(), urlCopy.getUserInfo(),	urlCopy.getHost(), urlCopy.getPort(), urlCopy.getPath(),urlCopy.getQuery(), urlCopy.getRef());
					
					SystemDefaultHttpClient client = new SystemDefaultHttpClient(); 
					HttpGet conn = new HttpGet(uri.toASCIIString());
					// XporterUtils prepares the request from the export parameters before it is
					// sent.
					XporterUtils.retrievePermissionsResourceLoader(conn, xporterDocGenParameters);
					CloseableHttpResponse response = client.execute(conn);
					HttpEntity entity = response.getEntity();   
					if(null != entity){
						InputStream is = entity.getContent();
						int Byte;
						// Copies the body one byte at a time into result. With no entity, an empty
						// array is returned.
						while ((Byte = is.read()) != -1) {
							result.write(Byte);
			               }

				            is.close();
				            result.close();
					}
				}else{

					String attachmentId = matcher.group(1);
					Attachment attach = ComponentAccessor.getAttachmentManager().getAttachment(Long.valueOf(attachmentId));
					// An unknown attachment id skips this block and returns the empty result
					// array.
					if(null != attach){
						byte[] imageBytes = null;
						try {
							imageBytes = ComponentAccessor.getAttachmentManager().streamAttachmentContent(attach, new InputStreamConsumer<byte[]>(){
																											@Override
																											public byte[] withInputStream(InputStream is) throws IOException
																											{
																											return org.apache.commons.io.IOUtils.toByteArray(is);
																											}
																										});
						} catch (IOException e) {
							LOGGER.error("Unable to load image from attachment.",e);
						}
						// Returns the full attachment content, or null if streaming it failed.
						return imageBytes;
					}
				}
			} 	
		}catch (Exception e){
			// Any other failure, such as a malformed URL or an unreachable host, is logged and
			// returns null. A missing entity or attachment instead gives an empty array.
			LOGGER.error("Error loading resource: ", e);
			return null;
		}
		return result.toByteArray();
	}


}
