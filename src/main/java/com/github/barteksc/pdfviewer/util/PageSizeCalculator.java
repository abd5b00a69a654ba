/*
 * Derives on-screen sizes for PDF pages under a fit policy. The constructor runs initialize once,
 * which uses the original page size, a container size and the maximum available size to set the
 * fit size and the scale factors. scaleTo then applies those same factors to any other page size.
 * Each derived dimension is floored to a whole number.
 */
package com.github.barteksc.pdfviewer.util;

import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

public class PageSizeCalculator {

    private final Size maximumSize;
    private final Size originalSize;
    private final Size containerSize;
    private float ratio;
    private float scale;
    private SizeF fitSize;
    private FitPolicy fitPolicy;
    private SizeF scaledPageSize;

    public PageSizeCalculator(FitPolicy fitPolicy,
                              Size originalSize,
                              Size containerSize,
                              Size maximumSize) {
        this.fitPolicy = fitPolicy;
        this.originalSize = originalSize;
        this.containerSize = containerSize;
        this.maximumSize = maximumSize;
        initialize();
    }

    /**
     * Keeps the given width and derives the height from the size's aspect ratio, floored; e.g.
     * 100x200 at width 50 gives 50x100.
     */
    private SizeF heightForWidth(Size size, float width) {
        float pageHeight = (float) Math.floor(width / ((float) size.getWidth() / size.getHeight()));
        return new SizeF(width, pageHeight);
    }

    /**
     * Returns the largest aspect-preserving size within maxWidth by maxHeight: e.g. a 100x200 page
     * in 300x400 would be 300 wide and 600 high, which is too tall, so the result is 200x400.
     */
    private SizeF fitWithin(Size size, float maxWidth, float maxHeight) {
        float ratio = (float) size.getWidth() / (float) size.getHeight();
        float sHeight = (float) Math.floor(maxWidth / ratio);
        float sWidth = (float) Math.floor(maxHeight * ratio);
        if (sHeight > maxHeight) {
            return new SizeF(sWidth, maxHeight);
        } else {
            return new SizeF(maxWidth, sHeight);
        }
    }

    private SizeF widthForHeight(Size size, float height) {
        float width = (float) Math.floor(height / ((float) size.getHeight() / size.getWidth()));
        return new SizeF(width, height);
    }

    /**
     * HEIGHT sets only ratio, BOTH sets ratio and scale, and any other policy sets only scale, so
     * an unset factor stays 0 and scaleTo reads only the factors its policy set.
     */
    private void initialize() {
        switch (fitPolicy) {
            case HEIGHT:
                fitSize = widthForHeight(containerSize, maximumSize.getHeight());
                ratio = fitSize.getHeight() / containerSize.getHeight();
                scaledPageSize = widthForHeight(originalSize, originalSize.getHeight() * ratio);
                break;
            case BOTH:
                // BOTH first fits the page into the maximum size, then uses how much that shrank
                // the page width to bound the container fit.
                SizeF pagePart = fitWithin(originalSize, maximumSize.getWidth(), maximumSize.getHeight());
                float pageRatio = pagePart.getWidth() / originalSize.getWidth();
                float partWidth = containerSize.getWidth() * pageRatio;
                fitSize = fitWithin(containerSize, partWidth, maximumSize.getHeight());
                ratio = fitSize.getHeight() / containerSize.getHeight();
                scaledPageSize = fitWithin(originalSize, maximumSize.getWidth(), originalSize.getHeight() * ratio);
                scale = scaledPageSize.getWidth() / originalSize.getWidth();
                break;
            default:
                scaledPageSize = heightForWidth(originalSize, maximumSize.getWidth());
                scale = scaledPageSize.getWidth() / originalSize.getWidth();
                fitSize = heightForWidth(containerSize, containerSize.getWidth() * scale);
                break;
        }
    }

    public SizeF getScaledPageSize() {
        return scaledPageSize;
    }

    public SizeF scaleTo(Size size) {
        final SizeF updatedSize;
        // A zero or negative dimension yields 0x0 instead of being divided by in the ratio
        // helpers.
        if (size.getWidth() <= 0 || size.getHeight() <= 0) {
            updatedSize = new SizeF(0, 0);
        } else {
            switch (fitPolicy) {
                case BOTH:
                    updatedSize = fitWithin(size, size.getWidth() * scale, size.getHeight() * ratio);
                    break;
                case HEIGHT:
                    updatedSize = widthForHeight(size, size.getHeight() * ratio);
                    break;
                default:
                    updatedSize = heightForWidth(size, size.getWidth() * scale);
                    break;
            }
        }
        return updatedSize;
    }

    public SizeF getFitSize() {
        return fitSize;
    }
}
