/*
 * Plain stand-in for the pdfium library's PdfiumCore. The real class drives a native PDF
 * renderer that cannot load on this JVM; this one only hands back an empty PdfDocument, so the
 * code that opens documents can run and be tested.
 */
package com.shockwave.pdfium;

import android.content.Context;

public class PdfiumCore {

    public PdfiumCore(Context ctx) {
    }

    /** Opens a document from bytes: returns an empty PdfDocument. */
    public PdfDocument newDocument(byte[] data, String password) {
        // Ignores data and password; the library parses them, throwing IOException on failure.
        return new PdfDocument();
    }
}
