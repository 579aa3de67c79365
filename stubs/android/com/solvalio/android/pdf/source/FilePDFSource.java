// Stand-in for the PDF viewer library (not served anywhere): a document read from a file, by PDFBox.
package com.solvalio.android.pdf.source;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class FilePDFSource extends PDFSource {

	private final String path;

	public FilePDFSource(String path) {
		this.path = path;
	}

	@Override
	public PDDocument open() throws IOException {
		return Loader.loadPDF(new File(path));
	}
}
