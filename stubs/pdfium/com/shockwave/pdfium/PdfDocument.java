/*
 * Plain stand-in for the pdfium library's PdfDocument. The real class holds a handle to a
 * document opened by native code that cannot load on this JVM; this one holds nothing.
 */
package com.shockwave.pdfium;

public class PdfDocument {
}
