// Stand-in for the PDF viewer library (not served anywhere): a document read from a file, by PDFBox.
package com.solvalio.android.pdf.source;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FilePDFSource extends PDFSource {

	private final String path;

	public FilePDFSource(String path) {
		this.path = path;
	}

	@Override
	public PDDocument open() throws IOException {
		// Read whole, so that saving over the same file does not pull it from under the document.
		return Loader.loadPDF(Files.readAllBytes(new File(path).toPath()));
	}
}
