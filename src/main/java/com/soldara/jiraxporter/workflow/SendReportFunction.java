/*
 * Runs as a Jira workflow post function that builds a report document from a stored template and
 * emails it, together with a mapped HTML body, to resolved recipients. execute checks the licence
 * and the default SMTP server on the workflow thread, then hands the transition's variables,
 * arguments, issue and caller to a SendReportRunnable started on a new thread, so the transition
 * never waits for document generation or mail delivery. The runnable resolves the template and
 * builds the document into a temporary file, or reuses a file named in the arguments for scheduled
 * reports. It then expands recipients through mappings, groups and user lookups and assembles a
 * multipart mail. The mail is sent at once and the file deleted; if sending fails, it is put on
 * Jira's mail queue instead.
 */
package com.soldara.jiraxporter.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.soldara.jiraxporter.ao.entity.XporterTemplate;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.resources.XporterLoadResourceHandler;
import com.soldara.jiraxporter.component.StaticAccessor;
import com.soldara.jiraxporter.component.scheduler.ScheduleReporting;
import com.soldara.jiraxporter.rest.services.XporterTemplatesService;
import com.soldara.jiraxporter.utils.DocumentBuildLookup;
import com.soldara.jiraxporter.utils.LicenseManager;
import com.soldara.jiraxporter.utils.XporterDocGenParameters;
import com.soldara.jiraxporter.utils.XporterUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SendReportFunction extends AbstractJiraFunctionProvider {

  private static final Logger LOGGER = Logger.getLogger(SendReportFunction.class);

  /**
   * The ordinals index the list built by prepareReceivers: TO is 0, CC is 1 and BCC is 2, matching
   * the order in which run adds the three arrays.
   */
  private static enum RECEIVERSENUM {
    TO,
    CC,
    BCC
  };

  @Override
  @SuppressWarnings("unchecked")
  public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
    // Both guards return quietly with only a warning, so an unlicensed instance or one without a
    // default SMTP server lets the transition complete without sending anything.
    if (!LicenseManager.getInstance().isLicenseKeyValidOrCommercialExpiredLicense()) {
      LOGGER.warn("Invalid Xporter for JIRA Licensing. Skipping send report post function.");
      return;
    }

    if (!MailFactory.getServerManager().isDefaultSMTPMailServerDefined()) {
      LOGGER.warn("No SMTP configuration is defined.");
      return;
    }

    LOGGER.debug("Enter in Send Report POST FUNCTION");

    // The issue and caller are read from transientVars here, on the workflow thread, before the
    // work moves to the new thread.
    MutableIssue issue = getIssue(transientVars);
    ApplicationUser appUser = getCallerUser(transientVars, args);

    // All later work happens after execute has returned, so errors in the runnable are only logged
    // and can never fail or roll back the transition.
    SendReportRunnable sendReportRunnable = new SendReportRunnable(transientVars, args, ps, issue, appUser);
    Thread t = new Thread(sendReportRunnable);
    t.setName("Xporter-SendEmail");
    t.start();
  }

  /**
   * Does the slow part of the post function; run is the only entry point, and every other method
   * is a helper called from run or prepareEmail.
   */
  public static class SendReportRunnable implements Runnable {
    private static final String UTF_8 = "UTF-8";
    private static final Logger LOGGER = Logger.getLogger(SendReportRunnable.class);

    /**
     * Fetched once when the class is initialised and shared by all runnables for the user lookups
     * in helpPreparingReceivers.
     */
    private static final UserManager USERMANAGER = ComponentAccessor.getUserManager();
    private static final Base64 B64 = new Base64();
    /**
     * Used only for recipient entries that resolve to no Jira user; it requires a local part, an
     * "@" and a domain whose last label has at least two letters, so a bare host name after "@" is
     * rejected and the entry dropped.
     */
    private static final String EMAIL_PATTERN =
        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * One HTTP client per runnable, reused for every inline image fetched in prepareEmail.
     */
    private final SystemDefaultHttpClient client = new SystemDefaultHttpClient();
    private final Map transientVars;
    private final Map args;
    private final PropertySet ps;
    private final MutableIssue issue;
    private final ApplicationUser appUser;
    private final DocumentBuildLookup documentBuildLookup;

    public SendReportRunnable(final Map transientVars, final Map args, final PropertySet ps, final MutableIssue issue,
        ApplicationUser appUser) {
      this.transientVars = transientVars;
      this.args = args;
      this.ps = ps;
      this.issue = issue;
      this.appUser = appUser;
      this.documentBuildLookup = StaticAccessor.getDocumentBuildLookup();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
      // The same progress object, with a random id, is given to both the builder lookup and the
      // convert call.
      ExportProgressInfo epi = new ExportProgressInfo(UUID.randomUUID().toString());
      String outputFormat = args.get("outputFormat").toString();
      String regexComma = "(\\s*,\\s*)+(?![^{]*})";
      try {
        // The caller is looked up again by key and set as the logged-in user so lookups on this
        // worker thread run as that user; a null caller sets no user.
        ApplicationUser user = null != appUser ? ComponentAccessor.getUserManager().getUserByKey(appUser.getKey())
            : null;
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
        String template;

        XporterTemplate xporterTemplate;
        // Outside the scheduled context templateId is a file UID and template a file name; in the
        // scheduled context templateId is a numeric database id, and a non-numeric value throws
        // NumberFormatException, which the last catch logs.
        if (!XporterExecutionContext.SCHEDULED_REPORT.toString().equals(args.get("context"))) {
          if (null != args.get("templateId")) {
            // We have just the template fileUID and we need to obtain the template
            final String templateId = args.get("templateId").toString();
            xporterTemplate = StaticAccessor.getXporterTemplateAOService().getByFileUid(templateId);
          } else {
            template = args.get("template").toString();
            xporterTemplate = StaticAccessor.getXporterTemplateAOService().getByFileName(template);
          }

        } else {
          //receives template ID from Scheduler report
          final Integer templateId = Integer.valueOf(args.get("templateId").toString());
          xporterTemplate = StaticAccessor.getXporterTemplateAOService().getByID(templateId);
        }

        XporterDocGenParameters xporterDocGenParameters;
        // With an issue the parameters carry the issue key; without one they carry
        // "AUTOMATED_REPORT" and the fileName argument in the same positions.
        if (null != issue) {
          xporterDocGenParameters =
              new XporterDocGenParameters(issue.toString(), xporterTemplate.getFilename(), outputFormat, true, "", "",
                  "", null, "false", false, issue.getKey(), null);
        } else {
          xporterDocGenParameters =
              new XporterDocGenParameters("AUTOMATED_REPORT", xporterTemplate.getFilename(), outputFormat, true, "", "",
                  "", null, "false", false, args.get("fileName").toString(), null);
        }

        final List<String> usedMappings = XporterUtils.getTemplateUsedMappings(xporterDocGenParameters.getTemplate());

        // Left empty when there is no issue, so an automated report is built without issue data.
        final List<Issue> issuesList = new ArrayList<Issue>();
        if (null != issue) {
          issuesList.add(issue);
        }

        // The builder is chosen by the template's file extension together with the requested
        // output format.
        final DocumentBuilder dBuilder = StaticAccessor.getDocumentBuildLookup()
            .lookup(
                XporterUtils.getTemplateExtension(xporterTemplate.getFilename()),
                outputFormat, user, issuesList,
                xporterDocGenParameters, null, usedMappings, ProcessParameters.create(XporterExecutionContext.EMAIL_POST_FUNCTION,
                    epi)
            );
        // One resource handler, built on the builder's component container, is shared by every
        // mapping call made while preparing receivers and the mail.
        final XporterLoadResourceHandler xporterLoadResourceHandler =
        new XporterLoadResourceHandler(dBuilder.getComponentContainer());
        String toSet;
        String toAttachWithAnotherFilename;
        String attachFilename, subject, body;
        String[] to, cc, bcc;
        String tempFile, jiraTMPPath;

        // In the workflow contexts each text argument is decoded from Base64 as UTF-8 when
        // Base64.isBase64 accepts it and used raw otherwise; a missing required key such as
        // toAttachAnotherName throws NullPointerException, caught by the last catch.
        if (!XporterExecutionContext.SCHEDULED_REPORT.toString().equals(args.get("context"))) {
          toAttachWithAnotherFilename = args.get("toAttachAnotherName").toString();
          if (null != args.get("attachFilename")) {
            attachFilename = (String) (Base64.isBase64(args.get("attachFilename").toString()) ? new String(
                B64.decode((String) args.get("attachFilename")), UTF_8).toString() : args.get("attachFilename"));
          } else {
            attachFilename = "";
          }
          if (null != args.get("toId")) {
            toSet = (String) (Base64.isBase64(args.get("toId").toString()) ? new String(
                B64.decode((String) args.get("toId")), UTF_8).toString() : args.get("toId"));
          } else {
            toSet = "";
          }
          template = args.get("template").toString();
          // The decoded subject, cc, bcc and body have comma runs collapsed, so "x ,  y" becomes
          // "x,y"; the raw branch and the to list are split without that step.
          to = toSet.split(regexComma);
          subject = (String) (Base64.isBase64(args.get("subject").toString()) ? new String(
              B64.decode((String) args.get("subject")), UTF_8).toString().replaceAll(regexComma, ",") : args
              .get("subject"));
          String ccSet = (String) (Base64.isBase64(args.get("cc").toString()) ? new String(B64.decode((String) args.get("cc")),
              UTF_8).toString().replaceAll(regexComma, ",") : args.get("cc"));
          cc = ccSet.split(regexComma);
          String bccSet = (String) (Base64.isBase64(args.get("bcc").toString()) ? new String(
              B64.decode((String) args.get("bcc")), UTF_8).toString().replaceAll(regexComma, ",") : args.get("bcc"));
          bcc = bccSet.split(regexComma);
          body = (String) (Base64.isBase64(args.get("message").toString()) ? new String(
              B64.decode((String) args.get("message")), UTF_8).toString().replaceAll(regexComma, ",") : args
              .get("message"));

          LOGGER.debug("SEND REPORT POST FUNCTION Params:");
          LOGGER.debug("Template: " + template + ", OutputFormat: " + outputFormat + ", Filename: " + attachFilename
              + ", Receivers: " + toSet + ", Subject: " + subject + ", CC: " + ccSet + ", BCC: " + bccSet + ", Body: "
              + body);

          // For outputFormat "PDF" the name is a random UUID plus ".pdf"; prepareEmail later joins
          // jiraTMPPath and this name by plain concatenation, so the path must already end with a
          // separator.
          tempFile = UUID.randomUUID().toString() + "." + outputFormat.toLowerCase();
          jiraTMPPath = XporterTemplatesService.buildTMPPath();

          final File jiraTMPDir = new File(jiraTMPPath);
          // mkdir creates only the last directory level and its result is not checked.
          if (!jiraTMPDir.exists()) {
            jiraTMPDir.mkdir();
          }

          // convert produces the document bytes, which ScheduleReporting writes to jiraTMPPath
          // plus tempFile for prepareEmail to attach.
          ScheduleReporting
              .generateTempFile(tempFile, jiraTMPPath,
                  dBuilder
                      .convert(ProcessParameters.create(XporterExecutionContext.EMAIL_POST_FUNCTION, epi)));
        } else {
          // In the scheduled context the document already exists; its file, directory, addresses,
          // subject and body come from the arguments, and toSet is reused for each address list
          // after comma runs are collapsed.
          tempFile = args.get("tempFile").toString();
          jiraTMPPath = args.get("jiraTMPPath").toString();
          toSet = args.get("emailTo").toString().replaceAll(regexComma, ",");
          to = toSet.split(regexComma);
          toSet = args.get("emailCc").toString().replaceAll(regexComma, ",");
          cc = toSet.split(regexComma);
          toSet = args.get("emailBcc").toString().replaceAll(regexComma, ",");
          bcc = toSet.split(regexComma);
          subject = args.get("emailSubject").toString();
          body = args.get("emailBody").toString();
          // Forcing "false" makes prepareEmail name the attachment by mapping and validating
          // fileName.
          toAttachWithAnotherFilename = "false";
          attachFilename = args.get("fileName").toString();
        }

        // The order TO, CC, BCC must match RECEIVERSENUM, because prepareEmail reads the processed
        // strings by those ordinals.
        final List<String[]> receiversList = new ArrayList<String[]>();
        receiversList.add(to);
        receiversList.add(cc);
        receiversList.add(bcc);
        final List<String> receiversProcessedList = new ArrayList<String>();
        prepareReceivers(issue, receiversList, receiversProcessedList, user, xporterDocGenParameters, xporterLoadResourceHandler, dBuilder.getProperties(), dBuilder.getComponentContainer());

        SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();

        Email email = prepareEmail(issue, outputFormat, toAttachWithAnotherFilename,
            attachFilename, receiversProcessedList, subject, body, tempFile, jiraTMPPath, user, mailServer, xporterDocGenParameters, xporterLoadResourceHandler, dBuilder.getProperties(), (String) args.get("context"), dBuilder.getComponentContainer());

        // After a successful send the temporary file is deleted; on MailException the item is
        // queued and the file is kept, since the attachment still reads from that path.
        SingleMailQueueItem item = new SingleMailQueueItem(email);
        try {
          item.send();
          ScheduleReporting.deleteTempFile(tempFile, jiraTMPPath);
        } catch (MailException e) {
          LOGGER.error(e);
          ComponentAccessor.getMailQueue().addItem(item);
        }
      } catch (final FileNotFoundException e) {
        LOGGER.error("FileNotFoundException while performing send report post function", e);
      } catch (final XporterInterruptException e) {
        LOGGER.error("XporterInterruptException while performing send report post function", e);
      } catch (final UnsupportedEncodingException e) {
        LOGGER.error("UnsupportedEncodingException while performing send report post function", e);
      } catch (final IOException e) {
        LOGGER.error("IOException while performing send report post function", e);
      } catch (MessagingException e) {
        LOGGER.error("MessagingException while performing send report post function", e);
      } catch (Exception e) {
        LOGGER.error("Error performing send report post function", e);
      }
    }

    /**
     * Builds the mail in a fixed order: recipients and subject, then the document attachment, then
     * inline images, and last the HTML body, whose image sources the image loop rewrites before
     * the body text is taken.
     */
    private Email prepareEmail(MutableIssue issue, String outputFormat,
        String toAttachWithAnotherFilename,
        String attachFilename, List<String> receiversProcessedList, String subject, String body,
        String tempFile, String jiraTMPPath, ApplicationUser user,
        SMTPMailServer mailServer, XporterDocGenParameters xporterDocGenParameters, XporterLoadResourceHandler xporterLoadResourceHandler,
        Map<String, Object> properties, String context, ComponentContainer componentContainer) throws
        MessagingException {
      // The TO string may be empty when no entry resolved to an address.
      Email email = new Email(receiversProcessedList.get(RECEIVERSENUM.TO.ordinal()));
      //Retrieve default From Address
      email.setFrom(mailServer.getDefaultFrom());

      String subjectToSet = subject;
      // Subject, cc, bcc, body and, in the mapped naming case, the attachment name each get their
      // own getFields and applyMappings pass, so mappings are resolved per text.
      subjectToSet = applyMappings(subject, CreateDocumentFunction.getFields(issue, user, subject, xporterDocGenParameters, true, properties), issue, xporterDocGenParameters, xporterLoadResourceHandler, componentContainer);

      email.setSubject(subjectToSet);
      String ccToSet = receiversProcessedList.get(RECEIVERSENUM.CC.ordinal());
      ccToSet = applyMappings(ccToSet, CreateDocumentFunction.getFields(issue, user, ccToSet, xporterDocGenParameters, true, properties), issue, xporterDocGenParameters, xporterLoadResourceHandler, componentContainer);

      email.setCc(ccToSet);

      String bccToSet = receiversProcessedList.get(RECEIVERSENUM.BCC.ordinal());
      bccToSet = applyMappings(bccToSet, CreateDocumentFunction.getFields(issue, user, bccToSet, xporterDocGenParameters, true, properties), issue, xporterDocGenParameters, xporterLoadResourceHandler, componentContainer);

      email.setBcc(bccToSet);

      email.setMimeType("text/html; charset=\"UTF-8\"");

      String bodyContentAsHtmlToSet = body;
      bodyContentAsHtmlToSet = applyMappings(body, CreateDocumentFunction.getFields(issue, user, body, xporterDocGenParameters, true, properties), issue, xporterDocGenParameters, xporterLoadResourceHandler, componentContainer);
      final String bodyContentAsHtml = bodyContentAsHtmlToSet;

      // A "mixed" multipart holds the attachment, each inline image part and the HTML body as
      // separate parts.
      final MimeMultipart multipart = new MimeMultipart("mixed");

      BodyPart documentBodyPart = new MimeBodyPart();
      File fileToAttach = new File(jiraTMPPath + tempFile);
      DataSource source = new FileDataSource(fileToAttach);
      documentBodyPart.setDataHandler(new DataHandler(source));

      // With the flag "on" outside the scheduled context, an issue gives a name such as
      // "ABC-7.pdf"; without an issue the extension is appended unless attachFilename already ends
      // with it, so "summary" becomes "summary.pdf" and "summary.pdf" stays as it is.
      if ("on".equalsIgnoreCase(toAttachWithAnotherFilename) && !(XporterExecutionContext.SCHEDULED_REPORT
          .toString()
          .equals(context))) {
        if (null != issue && !(XporterExecutionContext.SCHEDULED_REPORT.toString().equals(context))) {
          String processedOutputFormat = processOutputFormat(outputFormat, xporterDocGenParameters.getTemplate());
          documentBodyPart
              .setFileName(issue.getKey() + "." + processedOutputFormat.toLowerCase());
        } else {
          String processedOutputFormat = processOutputFormat(outputFormat, xporterDocGenParameters.getTemplate());
          documentBodyPart
              .setFileName(attachFilename.endsWith(processedOutputFormat.toLowerCase()) ?
                  attachFilename :
                  attachFilename + "." + processedOutputFormat.toLowerCase());
        }
      } else {
        // Otherwise the attachment name is attachFilename after mappings, passed through
        // CreateDocumentFunction.filenameValidate.
        documentBodyPart.setFileName(CreateDocumentFunction.filenameValidate(applyMappings(attachFilename, CreateDocumentFunction.getFields(issue, user, attachFilename, xporterDocGenParameters, true, properties), issue, xporterDocGenParameters, xporterLoadResourceHandler, componentContainer)));
      }

      multipart.addBodyPart(documentBodyPart);

      // The mapped body is parsed so that image tags can be found and their src values rewritten.
      Document doc = Jsoup.parse(bodyContentAsHtml);
      Elements allImages = doc.getElementsByTag("img");

      //Download referenced images and attach them inline
      for (Element element : allImages) {
        String attr = "src";
        // Each image is fetched with the permissions taken from the document parameters; any of
        // the caught exceptions skips only that image and leaves its src unchanged.
        try {
          URI uri = XporterUtils.createUriFromString(element.attr("src").toString());
          HttpGet conn = new HttpGet(uri);
          XporterUtils.retrievePermissions(conn, xporterDocGenParameters);
          CloseableHttpResponse response = client.execute(conn);

          byte[] resourceContent = IOUtils.toByteArray(response.getEntity().getContent());
          // The part's file name is the last segment of the URL path, so "/img/logo.png" gives
          // "logo.png".
          String filename = FilenameUtils.getName(new File(uri.getPath()).getAbsolutePath());
          // applyCustomSource changes the tag's src to "cid:" plus a new UUID and returns that
          // UUID as the part's Content-ID, which links the HTML reference to the attached bytes.
          multipart.addBodyPart(
              createInlineResource(resourceContent, response.getEntity().getContentType(), filename,
                  applyCustomSource(element, filename, "src")));
        } catch (URIException e) {
          LOGGER.debug("URIException: ", e);
        } catch (MalformedURLException e) {
          LOGGER.debug("MalformedURLException: ", e);
        } catch (URISyntaxException e) {
          LOGGER.debug("URISyntaxException: ", e);
        } catch (ClientProtocolException e) {
          LOGGER.debug("ClientProtocolException: ", e);
        } catch (IOException e) {
          LOGGER.debug("IOException: ", e);
        }
      }

      //attach the body
      BodyPart generalMessageBodyPart = new MimeBodyPart();
      generalMessageBodyPart.setHeader("Content-Type", "text/html; charset=\"UTF-8\"");
      // The body is serialised only after the loop, so the HTML sent contains the rewritten cid
      // references.
      generalMessageBodyPart.setContent(doc.toString(), "text/html; charset=\"UTF-8\"");

      multipart.addBodyPart(generalMessageBodyPart);

      email.setMultipart(multipart);

      return email;
    }

    /**
     * Only DOCX output changes: a template ending in .dotm, .dotx or .docm, in any case, gives
     * that format instead, so ("DOCX", "Plan.DOTX") returns "DOTX"; any other pair returns
     * outputFormat unchanged, and callers lower-case the result.
     */
    private String processOutputFormat(String outputFormat, String template) {
      if ("DOCX".equalsIgnoreCase(outputFormat)) {
        if (template.toLowerCase().endsWith(".dotm")) {
          return "DOTM";
        }

        if (template.toLowerCase().endsWith(".dotx")) {
          return "DOTX";
        }

        if (template.toLowerCase().endsWith(".docm")) {
          return "DOCM";
        }
      }
      return outputFormat;
    }



    /**
     * Writes reportData to jiraTMPPath plus tempFile, replacing any existing file of that name.
     */
    private void generateFile(String tempFile, String jiraTMPPath, byte[] reportData)
        throws XporterInterruptException, IOException {
      File f = new File(jiraTMPPath + tempFile);
      FileOutputStream fos = new FileOutputStream(f.getAbsolutePath());
      fos.write(reportData);
      fos.close();
    }

    /**
     * Turns each of the three receiver arrays into one comma-separated string of addresses and
     * adds it to receiversProcessedList at the same index.
     */
    private void prepareReceivers(MutableIssue issue, List<String[]> receiversList,
        List<String> receiversProcessedList, ApplicationUser user,
        XporterDocGenParameters xporterDocGenParameters, XporterLoadResourceHandler xporterLoadResourceHandler,
        Map<String, Object> properties, ComponentContainer componentContainer) {
      //iterate to apply mappings and to fetch receivers to emails
      for (int i = 0; i < receiversList.size(); i++) {
        String receiversMails = "";
        for (String userKey : receiversList.get(i)) {
          //groups are expanded to the e-mail addresses of their members

          if (checkifIsGroup(userKey)) {
            // The text after the marker, with every "}" removed, is the group name, so
            // "${groupemailaddress:dev}" looks up group "dev"; text before the marker is ignored.
            final String[] splitUserKey = userKey.split("\\$\\{groupemailaddress:");
            final Collection<ApplicationUser> usersGroup =
                ComponentAccessor.getGroupManager().getUsersInGroup(splitUserKey[1].replace("}", ""));
            for (final ApplicationUser userObj : usersGroup) {
              // A comma is added only once something has been collected, so the joined string
              // never starts with a comma.
              if (receiversMails.isEmpty()) {
                receiversMails += helpPreparingReceivers(issue, user, userObj.getEmailAddress(), xporterDocGenParameters, properties, xporterLoadResourceHandler, componentContainer);
              } else {
                receiversMails += "," +
                    helpPreparingReceivers(issue, user, userObj.getEmailAddress(), xporterDocGenParameters, properties, xporterLoadResourceHandler, componentContainer);
              }
            }
          } else {
            if (receiversMails.isEmpty()) {
              receiversMails += helpPreparingReceivers(issue, user, userKey, xporterDocGenParameters, properties, xporterLoadResourceHandler, componentContainer);
            } else {
              receiversMails +=
                  "," + helpPreparingReceivers(issue, user, userKey, xporterDocGenParameters, properties, xporterLoadResourceHandler, componentContainer);
            }
          }
        }
        // i always equals the list's current size here, so this appends in TO, CC, BCC order.
        receiversProcessedList.add(i, receiversMails);
      }
    }

    /**
     * Empty text is returned as is, without building fields or calling the mapping engine; any
     * other text is passed to CreateDocumentFunction.applyMappings with the flags fixed to true.
     */
    public static String applyMappings(final String text, final Map<String, Object> fields, MutableIssue issue,
        XporterDocGenParameters xporterDocGenParameters, XporterLoadResourceHandler xporterLoadResourceHandler, ComponentContainer componentContainer) {
      return text.isEmpty() ? text :
          CreateDocumentFunction.applyMappings(text, fields, true, issue, xporterDocGenParameters, xporterLoadResourceHandler, componentContainer, true);
    }

    /**
     * Wraps the fetched bytes, as read from the HTTP response, in an inline part whose
     * Content-Type is copied from the response and whose Content-ID is the given cid in angle
     * brackets.
     */
    public static BodyPart createInlineResource(final byte[] base64EncodedImageContentByteArray,
        final Header contentType,
        final String filename, final String cid) throws MessagingException {
      final BodyPart bp = new MimeBodyPart();
      bp.setDisposition("inline");
      bp.setHeader(contentType.getName(), contentType.getValue());
      bp.setHeader("Content-ID", "<" + cid + ">");

      final DataSource source = new ByteArrayDataSource(base64EncodedImageContentByteArray);
      bp.setDataHandler(new DataHandler(source));

      bp.setFileName(filename);
      return bp;
    }

    /**
     * Changes the element in place to point at "cid:" plus a new UUID and returns that UUID for
     * the matching part.
     */
    public String applyCustomSource(final Element el, final String filename, final String attr) {
      String cid = UUID.randomUUID().toString();
      el.attr(attr, "cid:" + cid);
      return cid;
    }

    /**
     * True when the marker occurs anywhere in the entry, not only at its start.
     */
    private boolean checkifIsGroup(String email) {
      if (email.contains("${groupemailaddress:")) {
        return true;
      }
      return false;
    }

    /**
     * Maps the entry, then looks it up as a user key and, failing that, as a user name; a Jira
     * user gives its e-mail address, a text matching EMAIL_PATTERN is used as it is, and anything
     * else gives "".
     */
    private String helpPreparingReceivers(MutableIssue issue, ApplicationUser user, String userKey,
        XporterDocGenParameters xporterDocGenParameters, Map<String, Object> properties,
        XporterLoadResourceHandler xporterLoadResourceHandler, ComponentContainer componentContainer) {
      String receiversMails = "";

      String userMapping = applyMappings(userKey, CreateDocumentFunction.getFields(issue, user, userKey,
          xporterDocGenParameters, true, properties), issue, xporterDocGenParameters, xporterLoadResourceHandler, componentContainer);
      ApplicationUser appUserTmp =
          (null != USERMANAGER.getUserByKey(userMapping)) ? USERMANAGER.getUserByKey(userMapping)
              : USERMANAGER.getUserByName(userMapping);
      /*Jira user*/
      if (null != appUserTmp) {
        receiversMails += appUserTmp.getEmailAddress();
      }
      /*Email*/
      else if (Pattern.compile(EMAIL_PATTERN).matcher(userMapping).matches()) {
        receiversMails += userMapping;
      }
      return receiversMails;
    }

  }
}
