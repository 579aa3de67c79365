// Stand-in for the PDF viewer library (not served anywhere): an open document, handed on to PDFBox.
package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.PDFSource;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFDocument {

	private final PDDocument document;
	private final List<PDFPage> pages = new ArrayList<PDFPage>();

	public PDFDocument(PDFSource source) throws PDFException {
		try {
			document = source.open();
		} catch (IOException e) {
			throw new PDFException("Not a PDF document: " + e.getMessage(), e);
		}
		for (int i = 0; i < document.getNumberOfPages(); i++) {
			pages.add(new PDFPage(document.getPage(i), i));
		}
	}

	public int getPageCount() {
		return pages.size();
	}

	public PDFPage getPage(int index) {
		return pages.get(index);
	}

	/** Removes a page: it then reports index -1, and the pages after it move up. */
	public void removePage(int index) {
		document.removePage(index);
		pages.remove(index).pageIndex = -1;
		for (int i = index; i < pages.size(); i++) pages.get(i).pageIndex = i;
	}

	/** Writes the document as a PDF file at the given path. */
	public void save(String path) throws IOException {
		document.save(new File(path));
	}
}
