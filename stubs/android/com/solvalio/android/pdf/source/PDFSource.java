// Stand-in for the PDF viewer library (not served anywhere): where a document is read from.
package com.solvalio.android.pdf.source;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;

public abstract class PDFSource {

	public abstract PDDocument open() throws IOException;
}
