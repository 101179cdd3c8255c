/*
 * Shows a low-resolution preview of a remote image with one button whose state depends on two
 * checks: whether the image file already exists under the public Pictures/Panorama folder, and
 * whether Downloader is running a task named after the file. A Download click submits a task built
 * by loadInBackground. That task streams the file from the drive wrapper to disk and pushes
 * percent values into a small queue. setUpProgressForDownloadTask starts a thread that takes those
 * values and posts them to the progress bar, switching the button to Select at 100. Select stores
 * the file name as the current wallpaper and finishes the host activity, while dismiss stops the
 * reader thread and closes any open alert.
 */
package com.norrerel.panorama.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;

import com.norrerel.panorama.android.gdrive.GdriveAPIWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

public class PreviewDialog extends Dialog {
	
	private static final String TAG = "NORREREL-PANORAMA-PREVIEW";
	
	private int width;
	private int height;
	private Drawable img;
	private GdriveAPIWrapper drive;
	private String fileName;
	private String fileId;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Loop condition of the progress reader thread; it is cleared both by dismiss and by the
	 * reader itself once it sees a value of 100 or more.
	 */
	private boolean checkDownloadProgress = true;
	private Button downloadAndSet;
	private ProgressBar progressBar;
	private TableRow previewRow;
	private Animation anim;
	private AlertDialog alertDialog;
	/**
	 * The most recently started reader thread; dismiss and postError interrupt it so its blocking
	 * take() returns.
	 */
	private Thread progressReader;
	
	public PreviewDialog(Context context, int width, int height, Drawable img, String fileId, String fileName, GdriveAPIWrapper drive) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		this.img = img;
		this.fileId = fileId;
		this.fileName = fileName;
		this.drive = drive;
		// The "currentWallpaper" key that setPickButton writes is stored in these preferences.
		prefs = context.getSharedPreferences("Panorama_shared_prefs", Context.MODE_MULTI_PROCESS);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_dialog);
		setTitle("\tLow Resolution Preview");
		
		LinearLayout parent = findViewById(R.id.parentLayout);
		int parentW, parentH, previewW, previewH, buttonW, buttonH; 
		// Example: landscape 1200x800 gives parent 800x800, preview 800x400 and button 400x100;
		// portrait 720x1280 gives parent 720x640, preview 720x360 and button 360x90.
		boolean isLandscape = width > height;
		if(isLandscape) {
			parentW = (2 * width) / 3;
			parentH = height;
			previewW = parentW;
			previewH = previewW / 2 ;
			buttonW = (width / 3);
			buttonH = buttonW / 4;
		} else {
			parentW = width;
			parentH = height / 2;
			previewW = width;
			previewH = previewW / 2 ;
			buttonW = (width / 2);
			buttonH = buttonW / 4;
		}
		
		anim = AnimationUtils.loadAnimation(context, R.anim.animation);
		
		progressBar = findViewById(R.id.progressBar1);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.INVISIBLE);
		
		parent.setLayoutParams(new FrameLayout.LayoutParams(parentW, parentH));
		
		previewRow = findViewById(R.id.previewRow);
		previewRow.setLayoutParams(new TableRow.LayoutParams(previewW, previewH));
		
		ImageView image = findViewById(R.id.preview_img);
		image.setLayoutParams(new TableRow.LayoutParams(previewW, previewH));
		image.setImageDrawable(img);
		
		downloadAndSet = findViewById(R.id.downloadAndSet);
		downloadAndSet.setLayoutParams(new TableRow.LayoutParams(buttonW, buttonH));
		downloadAndSet.setTextColor(Color.WHITE);
		// The button stays disabled until the background check below decides which action it
		// offers.
		downloadAndSet.setEnabled(false);
		
		//Check whether the selected image is already available locally
		AsyncTask<Void, Void, Boolean> buttonStatus = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean ret = false;
				// A file named "0.jpg" is treated as locally available without looking at the
				// disk.
				if(fileName.equals("0.jpg")) {
					ret = true;
				} else {
					File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Panorama");
					File file = new File(root.getAbsolutePath(), fileName);
					if(file.exists()) {
						ret = true;
					}
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// This must match the name loadInBackground submits under, so a dialog reopened
				// during a download finds the running task.
				final String downloadTaskName = fileName + "-download-task";
				if(result) {
					// The file can exist while its task still runs, because the task creates the
					// file before writing to it, so progress is shown rather than a Select button.
					if(Downloader.isRunning(downloadTaskName)) {
						downloadAndSet.setEnabled(false);
						downloadAndSet.setText("Downloading...");
						setUpProgressForDownloadTask(downloadTaskName);
					} else {
						// The current wallpaper gets no click listener, so its button stays
						// disabled.
						if(PanoramaSettingsNew.currentWallpaper.equals(fileName)) {
							downloadAndSet.setBackgroundColor(Color.TRANSPARENT);
							downloadAndSet.setText("Selected");
						} else {
							setPickButton();
						}
					}
				} else {
					if(!Downloader.isRunning(downloadTaskName)) {
						downloadAndSet.setBackgroundResource(R.drawable.download);
						downloadAndSet.setEnabled(true);
						downloadAndSet.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dialog must be created with a PanoramaSettingsNew activity
								// as its context, or this cast fails.
								if(!((PanoramaSettingsNew)context).isNetworkConnected()) {
									showAlert("Enable Wi-Fi/3G", "Internet access is required to download images. Please enable your Wi-Fi/3G network connection from settings and continue.");
								} else {
									downloadAndSet.setEnabled(false);
									downloadAndSet.setText("Downloading...");
									// The task is submitted first so that Downloader has a task
									// under this name when the reader asks it for the progress
									// queue.
									loadInBackground();
									setUpProgressForDownloadTask(downloadTaskName);
								}
							}
						});
					} else {
						// The task is running but has not created the file yet, so only progress
						// tracking is set up and the button stays disabled.
						setUpProgressForDownloadTask(downloadTaskName);
					}
				}
			}
		};
		
		buttonStatus.execute();
		
		
	}
	
	/**
	 * This method sets up the scanner and the scanner thread.
	 * Whenever progress is made in download, the progress queue submits the progress value.
	 * The scanner grabs this value and updates the progress in the progress bar.
	 */
	private void setUpProgressForDownloadTask(final String downloadTaskName) {
		progressBar.setVisibility(View.VISIBLE);
		// The worker blocks on take() and stops once it sees 100 or is interrupted, which dismiss
		// and a failed download do.
		final ArrayBlockingQueue<Integer> progressQ = Downloader.getProgressQueueForDownloadTask(downloadTaskName);
		progressReader = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(checkDownloadProgress) {
					try {
						// take() waits for the next value; for example, 37 moves the bar to 37,
						// and a later 100 ends the loop after its UI update is posted.
						final int progress = progressQ.take();
						if(progress >= 100) {
							checkDownloadProgress = false;
						}
						// Views may only be touched on the UI thread, so each update is posted
						// there.
						progressBar.post(new Runnable() {
							
							@Override
							public void run() {
								if(progress >= 100) {
									progressBar.setVisibility(View.INVISIBLE);
									setPickButton();
								} else {
									progressBar.setProgress(progress);
								}
							}
						});
					} catch (InterruptedException e) {
						break;
					}
				}
				// The queue is shut down however the loop ends: on 100, on interrupt, or when
				// dismiss clears the flag.
				Downloader.shutDownProgressQueueForTask(downloadTaskName);
			}
		}, downloadTaskName + "-progress");
		progressReader.start();
		
	}



	/**
	 * Runs only on the UI thread, from onPostExecute or from a posted runnable.
	 */
	private final void setPickButton() {
		downloadAndSet.setBackgroundResource(R.drawable.pick);
		downloadAndSet.setText("Select");
		downloadAndSet.setEnabled(true);
		downloadAndSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadAndSet.startAnimation(anim);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("currentWallpaper", fileName);
				// commit() writes synchronously, and the static field lets the next dialog's check
				// mark this file as Selected.
				edit.commit();
				PanoramaSettingsNew.currentWallpaper = fileName;
				((Activity)context).finish();
			}
		});
	}
	
	private void loadInBackground() {
		RunnableTask task = new RunnableTask() {
			
			private ArrayBlockingQueue<Integer> q;
			// The last computed percent, which getProgressQueue offers first to a reader that
			// attaches mid-download.
			int progress = 0;
			
			@Override
			public ArrayBlockingQueue<Integer> getProgressQueue() {
				if(q == null) {
					// The queue is created only when a reader asks for it. With capacity 2, a full
					// queue drops its oldest value instead of stalling the download, so the last
					// value, 100, always gets in. The initial offer gives a late reader the current
					// value at once.
					q = new ArrayBlockingQueue<Integer>(2);
					q.offer(progress);
				}
				return q;
			}

			@Override
			public void dismissProgressQueue() {
				// With q set to null, the copy loop below stops offering values.
				if(q != null) {
					q.clear();
					q = null;
				}
				
			}
			
			@Override
			public void run() {
				if(isExternalStorageAvailable()) {
					File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Panorama");
					File file = new File(root.getAbsolutePath(), fileName);
					if(!file.exists()) {
						// The wrapper returns the size as a Double at index 0 and the stream at
						// index 1.
						Object [] values = drive.getFileByID(fileId);
						InputStream in = (InputStream)values[1];
						double size  = (Double)values[0];
						// The folder must exist before createNewFile can succeed.
						if(!root.exists()) {
							root.mkdirs();
						}
						if(in != null) {
							boolean ret = true;
							try {
								file.createNewFile();
							} catch (IOException e) {
								Log.e(TAG, e.getMessage());
								ret = false;
								file.delete();
								try {
									in.close();
								} catch (IOException closeError) {
									closeError.printStackTrace();
								}
								postError("Download error", "Error occured trying to download image. Please check you network connection and try again.");
							}
							if(ret) {
								byte [] buff = new byte[1024];
								int length;
								BufferedOutputStream out = null;
								double total = 0;
								try {
									out = new BufferedOutputStream(new FileOutputStream(file));
									while((length = in.read(buff)) != -1) {
										total += length;
										// Example: with size 2048, the first 1024-byte read gives
										// 50 and the second gives 100. If size is 0, the division
										// yields Infinity, which casts to Integer.MAX_VALUE, so
										// the reader stops after the first chunk.
										progress = (int)((total / size) * 100);
										out.write(buff, 0, length);
										// A local copy is used so that dismissProgressQueue
										// setting q to null between the check and the offer cannot
										// affect this iteration.
										ArrayBlockingQueue<Integer> queue = q;
										if(queue != null) {
											while(!queue.offer(progress)) queue.poll();
										}
									}
									// The input stream is closed in the finally block on both the
									// success and the failure paths.
									out.flush();
									out.close();
								} catch (IOException e) {
									// The partial file is closed and deleted so the exists() checks
									// do not later treat it as downloaded.
									try {
										if(out != null) out.close();
									} catch (IOException closeError) {
										closeError.printStackTrace();
									}
									file.delete();
									Log.e(TAG, e.getMessage());
									postError("Download error", "Error occured trying to download image. Please check you network connection and try again.");
								} finally {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} else {
							// No stream was returned, so no file was created and nothing needs
							// deleting.
							postError("Download error", "Error occured trying to download image. Please check you network connection and try again.");
						}
					}
				} else {
					postError("Error", "Download aborted because external storage is not available on this device.");
				}
				
			}
			
			// Only the plain mounted state counts; a read-only mount returns false.
			private boolean isExternalStorageAvailable() {
				/* Checks if external storage is available for read and write */
				String state = Environment.getExternalStorageState();
			    if (Environment.MEDIA_MOUNTED.equals(state)) {
			        return true;
			    }
				return false;
			}
			
			private void postError(final String title, final String message) {
				// The view post reaches the UI thread. Resetting the button lets the user retry; the
				// progress reader of this download is ended first.
				previewRow.post(new Runnable() {
					@Override
					public void run() {
						progressReader.interrupt();
						downloadAndSet.setText("Download");
						downloadAndSet.setEnabled(true);
						showAlert(title, message);	
					}
				});
			}
		};
		
		Downloader.submitTask(task, fileName + "-download-task");
	}
	
	/**
	 * The reference is kept so dismiss can close the alert, and each call replaces the previous
	 * reference. The alert cannot be cancelled, and its only button just closes it.
	 */
	private void showAlert(String title, String msg) {
	    alertDialog = new AlertDialog.Builder(context)
	    .setCancelable(false)
	    .setTitle(title)
	    .setMessage(msg)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing...
	        }
	     })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .create();
	    alertDialog.show();
	}



	@Override
	public void dismiss() {
		// The flag is cleared first, so a reader between iterations exits, and the interrupt wakes
		// one that is blocked in take().
		checkDownloadProgress = false;
		if(progressReader != null) {
			progressReader.interrupt();
		}
		if(alertDialog != null) {
			alertDialog.dismiss();
		}
		super.dismiss();
	}
	
	
}
