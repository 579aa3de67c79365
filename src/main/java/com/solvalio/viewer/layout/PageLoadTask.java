/*
 * Loads a PDF document off the UI thread and then shows it in the viewer. onPreExecute may show a
 * non-cancelable progress dialog, and it calls prepareDocumentLoad. doInBackground builds the
 * document from a file path or an InputStream, keeping any Throwable instead of letting it escape.
 * onPostExecute then dismisses the dialog and either reports the failure or installs the document,
 * followed by an optional scroll to a page or a saved position.
 */
package com.solvalio.viewer.layout;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.common.Localization;
import com.solvalio.android.common.ScrollPosition;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.util.ViewerUtils;

import java.io.InputStream;

public class PageLoadTask extends AsyncTask<Object,Void,Void> {
	
	protected PdfViewer mHandler;
	
	/**
	 * if this is set, then upon successfully loading, we will go to 
	 * the specified page target after the pdf is done loading
	 */
	private int targetPage = -1;
	
	/**
	 * if this is set, then upon successfully loading, we will go to the 
	 * specified scroll location after the pdf is done loading
	 */
	private ScrollPosition targetPosition = null;
	
	protected PDFDocument m_LoadedDoc;
	
	protected Throwable m_Exception;
	protected String m_ExceptionMessage;
	
	
	protected ProgressDialog m_Dialog;
	
	/**
	 * pageTarget is a [1-n] page number for scrollToPage; passing -1 means no page jump.
	 */
	public PageLoadTask(int pageTarget, PdfViewer handler){
		targetPage = pageTarget;
		mHandler = handler;
	}
	
	public PageLoadTask (ScrollPosition pos, PdfViewer handler){
		targetPosition = pos;
		mHandler = handler;
	}
	
	public PageLoadTask(PdfViewer handler){
		mHandler = handler;
	}


	@Override
	protected Void doInBackground(Object... params) {
		try {
			// params[0] must be a String path or an InputStream. Any other type leaves m_LoadedDoc
			// null, and onPostExecute reports that as a load failure.
			if (params[0] instanceof String) {
				m_LoadedDoc = initDocument( (String) params[0]);
			} else if (params[0] instanceof InputStream) {
				m_LoadedDoc = mHandler.loadDocument( new InputStreamPDFSource((InputStream) params[0]), mHandler, mHandler.getContext( ) );
			}
		} catch (Throwable e) {
			// The error is kept, not thrown, so that onPostExecute can report it on the UI thread.
			// The out-of-memory message set below takes priority over the raw exception there.
			m_Exception = e;
			
	    	if (e instanceof OutOfMemoryError){
	    		m_ExceptionMessage = Localization.getString("ranoutofmemory") + ".";
	    	}
		}	
		return null;
	}

	protected PDFDocument initDocument(String path) throws PDFException {
		return mHandler.loadDocument( new FilePDFSource(path), mHandler, mHandler.getContext( ) );
	}

	
	
	@Override
	protected void onPostExecute(Void result){
		try {
			// If dismissing throws, for example because m_Dialog was never created, the method
			// returns without reporting errors or installing the document.
			if (mHandler.showLoadingDialog){
				m_Dialog.dismiss();
			}
		} catch (Exception ex){
			return;
		}
		
		try {
			//REPORT A FAILED LOAD
			if (m_Exception != null || m_LoadedDoc == null){
				if (!ViewerUtils.isEmpty(m_ExceptionMessage)){
					ViewerUtils.showError(mHandler.getContext(), m_ExceptionMessage);
				} else if (m_Exception != null){
					ViewerUtils.showError(mHandler.getContext(), m_Exception);
				} else {
					ViewerUtils.showError(mHandler.getContext(), Localization.getString("errorloading") + ".");
				}
				return;
			}

			//SET THE DOCUMENT ZOOM (IF PROVIDED), AND UPDATE THE WINDOW WITH THE NEW DOCUMENT
			
			float initialZoom = -1;
			// Only a positive saved zoom is used; otherwise -1 is passed to setDocument.
			if (targetPosition!=null && targetPosition.getZoom() > 0)
				initialZoom = targetPosition.getZoom();
			
			mHandler.setDocument( m_LoadedDoc, initialZoom);
			
			// targetPage is checked before targetPosition. Each scroll is posted to the scroll
			// view so it runs in a later UI-thread pass, after setDocument has added the page
			// views.
			if (targetPage != -1) {
				mHandler.getScrollView( ).post(new Runnable() {
					@Override
					public void run() {
						mHandler.getPageLayout( ).scrollToPage( targetPage );
					}
				});
			} else if (targetPosition != null){
				mHandler.getScrollView( ).post(new Runnable() {
					@Override
					public void run() {
						// ScrollPosition holds a zero-based page index, while scrollToPageOffset
						// expects a [1-n] page number, so a stored index of 0 becomes page 1.
						mHandler.getPageLayout( ).scrollToPageOffset( 
								targetPosition.getPageIndex( ) + 1, 
								targetPosition.getX( ), 
								targetPosition.getY( ) );
					}
				});
			}
			
		} catch (Throwable e) {
			Log.e("", Log.getStackTraceString(e));
	    	if (e instanceof OutOfMemoryError){
	    		//MEMORY ERROR OCCURRED WHILE DISPLAYING THE DOCUMENT
	    		ViewerUtils.showError(mHandler.getContext(), Localization.getString("ranoutofmemory") + ".");
	    	}
	    	else{
	    		ViewerUtils.showError(mHandler.getContext(), e.getMessage());
	    	}

		}
	}
	
	@Override
	protected void onPreExecute(){
		if (mHandler.showLoadingDialog){
			m_Dialog = new ProgressDialog(mHandler.getContext());
			m_Dialog.setMessage(Localization.getString("loadingdocument"));
			m_Dialog.setCancelable(false);
			m_Dialog.show();
		}
		
		mHandler.prepareDocumentLoad();
	}
}
