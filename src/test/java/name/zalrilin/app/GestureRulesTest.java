/*
 * Checks the edges of the drag gestures and of both clamp helpers. It also checks that malformed
 * reader codes start nothing and send no backend request. A valid frame fed to the same reader
 * afterwards must still open the flyer viewer.
 */
package name.zalrilin.app;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the card and item gestures and the reader's code parsing. */
public class GestureRulesTest extends AppCase {

	@Test
	public void dragsCountFromAHundredPixels() {
		signIn("anna@example.com", "anna123");
		await(() -> TabHostManager.loadedFlyers);
		SinglePageViewer flyer = ItemsTest.open(SinglePageViewer.class, new Intent().putExtra("item_pos", 0).putExtra("item_type", 7));
		View image = flyer.findViewById(R.id.itemViewerImage), functions = flyer.findViewById(R.id.itemFunctions);
		// Pairs one pixel apart straddle a hundred-pixel move: 99 down leaves the bar hidden, 100
		// down shows it, 100 up keeps it shown and 99 up hides it.
		BCardTest.drag(image, 300, 399);
		assertEquals(View.INVISIBLE, functions.getVisibility());
		BCardTest.drag(image, 300, 400);
		assertEquals(View.VISIBLE, functions.getVisibility());
		BCardTest.drag(image, 300, 200);
		assertEquals(View.VISIBLE, functions.getVisibility());
		BCardTest.drag(image, 300, 201);
		assertEquals(View.INVISIBLE, functions.getVisibility());

		BCard card = org.robolectric.Robolectric.buildActivity(BCard.class).setup().get();
		// On the card, 99 pixels up from 500 to 401 hides the online buttons while 100 pixels up
		// to 400 shows them.
		BCardTest.drag(card.findViewById(R.id.bcardRelativeLayout), 500, 401);
		assertEquals(View.INVISIBLE, card.findViewById(R.id.bcardOnlineC).getVisibility());
		BCardTest.drag(card.findViewById(R.id.bcardRelativeLayout), 500, 400);
		assertEquals(View.VISIBLE, card.findViewById(R.id.bcardOnlineC).getVisibility());
	}

	@Test
	public void clampKeepsValuesInRangeAndMinWins() {
		// clamp takes value, min and max; when min exceeds max the result is min, so clamp(4, 5,
		// 3) gives 5 in both classes.
		assertEquals(3f, BCard.clamp(5, 0, 3), 0);
		assertEquals(0f, BCard.clamp(-1, 0, 3), 0);
		assertEquals(2f, BCard.clamp(2, 0, 3), 0);
		assertEquals(5f, BCard.clamp(4, 5, 3), 0);
		assertEquals(5f, SinglePageViewer.clamp(4, 5, 3), 0);
		assertEquals(3f, SinglePageViewer.clamp(9, 0, 3), 0);
	}

	@Test
	public void malformedAppCodesOpenNothing() throws Exception {
		// The scanning user is set directly, and the request count taken here must be unchanged
		// after the loop, so no rejected code reached the backend.
		TabHostManager.user_id = "3";
		int sent = backend.requests;
		for (String code : new String[] {"zalrilin?type=flyer", "zalrilin?kind=flyer;id=11", "zalrilin?type=flyer;key=11",
				"zalrilin?type=coupon;id=21", "zalrilin?type=coupon;id=21;owner=1", "zalrilin?type=poster;id=1"}) {
			QRCodeReader reader = ItemsTest.scanWith(app, ItemsTest.frame(code));
			assertFalse(code, reader.isFinishing());
			assertNull(code, shadowOf(app).getNextStartedActivity());
			// After each rejection the same reader's camera gets a valid flyer frame, which must
			// open the flyer viewer, so a bad code does not stop scanning.
			android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(reader, "camera");
			shadowOf(camera).invokePreviewCallback(ItemsTest.frame("zalrilin?type=flyer;id=11"));
			assertEquals(code, SinglePageViewer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(sent, backend.requests);
	}
}
