/*
 * Robolectric tests of how PanoramaSettingsNew gates the picture grid behind the premium upgrade.
 * With no stored purchase, the grid is disabled and an UpgradeDialog shows. A true PURCHASE_STATUS
 * enables the grid, and a paid result arriving from another thread does too. The tests also cover
 * the buy button without a network, the dialog coming back after a resume, and the back key. The
 * helpers prefs, noNetwork and until are shared with PreviewDialogTest and
 * PanoramaWallpaperServiceTest.
 */
package com.norrerel.panorama.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PanoramaSettingsNewTest {

	/**
	 * Opens the preferences file whose PURCHASE_STATUS and currentWallpaper keys the tests write
	 * before the screen starts and read afterwards.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Panorama_shared_prefs", Activity.MODE_PRIVATE);
	}

	/**
	 * Takes the activity because it reaches the shadow through that activity's
	 * ConnectivityManager, so call it only once the activity exists.
	 */
	static void noNetwork(Activity activity) {
		shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until background work has made done true. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Gives up after 500 rounds of one looper idle plus a 20 ms sleep, so roughly ten seconds.
		// Each idle runs the callbacks that background threads have posted to the main looper,
		// which is what lets done become true.
		for(int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void unpaidScreenShowsEveryThumbnailBehindTheUpgradeDialog() throws Exception {
		PanoramaSettingsNew activity = Robolectric.setupActivity(PanoramaSettingsNew.class);
		final GridView grid = activity.findViewById(R.id.gridView1);

		// Even unpaid, the grid holds one cell for each entry of PanoramaThumbsUtil.fileIDs; only
		// input is blocked.
		assertEquals(PanoramaThumbsUtil.fileIDs.length, grid.getAdapter().getCount());
		assertFalse(grid.isEnabled());
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// thumbs/image_3.jpg is 64x32.
		until(() -> ((ImageView) grid.getChildAt(3)).getDrawable() != null);
		// A width of 64 shows that the bitmap keeps the file's own width, so the thumbnail is
		// decoded unscaled.
		assertEquals(64, ((BitmapDrawable) ((ImageView) grid.getChildAt(3)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void storedPurchaseOpensTheGrid() {
		prefs().edit().putBoolean(PanoramaSettingsNew.PURCHASE_STATUS, true).commit();
		PanoramaSettingsNew activity = Robolectric.setupActivity(PanoramaSettingsNew.class);

		assertTrue(activity.findViewById(R.id.gridView1).isEnabled());
		// Null rather than hidden: no dialog was ever created for a purchased screen.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void buyStaysUnpaidAndCanBeTappedAgain() throws Exception {
		PanoramaSettingsNew activity = Robolectric.setupActivity(PanoramaSettingsNew.class);
		// Play Services is not usable here; the analytics branch is taken as if it were.
		activity.isGooglePlayServicesAvailable = true;
		// Clears earlier logs so that entry 0 under the analytics tag can only come from this
		// click.
		ShadowLog.clear();
		UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
		// On the test classpath, IABUtil ends every purchase flow at once as cancelled, so the
		// result is unpaid.
		dialog.findViewById(R.id.buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(dialog.findViewById(R.id.buy).isEnabled());
		// The default of true makes this pass only if false was actually written, not merely left
		// absent.
		assertFalse(prefs().getBoolean(PanoramaSettingsNew.PURCHASE_STATUS, true));
		assertFalse(activity.findViewById(R.id.gridView1).isEnabled());
		// Tracker logs each dispatched hit under the GoogleAnalytics tag as its tracking id
		// followed by the hit's field map, so the event name shows up in the message.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains("Panorama_Upgrade_Clicked"));
	}

	@Test
	public void paidResultFromAStoreThreadOpensTheGrid() throws Exception {
		PanoramaSettingsNew activity = Robolectric.setupActivity(PanoramaSettingsNew.class);
		// The billing stand-in is always unpaid; here a paid result reaches the screen's listener away from the UI thread.
		Field helper = PanoramaSettingsNew.class.getDeclaredField("mHelper");
		Field listener = IabWrapper.class.getDeclaredField("listener");
		helper.setAccessible(true);
		listener.setAccessible(true);
		// mHelper holds the screen's IabWrapper, and that wrapper's listener field is the screen's
		// own PremiumUpgradeListener.
		PremiumUpgradeListener screen = (PremiumUpgradeListener) listener.get(helper.get(activity));
		Throwable[] failure = new Throwable[1];
		// Any throwable raised by the listener off the main thread is kept in failure so it can be
		// asserted after the join.
		Thread store = new Thread(() -> {
			try {
				screen.onUpgradeResult(true);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		store.start();
		store.join();
		// Runs whatever the listener posted to the main looper, which is where the grid and dialog
		// changes are expected to happen.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(failure[0]);
		assertTrue(activity.findViewById(R.id.gridView1).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void buyWithoutNetworkAsksForOne() {
		PanoramaSettingsNew activity = Robolectric.setupActivity(PanoramaSettingsNew.class);
		noNetwork(activity);
		ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();

		assertEquals("Enable Wi-Fi/3G", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void upgradeDialogReturnsOneSecondAfterResume() {
		ActivityController<PanoramaSettingsNew> controller = Robolectric.buildActivity(PanoramaSettingsNew.class).setup();
		UpgradeDialog dialog = (UpgradeDialog) ShadowDialog.getLatestDialog();
		controller.pause();
		assertFalse(dialog.isShowing());

		controller.resume();
		// A plain idle does not advance the clock, so the one-second delayed show has not fired
		// yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Leaving within the second keeps the dialog away until the next resume.
		controller.pause();
		// After the pause, one second passes with the dialog still hidden, so pausing must cancel
		// the pending show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());

		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void backClosesTheScreen() {
		PanoramaSettingsNew activity = Robolectric.setupActivity(PanoramaSettingsNew.class);
		// Back on the dialog finishes the whole screen instead of only closing the dialog.
		ShadowDialog.getLatestDialog().onBackPressed();

		assertTrue(activity.isFinishing());
	}
}
