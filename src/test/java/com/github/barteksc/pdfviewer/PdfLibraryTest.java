/*
 * Checks three parts of the PDF viewer library without a device. ByteArraySource must hand its
 * bytes and the password straight to the PdfiumCore it is given. PageSizeCalculator must scale a
 * 600×800 page correctly for each FitPolicy. MathUtil's rounding, min, max and clamp helpers must
 * behave as expected at their edges. For the first check, the core is replaced by an anonymous
 * subclass that records its arguments in two fields, which the assertions then read.
 */
package com.github.barteksc.pdfviewer;

import com.github.barteksc.pdfviewer.source.ByteArraySource;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.github.barteksc.pdfviewer.util.MathUtil;
import com.github.barteksc.pdfviewer.util.PageSizeCalculator;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PdfLibraryTest {

    /**
     * Written by the overriding newDocument and read back by the assertions; null until that
     * method runs.
     */
    private byte[] openedData;
    private String openedPassword;

    @Test
    public void byteArraySourceOpensThroughTheGivenCoreWithThePassword() {
        // Any document instance serves here; the test only checks that openDocument returns this
        // exact object.
        final PdfDocument document = new PdfiumCore(null).newDocument(new byte[0], null);
        PdfiumCore core = new PdfiumCore(null) {
            @Override
            public PdfDocument newDocument(byte[] data, String password) {
                openedData = data;
                openedPassword = password;
                return document;
            }
        };
        byte[] data = {1, 2, 3};
        // The array is changed after the source is built, to show the source holds the same array
        // rather than a snapshot.
        ByteArraySource source = new ByteArraySource(data);
        data[0] = 9; // the reference is kept, so the change is seen
        // assertSame compares identity, so the test passes only if the source returns what the
        // core returned, not a copy or wrapper.
        assertSame(document, source.openDocument(null, core, "secret"));
        assertArrayEquals(new byte[]{9, 2, 3}, openedData);
        assertEquals("secret", openedPassword);
    }

    /**
     * Compares with a 0.001 tolerance because the sizes come from float multiplication, e.g. 400 ×
     * 1.35.
     */
    private static void assertSize(float width, float height, SizeF size) {
        assertEquals(width, size.getWidth(), 0.001f);
        assertEquals(height, size.getHeight(), 0.001f);
    }

    @Test
    public void pageSizesForEachFitPolicy() {
        Size page = new Size(600, 800);
        // WIDTH scales by the box width over the page width, 1080 / 600 = 1.8, so the height is
        // 800 × 1.8 = 1440; scaleTo applies the same factor, giving 300 × 1.8 = 540 and 400 × 1.8
        // = 720.
        PageSizeCalculator width = new PageSizeCalculator(FitPolicy.WIDTH, page, page, new Size(1080, 1920));
        assertSize(1080, 1440, width.getScaledPageSize());
        assertSize(1080, 1440, width.getFitSize());
        assertSize(540, 720, width.scaleTo(new Size(300, 400)));

        // HEIGHT scales by 1920 / 800 = 2.4, so the width is 600 × 2.4 = 1440, wider than the box,
        // and the 300×400 page becomes 720×960.
        PageSizeCalculator height = new PageSizeCalculator(FitPolicy.HEIGHT, page, page, new Size(1080, 1920));
        assertSize(1440, 1920, height.getScaledPageSize());
        assertSize(1440, 1920, height.getFitSize());
        assertSize(720, 960, height.scaleTo(new Size(300, 400)));

        // a landscape box binds a portrait page by its height
        PageSizeCalculator both = new PageSizeCalculator(FitPolicy.BOTH, page, page, new Size(1920, 1080));
        // The asserted numbers match the smaller of the two factors: min(1920 / 600 = 3.2, 1080 /
        // 800 = 1.35) = 1.35 gives 810×1080, and 300×400 becomes 405×540. In the portrait box,
        // min(1.8, 2.4) = 1.8 gives 1080×1440.
        assertSize(810, 1080, both.getScaledPageSize());
        assertSize(810, 1080, both.getFitSize());
        assertSize(405, 540, both.scaleTo(new Size(300, 400)));
        // a portrait box binds it by its width
        assertSize(1080, 1440, new PageSizeCalculator(FitPolicy.BOTH, page, page, new Size(1080, 1920)).getScaledPageSize());

        // A page of zero width is expected to come out as 0×0, not 0×540.
        assertSize(0, 0, both.scaleTo(new Size(0, 400)));
    }

    @Test
    public void mathHelpers() {
        // floor rounds toward negative infinity, so -2.5 gives -3, where a plain (int) cast would
        // truncate to -2; ceil mirrors this and gives -2.
        assertEquals(-3, MathUtil.floor(-2.5f));
        assertEquals(2, MathUtil.floor(2.0f));
        assertEquals(2, MathUtil.floor(2.9f));
        assertEquals(3, MathUtil.ceil(2.1f));
        assertEquals(2, MathUtil.ceil(2.0f));
        assertEquals(-2, MathUtil.ceil(-2.5f));
        assertEquals(1f, MathUtil.min(1f, 2f), 0f);
        assertEquals(2f, MathUtil.max(1f, 2f), 0f);
        // clamp returns the lower bound for a value below the range, the upper bound for one above
        // it, and the value itself inside it.
        assertEquals(0f, MathUtil.clamp(-1f, 0f, 5f), 0f);
        assertEquals(5f, MathUtil.clamp(7f, 0f, 5f), 0f);
        assertEquals(3f, MathUtil.clamp(3f, 0f, 5f), 0f);
    }
}
