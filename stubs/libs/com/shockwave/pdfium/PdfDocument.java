/*
 * STAND-IN for com.shockwave.pdfium (pdfium-android), whose native renderer cannot run here: an
 * open PDF of PdfiumCore, held as an Apache PDFBox document. Replaces the library; compiled with
 * the app.
 */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

    final PDDocument document;
    final ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(PDDocument document, ParcelFileDescriptor parcelFileDescriptor) {
        this.document = document;
        this.parcelFileDescriptor = parcelFileDescriptor;
    }
}
