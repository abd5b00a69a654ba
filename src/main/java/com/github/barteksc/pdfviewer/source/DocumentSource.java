/*
 * Contract for any source that can open a PdfDocument through PdfiumCore, given a context and a
 * password.
 */
package com.github.barteksc.pdfviewer.source;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

/**
 * PDF document source
 */
public interface DocumentSource {
    public PdfDocument openDocument(Context ctx, PdfiumCore core, String password);
}
