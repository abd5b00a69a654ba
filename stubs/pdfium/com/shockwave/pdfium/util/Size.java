/*
 * Plain stand-in for the pdfium library's Size (the library's native code cannot load on this
 * JVM): a width and a height in whole units.
 */
package com.shockwave.pdfium.util;

/**
 * Lacks the library's equals and hashCode, so two equal sizes compare unequal.
 */
public final class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
