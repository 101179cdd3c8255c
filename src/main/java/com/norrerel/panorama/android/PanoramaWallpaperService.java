/*
 * Runs the Panorama renderer as a live wallpaper. On creation it copies the selected wallpaper
 * name from the shared preferences, with "0.jpg" as the default, into Panorama's static field and
 * points Panorama at Pictures/Panorama on external storage. It then starts a subclass whose resume
 * re-reads that name first, so a choice saved by the settings screen takes effect when the
 * wallpaper resumes.
 */
package com.norrerel.panorama.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.norrerel.panorama.Panorama;

import java.io.File;

public class PanoramaWallpaperService extends AndroidLiveWallpaperService {
	
	@Override
	public void onCreateApplication() {
		super.onCreateApplication();
        final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        
        loadPrefs();
        //setup external image directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(
		        Environment.DIRECTORY_PICTURES), "Panorama");
        Panorama.EXTERNAL_IMAGE_DIR = folder.getAbsolutePath();
        
        initialize(new PanoramaWallpaper(), config);
    }
	
	private void loadPrefs(){
		SharedPreferences prefs=getSharedPreferences("Panorama_shared_prefs",Activity.MODE_PRIVATE|Activity.MODE_MULTI_PROCESS);
		Panorama.currentWallpaper = prefs.getString("currentWallpaper", "0.jpg");
	}
	
	private class PanoramaWallpaper extends Panorama{
		
		public void resume(){
			// The name is reloaded before super.resume, so the renderer resumes with the latest
			// choice.
			loadPrefs();
			super.resume();
		}
		
	}
}
