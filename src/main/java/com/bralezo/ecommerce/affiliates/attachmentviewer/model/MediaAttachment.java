package com.bralezo.ecommerce.affiliates.attachmentviewer.model;

import java.io.Serializable;

/**
 * One file shown by AttachmentActivity. Serializable, so a list of them travels in an Intent.
 */
public class MediaAttachment implements Serializable {

    public static final String MIME_PATTERN_IMAGE = "image/*";

    private String url;
    private String mimeType;
    private String previewUrl;
    private String description;

    public MediaAttachment(String url, String mimeType, String previewUrl, String description) {
        this.url = url;
        this.mimeType = mimeType;
        this.previewUrl = previewUrl;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }
}
