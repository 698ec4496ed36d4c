/*
 * STAND-IN for com.shockwave.pdfium (pdfium-android), whose native renderer cannot run here; it
 * replaces the library and is compiled with the app. The work is handed to Apache PDFBox: it opens
 * the PDF, gives a page's size in points and draws the page into an android Bitmap.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return new PdfDocument(PDDocument.load(new FileInputStream(fd.getFileDescriptor())), fd);
    }

    /** Checks that the page exists; PDFBox reads pages when they are drawn. */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return Math.round(rotated(doc.document.getPage(index)) ? box(doc, index).getHeight() : box(doc, index).getWidth());
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return Math.round(rotated(doc.document.getPage(index)) ? box(doc, index).getWidth() : box(doc, index).getHeight());
    }

    private static PDRectangle box(PdfDocument doc, int index) {
        return doc.document.getPage(index).getCropBox();
    }

    private static boolean rotated(PDPage page) {
        return page.getRotation() % 180 != 0;
    }

    /**
     * Draws the page on a white ground, scaled to drawSizeX x drawSizeY, into the bitmap with its
     * top left corner at (startX, startY); what falls outside the bitmap is left out.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        try {
            BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            // PDFBox clears the page area with the background colour before drawing.
            graphics.setBackground(Color.WHITE);
            new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, graphics,
                    drawSizeX / (float) getPageWidthPoint(doc, pageIndex),
                    drawSizeY / (float) getPageHeightPoint(doc, pageIndex));
            graphics.dispose();

            int left = Math.max(0, startX), top = Math.max(0, startY);
            int right = Math.min(bitmap.getWidth(), startX + drawSizeX);
            int bottom = Math.min(bitmap.getHeight(), startY + drawSizeY);
            if (right <= left || bottom <= top) {
                return;
            }
            int width = right - left, height = bottom - top;
            int[] pixels = image.getRGB(left - startX, top - startY, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, left, top, width, height);
        } catch (IOException e) {
            Log.e("PdfiumCore", "Cannot draw page " + pageIndex, e);
        }
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
            doc.parcelFileDescriptor.close();
        } catch (IOException e) {
            Log.e("PdfiumCore", "Cannot close the document", e);
        }
    }
}
