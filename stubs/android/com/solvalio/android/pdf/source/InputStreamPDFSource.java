// Stand-in for the PDF viewer library (not served anywhere): a document read from a stream, by PDFBox.
package com.solvalio.android.pdf.source;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamPDFSource extends PDFSource {

	private final InputStream in;

	public InputStreamPDFSource(InputStream in) {
		this.in = in;
	}

	@Override
	public PDDocument open() throws IOException {
		return Loader.loadPDF(in.readAllBytes());
	}
}
