// The PDF viewer library as a caller uses it: a viewer with a continuous page layout loads a
// small PDF, goes to page 2, then saves the document under a new name through the save dialog.
// Runs on Robolectric (the host here): mvn -B test-compile exec:exec@pdf-example
package com.solvalio.viewer;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solvalio.viewer.dialogs.SaveFileDialog;
import com.solvalio.viewer.layout.ContinuousPageLayout;
import com.solvalio.viewer.layout.PageLoadTask;
import com.solvalio.viewer.layout.PdfViewer;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// Builds a three-page A4 PDF in a fresh temporary folder for the viewer to open.
		File folder = Files.createTempDirectory("pdf-example").toFile();
		File pdf = new File(folder, "three-pages.pdf");
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 3; i++) document.addPage(new PDPage(PDRectangle.A4));
			document.save(pdf);
		}

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PdfViewer viewer = new PdfViewer(activity);
		activity.setContentView(viewer);
		viewer.setPageLayout(new ContinuousPageLayout(viewer));
		// The 2 opens the document at page 2, which the toolbar label then shows.
		new PageLoadTask(2, viewer).execute(pdf.getPath());
		// Idling the main looper lets the task's main-thread steps run, and the loop repeats until
		// the viewer has a document. It has no limit, so it relies on the load succeeding; a file
		// that is not a PDF leaves getDocument null.
		while (viewer.getDocument() == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle runs whatever the load still has queued before the page label is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Loaded " + pdf + ", " + viewer.getDocument().getPageCount() + " pages, showing page "
				+ viewer.getToolbar().getTvPages().getText());

		// The dialog starts by browsing the temporary folder, with "copy" as the suggested name.
		SaveFileDialog dialog = new SaveFileDialog(viewer, folder, "copy");
		dialog.show();
		View content = dialog.getWindow().getDecorView();
		find(content, EditText.class).setText("three-pages-copy");
		// No file of the typed name exists in the folder, so the click saves at once as
		// three-pages-copy.pdf, with no overwrite prompt.
		find(content, ImageButton.class).performClick();
		File saved = new File(folder, "three-pages-copy.pdf");
		// Reopening the written file shows that a complete PDF came out.
		try (PDDocument copy = Loader.loadPDF(saved)) {
			System.out.println("Saved " + saved + " (" + saved.length() + " bytes, " + copy.getNumberOfPages() + " pages)");
		}
	}

	/**
	 * Searches depth-first from view itself and returns the first view of the given kind in
	 * pre-order, or null when none matches. Views that are not groups skip the loop because of its
	 * condition.
	 */
	static <T extends View> T find(View view, Class<T> kind) {
		if (kind.isInstance(view)) return kind.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), kind);
			if (found != null) return found;
		}
		return null;
	}
}
