/*
 * Checks that creating the wallpaper engine's surface copies the stored currentWallpaper
 * preference and the downloads folder into Panorama's static fields. libGDX then fails to start
 * under Robolectric.
 */
package com.norrerel.panorama.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.utils.SharedLibraryLoadRuntimeException;
import com.norrerel.panorama.Panorama;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PanoramaWallpaperServiceTest {

	@Test
	public void surfaceHandsTheStoredSelectionToPanorama() {
		PanoramaSettingsNewTest.prefs().edit().putString("currentWallpaper", "7.jpg").commit();
		WallpaperService.Engine engine = Robolectric.setupService(PanoramaWallpaperService.class).onCreateEngine();
		try {
			// The fields are asserted after the expected native-library failure, which proves they
			// are set before libGDX is loaded.
			engine.onSurfaceCreated(engine.getSurfaceHolder());
			fail("libGDX started without its natives");
		} catch (SharedLibraryLoadRuntimeException expected) {
			// libGDX's renderer needs its natives and GL, which Robolectric lacks.
		}

		assertEquals("7.jpg", Panorama.currentWallpaper);
		// The folder is Panorama under the public Pictures directory, the same place
		// PreviewDialogTest looks for downloads.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Panorama").getAbsolutePath(),
				Panorama.EXTERNAL_IMAGE_DIR);
	}
}
