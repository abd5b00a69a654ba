/*
 * Plain stand-in for the pdfium library's SizeF (the library's native code cannot load on this
 * JVM): a width and a height as floats.
 */
package com.shockwave.pdfium.util;

/**
 * Lacks the library's equals, hashCode and toSize, so comparisons use identity.
 */
public final class SizeF {

    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
