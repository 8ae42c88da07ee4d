/*
 * Declares the stored export-document records, keyed by a document ID string: lookup by that ID,
 * listing all records or those created before a date, creation and deletion.
 */
package com.soldara.jiraxporter.ao.service;

import com.soldara.jiraxporter.ao.entity.XporterDocument;

import java.util.Date;
import java.util.List;

public interface XporterDocumentAOService {

    public XporterDocument getByID(String documentId);
    public List<XporterDocument> getAll();
    public List<XporterDocument> getAllBelowTimeFrame(Date date);
    public XporterDocument create(String documentId, String fileType, String templateExtension, String fileName);
    public void delete(XporterDocument xporterDocument);
}
