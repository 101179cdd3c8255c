package com.norrerel.panorama;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * The wallpaper's renderer: draws the selected picture so that it fills the screen's height.
 */
public class Panorama implements ApplicationListener {

	/** Folder that downloaded pictures are read from. */
	public static String EXTERNAL_IMAGE_DIR;
	/** File name of the selected picture; "0.jpg" is the bundled default asset. */
	public static String currentWallpaper;

	private SpriteBatch batch;
	private Texture texture;
	private String loadedWallpaper;

	@Override
	public void create() {
		batch = new SpriteBatch();
		loadWallpaper();
	}

	private void loadWallpaper() {
		if(texture != null)
			texture.dispose();
		loadedWallpaper = currentWallpaper;
		FileHandle file = currentWallpaper.equals("0.jpg") ? Gdx.files.internal(currentWallpaper)
				: Gdx.files.absolute(EXTERNAL_IMAGE_DIR + "/" + currentWallpaper);
		texture = new Texture(file);
	}

	@Override
	public void resize(int width, int height) {
		batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
	}

	@Override
	public void render() {
		// Scaled to the screen's height and centred; the picture keeps its aspect ratio.
		float height = Gdx.graphics.getHeight();
		float width = texture.getWidth() * height / texture.getHeight();
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		batch.draw(texture, (Gdx.graphics.getWidth() - width) / 2, 0, width, height);
		batch.end();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
		// A picture selected in settings meanwhile is loaded when the wallpaper comes back.
		if(!currentWallpaper.equals(loadedWallpaper))
			loadWallpaper();
	}

	@Override
	public void dispose() {
		texture.dispose();
		batch.dispose();
	}
}
