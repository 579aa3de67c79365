// Stand-in for the PDF viewer library (not served anywhere): what a document's listeners hear.
package com.solvalio.viewer.listeners;

public interface DocumentListener {

	void documentOpened();

	void documentSaved(String path);

	void zoomChanged(float newZoom);
}
