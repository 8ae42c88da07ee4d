package com.soldara.jiraxporter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.ao.entity.XporterDocument;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Active Objects store for exported document records. Each created row records the requesting
 * user's name and the creation time.
 */
public class XporterDocumentAOServiceImpl implements XporterDocumentAOService {

    private static final Logger LOGGER = Logger.getLogger(XporterDocumentAOServiceImpl.class);

    private final ActiveObjects ao;
    private final UserManager userManager;

    public XporterDocumentAOServiceImpl(ActiveObjects ao, UserManager userManager) {
        // Both dependencies are required. A null argument fails here with a NullPointerException
        // rather than at first use.
        this.ao = Preconditions.checkNotNull(ao);
        this.userManager = Preconditions.checkNotNull(userManager);
    }

    /**
     * This method retrieves the XporterDocument with the DOCUMENT_ID = documentId
     * @param documentId
     * @return null if the document ID doesn't exist, otherwise the first xporterDocument found with that ID.
     */
    @Override
    public XporterDocument getByID(String documentId) {
        // This query does not require document IDs to be unique. When several rows share an ID,
        // the first one returned is used.
        final XporterDocument[] results = ao.find(XporterDocument.class, "DOCUMENT_ID = ?", documentId);

        if (results.length == 0) {
            return null;
        } else {
            return results[0];
        }
    }

    @Override
    public void delete(XporterDocument xporterDocument) {
        ao.delete(xporterDocument);
    }

    @Override
    public List<XporterDocument> getAll() {

        return Lists.newArrayList(ao.find(XporterDocument.class));
    }

    @Override
    public List<XporterDocument> getAllBelowTimeFrame(Date date) {

        // The comparison is strict, so a record created exactly at the given date is not included.
        final XporterDocument[] results = ao.find(XporterDocument.class, "CREATION_DATE < ?", date);
        LOGGER.debug("Found " + results.length + " records below the selected time frame ("+ date +").");
        return Lists.newArrayList(results);
    }

    /**
     * Create a new document entry on the data base.
     * @param documentId     unique identifier of the document saved on the data base
     * @param fileType       the type of file
     * @return the created object or null if there's no user session active.
     */
    @Override
    public XporterDocument create(String documentId, String fileType, String templateExtension, String fileName) {

        final Map<String, Object> map = new HashMap<>();
        map.put("DOCUMENT_ID", documentId);
        map.put("FILE_TYPE", fileType);
        map.put("TEMPLATE_EXT", templateExtension);
        map.put("USERNAME", userManager.getRemoteUsername());
        // The creation time comes from the server clock. getAllBelowTimeFrame compares against
        // this column.
        map.put("CREATION_DATE", Calendar.getInstance().getTime());
        map.put("FILE_NAME", fileName);
        // Without a remote user, nothing is written and null is returned, so callers must handle a
        // null result.
        if(map.get("USERNAME") != null) {
            final XporterDocument doc = ao.create(XporterDocument.class, map);
            doc.save();
            // The row is saved and flushed before it is returned, so the caller receives a
            // persisted record.
            ao.flushAll();
            LOGGER.debug("Saved document with ID " + documentId + " in database.");
            return doc;
        }
        return null;
    }
}
