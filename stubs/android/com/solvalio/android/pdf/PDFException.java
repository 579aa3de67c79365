// Stand-in for the PDF viewer library (not served anywhere): a document that could not be read.
package com.solvalio.android.pdf;

public class PDFException extends Exception {

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
