package com.norrerel.panorama.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norrerel.panorama.stubs.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric as the wallpaper picker's Settings button would, with the Drive
 * stand-in serving the folder named by -Ddrive.folder, and saves PNGs of the settings screen and
 * of the dialog on top under target/. Not a test: run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanoramaStart {

	@Test
	public void start() throws Exception {
		new DriveServer(new File(System.getProperty("drive.folder", ".")), 0).pointDriveClientHere();
		PanoramaSettingsNew activity = Robolectric.setupActivity(PanoramaSettingsNew.class);
		// Lets the thumbnails load.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		save(activity.getWindow().getDecorView(), "target/settings-screen.png");
		save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "target/settings-dialog.png");
	}

	private static void save(View view, String path) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
