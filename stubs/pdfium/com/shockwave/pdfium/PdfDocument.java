/*
 * Plain stand-in for the pdfium library's PdfDocument. The real class holds a handle to a
 * document opened by native code that cannot load on this JVM; this one only holds the bytes
 * and the password it was opened with.
 */
package com.shockwave.pdfium;

public class PdfDocument {

    final byte[] data;
    final String password;

    PdfDocument(byte[] data, String password) {
        this.data = data;
        this.password = password;
    }
}
