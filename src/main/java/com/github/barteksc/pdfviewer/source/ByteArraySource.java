/*
 * Supplies a PDF from an in-memory byte array: openDocument passes the stored array and the given
 * password to PdfiumCore to build the document.
 */
package com.github.barteksc.pdfviewer.source;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

/**
 * PDF document provider.
 *
 */
public class ByteArraySource implements DocumentSource {

    private byte[] data;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    @Override
    public PdfDocument openDocument(Context ctx, PdfiumCore core, String password) {
        return core.newDocument(data, password);
    }
}
