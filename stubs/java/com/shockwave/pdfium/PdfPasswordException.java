/*
 * Stand-in for com.shockwave.pdfium.PdfPasswordException (pdfium-android, native): a PDF that needs
 * a password was opened without the right one. PDFView reports it to its error listener.
 */
package com.shockwave.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {

    public PdfPasswordException() {
        super();
    }

    public PdfPasswordException(String detailMessage) {
        super(detailMessage);
    }
}
