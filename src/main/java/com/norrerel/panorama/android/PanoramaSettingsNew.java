/*
 * Shows a grid of panorama thumbnails, each decoded from the assets on a background task; tapping
 * one opens a preview dialog that gets the image's file id, its download name and the Drive
 * wrapper set up in onCreate. The purchase state lives in the private shared preferences under
 * PURCHASE_STATUS and controls both the grid and the upgrade dialog. While the app is unpurchased,
 * the billing wrapper reports results through a listener that saves the flag and posts grid and
 * dialog changes to the handler. onResume schedules the upgrade dialog one second later while
 * unpurchased, and onPause cancels that pending message.
 */
package com.norrerel.panorama.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.norrerel.panorama.android.gdrive.GdriveAPIWrapper;
import com.norrerel.panorama.android.gdrive.GdriveException;
import com.norrerel.panorama.google.analytics.PanoramaAnalyticsApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PanoramaSettingsNew extends Activity {
	
	private GridView grid;
	public static final String PURCHASE_STATUS="isPurchased";
	
	/**
	 * Name of the selected wallpaper file, read from the shared preferences in onCreate, with
	 * "0.jpg" when none is stored.
	 */
	public static String currentWallpaper;
	/**
	 * Written by the billing listener, onCreate and onResume, and read by the handler when a
	 * message is delivered.
	 */
	private volatile boolean isPurchased;
	Handler handler ;
	private AlertDialog alertDialog;
	private GdriveAPIWrapper gdrive;
	public boolean isGooglePlayServicesAvailable = false;

	private final static int SHOW_UPGRADE_DIALOG = 0;
	private final static int DISMISS_UPGRADE_DIALOG = 1;
	public static final String TAG = "NORREREL_PANORAMA";
	private Dialog previewDialog;
	private UpgradeDialog iapDialog;
	private IabWrapper mHelper;
	
	private static final String KEY_FILE_PATH = "data/flyproject-0618f9479f92.p12";
	private static final String SERVICE_ACCOUNT_EMAIL = "YOUR_SERVICE_ACCOUNT_ID@developer.gserviceaccount.com";
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (status == ConnectionResult.SUCCESS) 
		{
			isGooglePlayServicesAvailable = true;
		}
		else
		{
			isGooglePlayServicesAvailable = false;
		}
		
		// Analytics needs Play services, so the view event is sent only when the check above
		// returned SUCCESS.
		if (isGooglePlayServicesAvailable)
		{
			/* start of google analytics code
			 * get the app tracker and send a settings view event
			 */ 
			Tracker t = ((PanoramaAnalyticsApplication) this.getApplication()).getTracker(PanoramaAnalyticsApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
			    .setCategory("PANORAMA_SETTINGS_VIEW")
			    .setAction("Panorama_Settings_View")
			    .setLabel("Panorama_Settings_View")
			    .build());
			/* end of google analytics code */	
		}

		setContentView(R.layout.settings_layout);
		
		grid=findViewById(R.id.gridView1);
		
		final SharedPreferences prefs = getSharedPreferences("Panorama_shared_prefs",Activity.MODE_PRIVATE|Activity.MODE_MULTI_PROCESS);
		currentWallpaper= prefs.getString("currentWallpaper", "0.jpg");
		// The handler must exist before the billing listener or onResume can post to it, and it is
		// created here on the UI thread.
		initializeHandler();
		setupContentServices();
				   
		isPurchased = prefs.getBoolean(PURCHASE_STATUS, false);
		
		if(!isPurchased){
			// The grid stays disabled until a purchase result of true enables it again.
			grid.setEnabled(false);
			final Context activity = this;
	    	mHelper = new IabWrapper(this,new PremiumUpgradeListener() {
				@Override
				public void onUpgradeResult(boolean isUpgraded) {
					synchronized (activity)
					{
						isPurchased = isUpgraded;
						SharedPreferences.Editor edit=prefs.edit();
						edit.putBoolean(PURCHASE_STATUS,isUpgraded);
						edit.commit();
						// View and dialog work is posted through the handler, which was created on
						// the UI thread in onCreate.
						if(isUpgraded){
							handler.post(new Runnable(){
								public void run(){
									grid.setEnabled(true);
									if(iapDialog!=null)
										iapDialog.dismiss();
								}
							});
						}
						else	{
							handler.post(new Runnable(){
								public void run(){
									//enable the buy button and exit..
									if(iapDialog!=null)
										iapDialog.enableBuyButton();
									else{
										iapDialog = new UpgradeDialog(activity,mHelper);
										iapDialog.show();
									}
								}
							});
						}
					}
		    	}
			});
	    	mHelper.setupIAP();
		
	    	// This locks the activity, the same object the listener locks, so the purchase flag
	    	// cannot change between this check and the dialog being created.
	    	synchronized (this) {
				if(!isPurchased){
					iapDialog = new UpgradeDialog(this,mHelper);
					iapDialog.show();
				}
			} 
		}
	}
	
	
	private void enablePremiumForTesting(SharedPreferences prefs) {
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean(PURCHASE_STATUS,true);
		edit.commit();
		File folder = new File(Environment.getExternalStoragePublicDirectory(
			        Environment.DIRECTORY_PICTURES), "Panorama");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
	}


	private void initializeHandler() {
		final Context activity = this;
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// The what sent by the caller is replaced with the current purchase state, so any
				// delivered message shows the dialog while unpurchased and dismisses it once
				// purchased.
				msg.what = isPurchased?DISMISS_UPGRADE_DIALOG:SHOW_UPGRADE_DIALOG;
				if(msg.what == SHOW_UPGRADE_DIALOG){
					// An existing dialog is reused; a new one is made only when neither onCreate
					// nor the listener has made one.
					if(iapDialog == null){
						synchronized (activity) {
							iapDialog = new UpgradeDialog(activity,mHelper);
						}
					}
					iapDialog.show();
				}
				else if(msg.what == DISMISS_UPGRADE_DIALOG){
					if(iapDialog!=null)
						iapDialog.dismiss();
				}
				// Returning false lets Handler go on to its own handleMessage, which does nothing
				// for this plain Handler.
				return false;
			}
		});
	}

	private void setupGridData(final Context context) {
		grid.setAdapter(new ImageAdapter(this));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View imgView,
					int position, long id) {
				
				// The tag set in getView holds this cell's file id and download name; the preview
				// also gets the full screen size and the thumbnail already drawn.
				ImageData details = (ImageData) imgView.getTag();
				DisplayMetrics m = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(m);
				previewDialog = new PreviewDialog(context, m.widthPixels,m.heightPixels,((ImageView)imgView).getDrawable(), details.fileId, details.fileName,gdrive);
				previewDialog.show();
			}
		});
	}

	private void setupContentServices() {
		setupGdrive();
		setupGridData(this);
	}

	private void setupGdrive(){
		gdrive = new GdriveAPIWrapper(SERVICE_ACCOUNT_EMAIL,
				KEY_FILE_PATH,
				getAssets());
		// An initialization failure is logged and rethrown unchecked, so the exception propagates
		// out of onCreate.
		try {
			gdrive.initialize();
		} catch (GdriveException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns true only when an active network exists and reports itself connected; with no active
	 * network the result is false.
	 */
	public boolean isNetworkConnected() {
	    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(previewDialog!=null)
			previewDialog.dismiss();

		if(iapDialog!=null)
			iapDialog.dismiss();
		// A pending show from onResume is dropped; the next onResume sends it again.
		handler.removeMessages(SHOW_UPGRADE_DIALOG, this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		SharedPreferences prefs=getSharedPreferences("Panorama_shared_prefs",Activity.MODE_PRIVATE|Activity.MODE_MULTI_PROCESS);
		
		// Re-read on each resume so that a purchase saved while the activity was paused is seen.
		isPurchased = prefs.getBoolean(PURCHASE_STATUS, false);
		 
		// The message carries this activity as its object, so onPause can remove exactly this
		// pending show.
		if(!isPurchased)
			handler.sendMessageDelayed(handler.obtainMessage(SHOW_UPGRADE_DIALOG,this),1000);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(previewDialog!=null)
			previewDialog.dismiss();
		if(iapDialog!=null)
			iapDialog.dismiss();
		if(alertDialog!=null)
			alertDialog.dismiss();
		// mHelper is created only when the activity started unpurchased.
		if(mHelper!=null)
			mHelper.dispose();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d("PANORAMA", "OnActivityResult("+requestCode+","+resultCode+","+data);
		// The billing wrapper sees the result first, and only results it does not handle reach the
		// default handling; the buy button is enabled again either way.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d("PANORAMA", "onActivityResult handled by IABUtil.");
		}
		if(iapDialog != null)
			iapDialog.enableBuyButton();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	private class ImageData{
		public String fileName,fileId;
		
		public ImageData(String fileName,String fileId){
			this.fileName = fileName;
			this.fileId = fileId;
		}
	}
	
	/**
	 * One cell per entry in PanoramaThumbsUtil.fileIDs; the items carry no data objects or ids,
	 * because each view's tag holds the file details.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int columnWidth;

		private ImageAdapter(Context c) {
			mContext = c;
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			float widthInPixels = metrics.widthPixels;
			boolean isPortraitMode = metrics.heightPixels>metrics.widthPixels;
			
			// Two columns in portrait and three in landscape, then a twentieth is taken off: on a
			// portrait screen 1080 pixels wide, that gives 540, minus 27, so 513.
			columnWidth = isPortraitMode?(int)widthInPixels/2:(int)widthInPixels/3;
			columnWidth = columnWidth - (columnWidth / 20);
			grid.setColumnWidth(columnWidth);
		}

		public int getCount() {
			return PanoramaThumbsUtil.fileIDs.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				// Cells are half as tall as they are wide, so 513 gives 256 with integer division.
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						columnWidth, columnWidth / 2));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
			} else {
				imageView = (ImageView) convertView;
			}
			// set the download name as the tag for the imageview
			imageView.setTag(new ImageData(position + ".jpg", PanoramaThumbsUtil.fileIDs[position]));
			// Each call starts a separate background decode for this position and view.
			new ImageLoaderAsync(position, imageView).execute();
			return imageView;
		}
	}

	/**
	 * Decodes the asset thumbnail for one grid position off the UI thread and sets it into the
	 * given view.
	 */
	class ImageLoaderAsync extends AsyncTask<Void, Void, Bitmap> {

		ImageView view;
		int position = -1;

		ImageLoaderAsync(int position, ImageView view) {
			this.position = position;
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Position 3, for example, reads thumbs/image_3.jpg from the assets.
			String pathToFile = "thumbs/image_" + position + ".jpg";
			InputStream ims = null;
			try {
				ims = getAssets().open(pathToFile);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				// A missing asset gives null, which onPostExecute sets as the bitmap, clearing the
				// view.
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(ims);
			// A failure to close is only logged, and the decoded bitmap is still returned.
			try {
				ims.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			view.setImageBitmap(result);
		}
	}	
}
