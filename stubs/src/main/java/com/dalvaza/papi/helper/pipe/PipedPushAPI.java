/* Stands in for the host platform's API: a PushAPI that hands every call on to its parent. */
package com.dalvaza.papi.helper.pipe;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;

public class PipedPushAPI implements PushAPI {
    private final PushAPI parent;

    public PipedPushAPI(PushAPI parent) {
        this.parent = parent;
    }

    @Override
    public void startPushSession() throws PushAPIException {
        parent.startPushSession();
    }

    @Override
    public void stopPushSession(boolean releaseConnections) throws PushAPIException {
        parent.stopPushSession(releaseConnections);
    }

    @Override
    public void addDocument(Document document) throws PushAPIException {
        parent.addDocument(document);
    }

    @Override
    public void addDocumentList(Document[] documents) throws PushAPIException {
        parent.addDocumentList(documents);
    }
}
