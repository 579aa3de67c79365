/*
 * Robolectric tests that drive PdfViewer with a generated PDF of three 400 by 600 point pages,
 * each showing "Page n" as text. makeViewer builds a fresh file, activity, viewer and continuous
 * layout before every test. load runs a PageLoadTask and idles the main looper until the task
 * finishes, then layOut fixes the viewer at 480 by 800 pixels so sizes and scroll offsets are
 * exact numbers. drag sends a down, a move and an up to test touch scrolling, and Recorder is a
 * minimal ViewerHandler that records what the scroll view reports.
 */
package com.solvalio.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solvalio.android.common.ScrollPosition;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.dialogs.SaveFileDialog;
import com.solvalio.viewer.layout.ContinuousPageLayout;
import com.solvalio.viewer.layout.PageLoadTask;
import com.solvalio.viewer.layout.PdfViewer;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.widgets.PageDivider;
import com.solvalio.viewer.views.widgets.PageScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PDF viewer library through its own files: loading, the page layout, saving, scrolling. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {

	File folder, pdf;
	Activity activity;
	PdfViewer viewer;
	ContinuousPageLayout layout;

	@Before
	public void makeViewer() throws Exception {
		folder = Files.createTempDirectory("pdf").toFile();
		pdf = new File(folder, "three.pdf");
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 3; i++) {
				PDPage page = new PDPage(new PDRectangle(400, 600));
				document.addPage(page);
				// OVERWRITE with compression off writes a fresh, uncompressed content stream for
				// each page.
				try (PDPageContentStream text = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
					for (int r = 0; r < 400; r++) text.addRect(r, r, 1, 1); // bulk: the file outgrows a read buffer
					text.fill();
					text.beginText();
					text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					text.newLineAtOffset(50, 500);
					text.showText("Page " + (i + 1));
					text.endText();
				}
			}
			document.save(pdf);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new PdfViewer(activity);
		activity.setContentView(viewer);
		layout = new ContinuousPageLayout(viewer);
		viewer.setPageLayout(layout);
	}

	void load(PageLoadTask task, Object source) throws Exception {
		task.execute(source);
		// Waits at most 200 rounds of 10 ms, about two seconds, idling the main looper each round
		// so the task's main-thread steps can run.
		for (int i = 0; i < 200 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A final idle runs whatever the task posted as it finished.
		shadowOf(Looper.getMainLooper()).idle();
		layOut();
	}

	void layOut() {
		// Exact specs force the viewer to exactly 480 by 800, whatever size it would otherwise ask
		// for.
		viewer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		viewer.layout(0, 0, 480, 800);
	}

	String label() {
		return viewer.getToolbar().getTvPages().getText().toString();
	}

	@Test
	public void loadTaskOpensAPathOrAStreamAndReportsANonPdf() throws Exception {
		// The int is a 1-based page number: 2 shows "2 of 3".
		load(new PageLoadTask(2, viewer), pdf.getPath());
		assertEquals(3, viewer.getDocument().getPageCount());
		assertEquals("2 of 3", label());

		// A ScrollPosition's page index is 0-based, so 2 opens the third page, here at zoom 2. An
		// InputStream loads just as a path does.
		load(new PageLoadTask(new ScrollPosition(2, 0, 0, 2f), viewer), new FileInputStream(pdf));
		assertEquals(2f, viewer.getZoom(), 0);
		assertEquals("3 of 3", label());

		File text = new File(folder, "notes.pdf");
		Files.writeString(text.toPath(), "just text");
		// A text file with a .pdf name fails to load, leaving no document and showing a toast
		// instead.
		load(new PageLoadTask(viewer), text.getPath());
		assertNull(viewer.getDocument());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a PDF document"));
	}

	@Test
	public void continuousLayoutPlacesScrollsAndTracksPages() throws Exception {
		load(new PageLoadTask(viewer), pdf.getPath());
		LinearLayout pages = viewer.getPagesLayout();
		// Three pages, each followed by a divider as wide as the page. A 600-point page is 600 px
		// tall at zoom 1.
		assertEquals(6, pages.getChildCount());
		assertTrue(pages.getChildAt(0) instanceof PDFPageView && pages.getChildAt(1) instanceof PageDivider);
		assertEquals(600, pages.getChildAt(0).getHeight());
		assertEquals(400, pages.getChildAt(1).getWidth());
		PageScrollView scroll = viewer.getScrollView();

		layout.scrollToPage(2);
		// Page 2 starts at 608: page 1's 600 plus 8 px before page 2.
		assertEquals(608, scroll.getScrollY());
		assertEquals("2 of 3", label());
		layout.scrollToPageOffset(2, 0, 300);
		assertEquals(608 + 300, scroll.getScrollY());
		// The 300 px offset into page 2 comes back as page index 1 and y 150 when asked for at
		// zoom 2.
		ScrollPosition position = layout.getScrollPosition(2f);
		assertEquals(1, position.getPageIndex());
		assertEquals(150, position.getY());
		layout.updateCurrentPage(false);
		assertEquals(3, layout.getCurrentPage());

		viewer.setPageLabelFormat("Page %d/%d");
		// A region 100 to 150 down page index 0 lies within the first screen, so the scroll ends
		// at 0.
		layout.scrollToRegion(0, new RectF(0, 100, 50, 150), new Rect(0, 0, 10, 10));
		assertEquals(0, scroll.getScrollY());
		layout.setCurrentPage(1);
		assertEquals("Page 1/3", label());

		// Zoom 2 doubles page height and divider width once laid out again.
		viewer.setZoom(2f);
		layOut();
		assertEquals(1200, pages.getChildAt(0).getHeight());
		assertEquals(800, pages.getChildAt(1).getWidth());

		// The document page is removed before the layout's view of it. The last page view then
		// sits at child 2, after one page and one divider.
		PDFPage third = viewer.getDocument().getPage(2);
		viewer.getDocument().removePage(1);
		layout.removePage(1);
		assertEquals(2, layout.getPageCount());
		assertEquals(4, pages.getChildCount());
		assertEquals(third, ((PDFPageView) pages.getChildAt(2)).getPage());
		layout.scrollToPage(2);
		assertEquals(pages.getChildAt(2).getTop(), scroll.getScrollY());
		layout.clearPages();
		assertEquals(0, pages.getChildCount());
		assertEquals(0, scroll.getScrollY());
	}

	@Test
	public void savingOverTheOpenFileKeepsEveryPage() throws Exception {
		load(new PageLoadTask(viewer), pdf.getPath());
		// The dialog starts in the open file's folder with the file's own name, so saving writes
		// over the file being read; all three pages must survive.
		SaveFileDialog dialog = new SaveFileDialog(viewer, folder, "three");
		dialog.show();
		find(dialog.getWindow().getDecorView(), ImageButton.class).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		try (PDDocument overwritten = Loader.loadPDF(pdf)) {
			// Whitespace is collapsed so that only the page texts and their order are compared.
			assertEquals("Page 1 Page 2 Page 3", new PDFTextStripper().getText(overwritten).replaceAll("\\s+", " ").trim());
		}
	}

	@Test
	public void zoomingOutBringsTheScrollBackWithinThePages() throws Exception {
		load(new PageLoadTask(viewer), pdf.getPath());
		PageScrollView scroll = viewer.getScrollView();
		viewer.setZoom(2f);
		layOut();
		// This scrolls far past the end at zoom 2. After zooming back to 1, the scroll must be
		// pulled back to the last full screen: child height minus view height.
		scroll.scrollTo(0, 100000);
		viewer.setZoom(1f);
		layOut();
		assertEquals(scroll.getChildAt(0).getHeight() - scroll.getHeight(), scroll.getScrollY());
	}

	@Test
	public void anAnnotationIsLaidOutAgainAfterDragsAndNotOnIdleFrames() throws Exception {
		load(new PageLoadTask(viewer), pdf.getPath());
		int[] asked = {0};
		AnnotComponent note = new AnnotComponent(activity) {
			@Override
			public void requestLayout() {
				// Past 100 calls the base requestLayout is skipped, which caps any relayout loop
				// so the count stays finite.
				if (++asked[0] < 100) super.requestLayout();
			}
		};
		// The note is added both as a view and to the components that scrollTo lays out again.
		viewer.getPageContainer().addView(note, new FrameLayout.LayoutParams(10, 10));
		viewer.getAnnotations().getComponents().add(note);
		// Counting starts here, ignoring the calls made while adding the note.
		asked[0] = 0;
		for (int y : new int[] {100, 250}) {
			// Both drags start at y 300: moving to 100 scrolls 200, and moving to 250 scrolls 50
			// more, 250 in all.
			drag(viewer.getScrollView(), 300, y);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(250, viewer.getScrollView().getScrollY());
		int afterDrags = asked[0];
		// A few relayouts per drag are expected, then none during a second of idle frames.
		assertTrue(afterDrags > 0 && afterDrags < 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(afterDrags, asked[0]);
	}

	static <T extends View> T find(View view, Class<T> kind) {
		return Example.find(view, kind);
	}

	@Test
	public void saveDialogSavesAsksAndBrowses() throws Exception {
		load(new PageLoadTask(viewer), pdf.getPath());
		// sub gives the folder a second entry, so a blank name must leave exactly two files.
		File sub = new File(folder, "sub");
		sub.mkdir();
		SaveFileDialog dialog = new SaveFileDialog(viewer, folder, null);
		dialog.show();
		View content = dialog.getWindow().getDecorView();
		EditText name = find(content, EditText.class);
		ImageButton save = find(content, ImageButton.class);

		// Spaces only count as blank: a toast appears and nothing is written.
		name.setText("   ");
		save.performClick();
		assertEquals("The file name may not be blank.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, folder.listFiles().length);

		// A name without .pdf gets it appended; no such file exists, so it saves at once.
		name.setText("report");
		save.performClick();
		try (PDDocument saved = Loader.loadPDF(new File(folder, "report.pdf"))) {
			assertEquals(3, saved.getNumberOfPages());
		}

		SaveFileDialog again = new SaveFileDialog(viewer, folder, "three");
		again.show();
		find(again.getWindow().getDecorView(), ImageButton.class).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to overwrite three.pdf?", shadowOf(ask).getMessage().toString());
		long before = pdf.lastModified();
		// Clearing the date lets the overwrite show up as a later modification time.
		pdf.setLastModified(0);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pdf.lastModified() > 0 || before < 0);

		List<File> rows = again.getAdapter().getListItems();
		// The rows hold the folder's entries: the sub folder and both PDFs.
		assertEquals(List.of("sub", "report.pdf", "three.pdf"), names(rows));
		// Row 2 is item 1, report.pdf, an existing file, so the dialog asks whether to overwrite
		// it.
		again.onItemClick(null, null, 2, 2);
		assertEquals("Are you sure you want to overwrite report.pdf?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Row 1 is item 0, the sub folder, so the list then shows its empty contents. Row 0 is not
		// an item and goes back up to the parent.
		again.onItemClick(null, null, 1, 1);
		assertEquals(List.of(), names(again.getAdapter().getListItems()));
		again.onItemClick(null, null, 0, 0);
		assertEquals(List.of("sub", "report.pdf", "three.pdf"), names(again.getAdapter().getListItems()));
	}

	static List<String> names(List<File> files) {
		List<String> names = new ArrayList<String>();
		for (File f : files) names.add(f.getName());
		return names;
	}

	/** A viewer that records what the scroll view tells it. */
	static class Recorder implements ViewerHandler {
		final List<Boolean> moves = new ArrayList<Boolean>();
		boolean keepTouches;
		View view;

		public android.content.Context getContext() { return view.getContext(); }
		public void saveDocument(String path) { }
		/**
		 * The filter returns keepTouches for every event, so setting it to true keeps every touch
		 * from the scroll view.
		 */
		public TouchFilter getTouchFilter() { return (event, target) -> keepTouches; }
		/**
		 * Each notification adds its zoom flag to moves; getAnnotations returns a new empty list
		 * each time.
		 */
		public ScrollListener getScrollListener() { return moves::add; }
		public Annotations getAnnotations() { return ArrayList::new; }
		public View getViewerView() { return view; }
	}

	/**
	 * One gesture at x 50: a down at fromY, a move to toY 20 ms later and an up at toY, all with
	 * the same down time.
	 */
	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void scrollViewClampsReportsRealMovesAndObeysItsLocks() {
		PageScrollView scroll = new PageScrollView(activity);
		Recorder recorder = new Recorder();
		recorder.view = new FrameLayout(activity);
		scroll.setViewer(recorder);
		View content = new View(activity);
		scroll.addView(content, new FrameLayout.LayoutParams(1000, 1000));
		scroll.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 200, 200);

		// A 200 by 200 view over 1000 by 1000 content: x clamps to 1000 - 200 = 800, and y to 0.
		scroll.scrollTo(900, -50);
		assertEquals(800, scroll.getScrollX());
		assertEquals(0, scroll.getScrollY());
		// The position is unchanged, so there is no second notification; only real moves are
		// reported.
		scroll.scrollTo(800, 0);
		assertEquals(List.of(false), recorder.moves);
		scroll.scrollToOnZoom(100, 100);
		assertEquals(List.of(false, true), recorder.moves);

		// Dragging up by 100 scrolls from 100 to 200. The next two drags are refused, first by the
		// touch filter and then by setCanScroll(false).
		drag(scroll, 150, 50);
		assertEquals(200, scroll.getScrollY());
		recorder.keepTouches = true;
		drag(scroll, 150, 50);
		assertEquals(200, scroll.getScrollY());
		recorder.keepTouches = false;
		scroll.setCanScroll(false);
		drag(scroll, 150, 50);
		assertEquals(200, scroll.getScrollY());
		scroll.setCanScroll(true);
		scroll.setShouldClamp(false);
		scroll.scrollTo(5000, 0);
		assertEquals(5000, scroll.getScrollX());

		scroll.startZooming(10, 20);
		assertTrue(scroll.isZooming());
		assertEquals(1f, scroll.getZoomingScale(), 0);
		scroll.setZoomingScale(1.5f);
		assertEquals(1.5f, scroll.getZoomingScale(), 0);
		scroll.stopZooming();
		assertFalse(scroll.isZooming());
	}

	@Test
	public void annotationsUnderATouchKeepItFromTheScrollView() throws Exception {
		load(new PageLoadTask(viewer), pdf.getPath());
		FrameLayout container = viewer.getPageContainer();
		AnnotComponent note = new AnnotComponent(activity);
		container.addView(note, new FrameLayout.LayoutParams(400, 400));
		layOut();
		PageScrollView scroll = viewer.getScrollView();
		// The 400 by 400 annotation covers where the drag starts, so the touch is kept from the
		// scroll view. Once the annotation is removed, the same drag scrolls 200.
		drag(scroll, 300, 100);
		assertEquals(0, scroll.getScrollY());
		container.removeView(note);
		layOut();
		drag(scroll, 300, 100);
		assertEquals(200, scroll.getScrollY());
		assertTrue(((ViewGroup) container).getChildCount() == 1);
	}
}
