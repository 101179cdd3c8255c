/*
 * Tests the preview dialog of a purchased screen against a DriveServer on loopback that serves a
 * temporary folder. That folder holds only the file named by fileIDs[3]. The tests cover a
 * download followed by Select, a picture that Drive answers with 404, a click without a network,
 * and the already-selected picture. tapCell opens a cell's dialog and waits for its button, and
 * until from PanoramaSettingsNewTest pumps the main looper while background threads work.
 */
package com.norrerel.panorama.android;

import static com.norrerel.panorama.android.PanoramaSettingsNewTest.prefs;
import static com.norrerel.panorama.android.PanoramaSettingsNewTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;

import com.norrerel.panorama.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PreviewDialogTest {

	@Rule
	public TemporaryFolder driveFolder = new TemporaryFolder();
	private DriveServer drive;
	private PanoramaSettingsNew activity;
	// A thousand read buffers, so that the download outpaces its progress reader.
	private final byte[] picture = new byte[1 << 20];

	@Before
	public void purchasedScreenWithCell3OnDrive() throws Exception {
		// A fixed seed gives the same random bytes on each run, so the byte comparison after the
		// download is repeatable.
		new Random(3).nextBytes(picture);
		// DriveServer maps a Drive id to the file of that name, so only cell 3 exists and cell 4
		// gets 404.
		Files.write(driveFolder.newFile(PanoramaThumbsUtil.fileIDs[3]).toPath(), picture);
		// Port 0 lets the system pick a free port, and stop in the After method frees it again.
		drive = new DriveServer(driveFolder.getRoot(), 0);
		drive.pointDriveClientHere();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Purchased, so the grid accepts taps and no upgrade dialog covers it.
		prefs().edit().putBoolean(PanoramaSettingsNew.PURCHASE_STATUS, true).commit();
		activity = Robolectric.setupActivity(PanoramaSettingsNew.class);
	}

	@After
	public void stopDrive() {
		drive.stop();
	}

	private Button tapCell(int position) throws Exception {
		GridView grid = activity.findViewById(R.id.gridView1);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		final Button button = ShadowDialog.getLatestDialog().findViewById(R.id.downloadAndSet);
		// Waits until the button is enabled, or until it reads Selected for the current wallpaper,
		// which also counts as ready.
		until(() -> button.isEnabled() || button.getText().equals("Selected"));
		return button;
	}

	private static File downloaded(String fileName) {
		return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Panorama"), fileName);
	}

	private static String alertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown yet.
		return alert == null ? null : shadowOf(alert).getTitle().toString();
	}

	@Test
	public void downloadFetchesThePictureThenSelectMakesItTheWallpaper() throws Exception {
		final Button button = tapCell(3);
		assertEquals("Download", button.getText());
		button.performClick();
		assertEquals("Downloading...", button.getText());
		until(() -> button.getText().equals("Select"));

		assertArrayEquals(picture, Files.readAllBytes(downloaded("3.jpg").toPath()));
		// A reader that attaches after the download gets its final progress at once.
		assertFalse(Downloader.isRunning("3.jpg-download-task"));
		// The task name is the file name followed by -download-task. peek reads without removing,
		// so the 100 stays in the queue.
		until(() -> Integer.valueOf(100).equals(Downloader.getProgressQueueForDownloadTask("3.jpg-download-task").peek()));

		// A second click, now on Select, stores the choice in preferences and the static field,
		// and closes the screen.
		button.performClick();
		assertEquals("3.jpg", prefs().getString("currentWallpaper", null));
		assertEquals("3.jpg", PanoramaSettingsNew.currentWallpaper);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pictureMissingOnDriveEndsInAnAlertAndDownloadAgain() throws Exception {
		final Button button = tapCell(4);
		button.performClick();
		until(() -> "Download error".equals(alertTitle()));

		assertEquals("Download", button.getText());
		assertTrue(button.isEnabled());
		assertFalse(downloaded("4.jpg").exists());
		// The progress reader of the failed download ends too.
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("4.jpg-download-task-progress")));
	}

	@Test
	public void downloadWithoutNetworkAsksForOne() throws Exception {
		Button button = tapCell(3);
		// The network is cut only after the dialog is ready, so only the Download click meets it.
		PanoramaSettingsNewTest.noNetwork(activity);
		button.performClick();

		assertEquals("Enable Wi-Fi/3G", alertTitle());
		assertEquals("Download", button.getText());
	}

	@Test
	public void currentWallpaperReadsSelected() throws Exception {
		// With nothing stored, cell 0 is expected to be the current wallpaper, so its button reads
		// Selected with no download.
		assertEquals("Selected", tapCell(0).getText());
	}
}
