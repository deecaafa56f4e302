/*
 * Holds the outcome of a request for a URL: either no payload at all, or a code with an optional
 * content type plus text or raw bytes.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class ResourceData {
    /**
     * False only for the URL-only constructor; every other constructor sets it, even when code,
     * text and bytes are all empty.
     */
    final boolean hasPayload;
    /**
     * Stays 0 when there is no payload.
     */
    int code;
    private String contentType;
    String text;
    byte[] bytes;

    private final String url;

    /** Result without any payload. */
    ResourceData(final String url) {
        this.url = url;
        this.hasPayload = false;
    }

    /** Result with a code but no content type, text or data. */
    ResourceData(final String url, int code) {
        this(url, code, null, null, null);
    }

    /** Result with a text payload. */
    ResourceData(final String url, int code, final String contentType, final String text) {
        this(url, code, contentType, null, text);
    }

    /** Result with a raw byte payload. */
    ResourceData(final String url, int code, final String contentType, final byte[] data) {
        this(url, code, contentType, data, null);
    }

    private ResourceData(
            final String url, int code, final String contentType, final byte[] data, final String text) {
        this.url = url;
        this.hasPayload = true;
        this.code = code;
        this.contentType = contentType;
        this.text = text;
        this.bytes = data;
    }

    @Nullable
    final String getText() {
        // Prefers text, then decodes bytes as UTF-8; returns null when neither is set.
        if (this.text != null) {
            return this.text;
        }
        if (this.bytes != null) {
            return new String(this.bytes, Charsets.UTF8);
        }
        return null;
    }
}
