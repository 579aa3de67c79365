// Stand-in for the PDF viewer library (not served anywhere): one page of a document: its size in points as displayed (turned pages swap the sides).
package com.solvalio.android.pdfProcess;

import org.apache.pdfbox.pdmodel.PDPage;

public class PDFPage {

	private final PDPage page;
	int pageIndex;

	PDFPage(PDPage page, int pageIndex) {
		this.page = page;
		this.pageIndex = pageIndex;
	}

	private boolean turned() {
		return page.getRotation() % 180 != 0;
	}

	public float getDisplayWidth() {
		return turned() ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
	}

	public float getDisplayHeight() {
		return turned() ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
