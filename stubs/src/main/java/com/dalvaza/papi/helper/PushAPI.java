/* Stands in for the host platform's API: what receives pushed documents. */
package com.dalvaza.papi.helper;

public interface PushAPI {
    void startPushSession() throws PushAPIException;

    void stopPushSession(boolean releaseConnections) throws PushAPIException;

    void addDocument(Document document) throws PushAPIException;

    void addDocumentList(Document[] documents) throws PushAPIException;
}
