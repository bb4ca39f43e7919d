/* Stands in for the host platform's API: a part of a pushed document: named bytes, with a file name and a MIME type. */
package com.dalvaza.papi.helper;

import java.io.ByteArrayInputStream;

public class Part {
    private final String name;
    private final byte[] content;
    private String fileName;
    private String certifiedMime;

    public Part(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getLength() {
        return content.length;
    }

    public String getCertifiedMime() {
        return certifiedMime;
    }

    public void setCertifiedMime(String certifiedMime) {
        this.certifiedMime = certifiedMime;
    }

    public ContentStream getContentStreamSafe() {
        return () -> new ByteArrayInputStream(content);
    }
}
