/*
 * Contract for pushing one finished export file to a remote destination.
 */
package com.soldara.jiraxporter.export.api.integration.fileserver;

/**
 * Generic FileServer interface.
 *
 */
public interface FileServer {

    void sendFile();

}
