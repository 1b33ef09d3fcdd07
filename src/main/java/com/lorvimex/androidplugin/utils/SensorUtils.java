/*
 * Wraps a single Activity to show native dialogs, toasts and a loading spinner, switch fullscreen
 * and immersive system-UI flags, open URLs, resolve or create folders under public Pictures and
 * DCIM storage, and report step-sensor features. Most methods touch the Activity's window or
 * views, so callers such as SensorUtilsPlugin run them on the UI thread. Two pieces of state carry
 * across calls: the progress dialog, which showNativeLoading creates and hideNativeLoading
 * dismisses, and isImmersiveMode, which hideSystemUI sets and showSystemUI clears.
 */
package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class SensorUtils
{
	/**
	 * Holds only the dialog from the latest showNativeLoading call; each new call overwrites it,
	 * so hideNativeLoading dismisses just that one.
	 */
	private ProgressDialog mProgress;
	private Activity activity;
    public final String LOG_TAG = "Android Sensor SensorUtils";
    
    private boolean isConnectedToInternet = false;
    /**
     * Captured once at construction and compared against KITKAT (API 19) before any system-UI
     * flags are set.
     */
    public int currentApiVersion;
    /**
     * Becomes true only after hideSystemUI has applied the immersive flags; it stays false below
     * API 19, because neither toggle runs there.
     */
    public boolean isImmersiveMode = false;

    public SensorUtils(Activity activity){
        this.activity = activity;
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
    }

    private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
    
    public static ArrayList getAllChildrenOfView(View view)
    { 
    	//a view that is not a ViewGroup has no children
        if(!(view instanceof ViewGroup)){
            // Base case of the recursion: a leaf comes back as a one-element list holding itself,
            // so a lone TextView yields [TextView].
            ArrayList viewArray = new ArrayList();
            viewArray.add(view);
            return viewArray;         
        }

        ArrayList result = new ArrayList();
        
        //casting
        ViewGroup viewGroup = (ViewGroup) view;
        
        //add all children to result 
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
        	View child = viewGroup.getChildAt(i);
            
            ArrayList viewArray = new ArrayList();     
            viewArray.add(view);
            viewArray.addAll(getAllChildrenOfView(child));
            result.addAll(viewArray);
        }
    	
    	//return result
        return result;
    }
    
    public void showNativePopup(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(message);

        // AlertDialog buttons dismiss the dialog after their listener returns, so an empty
        // listener is enough to close it.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
            // Do nothing, but close the dialog
            }
        });

        builder.create().show();
    }
    
    public void showRatePopup(String title, String message, final String url)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                // Qualified with SensorUtils.this because inside the anonymous listener a plain
                // this refers to the listener, not to this utility object.
                openUrl(SensorUtils.this.activity, url);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.create().show();
    }
    
    /**
     * delay is in milliseconds and the flags are applied later rather than now, e.g. a delay of
     * 500 hides the bars half a second after the call.
     */
    public void immerseMode(int delay)
	{   
	    delayHideSystemUI(delay);
    }
    
    private void delayHideSystemUI(int delay)
	{    
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the plugin calls it on the UI thread, where the Runnable later runs.
        new Handler().postDelayed(new Runnable()
		{
			public void run() {
				hideSystemUI();
			}
		}, delay);
    }
    
    private void hideSystemUI()
	{
    	// Below API 19 the sticky immersive flag does not exist, so nothing happens and
    	// isImmersiveMode keeps its value.
    	if(this.currentApiVersion >= Build.VERSION_CODES.KITKAT){
    		this.activity.getWindow().getDecorView().setSystemUiVisibility
			(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);	    	
			this.isImmersiveMode = true;
    	}
    }

    public void showSystemUI() 
	{
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
    	if(this.currentApiVersion >= Build.VERSION_CODES.KITKAT){
    		this.activity.getWindow().getDecorView().setSystemUiVisibility
	        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    		this.isImmersiveMode = false;
    	}
    }
    
    public void fullScreenMode()
	{
    	// requestWindowFeature must be called before the Activity's content view is set, or
    	// Android throws, so this method belongs early in onCreate.
    	this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Window window = this.activity.getWindow();
    	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * Does nothing if no installed app can handle the parsed URI.
     */
    public void openUrl(Context mContext, String url) {
		// Uri.parse does not validate the string; a URL that no app can handle only shows up as
		// the exception caught below.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
		try {
			mContext.startActivity( intent );
		} catch (ActivityNotFoundException e) {
		}
	}
    
    /**
     * The dialog uses the given context rather than the wrapped activity; bCancelable decides
     * whether the back button can dismiss it.
     */
    public void showNativeLoading(Context mContext, String message, boolean bCancelable) {
    	mProgress = new ProgressDialog(mContext);
    	mProgress.setCancelable(bCancelable);
    	mProgress.setMessage(message);
    	mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgress.show();
    }
    
    public void hideNativeLoading() {
    	// Does nothing if showNativeLoading was never called.
    	if (mProgress != null) mProgress.dismiss();
    }
    
    public void showToastMessage(String text){
    	// Toast supports Long, Short
		Toast.makeText(this.activity,text, Toast.LENGTH_SHORT).show();
    }
    
    // dir = 0 for Pictures, dir = 1 for DCIM
    public String createFolder(String strFolderName, int dir) {
		String strDestinationStorage;
		
		if (dir == 0) {
			strDestinationStorage = Environment.DIRECTORY_PICTURES;
		} else if (dir == 1) {
			strDestinationStorage = Environment.DIRECTORY_DCIM;
		} else {
			// Any dir other than 0 or 1 falls back to Pictures, e.g. dir 7 creates the folder
			// under Pictures.
			strDestinationStorage = Environment.DIRECTORY_PICTURES;
		}
		// strFolderName may contain separators, because mkdirs below also creates every missing
		// parent directory.
		File destinationFolder = new File(Environment.getExternalStoragePublicDirectory(strDestinationStorage), strFolderName);
		
		if (!destinationFolder.exists()) {
			// On failure the empty string is returned instead of a path, so callers must check for
			// it.
			if (!destinationFolder.mkdirs()) {
				Log.d("CameraController","failed to create directory");
				return "";
			}
			return destinationFolder.getAbsolutePath();
		}
		return destinationFolder.getAbsolutePath(); 
	}
    
    /**
     * Returns getPath of the public Pictures directory; the absolute form is only logged next to
     * it.
     */
    public String getPicturePath() {
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String strUploadPath = file.getAbsolutePath();
		String strUploadPath1 = file.getPath();
		Log.d("DeviceInfoController"," getPicturePath " + strUploadPath1 + " abs " + strUploadPath);
		return strUploadPath1;
	}
    
    public String getDCIMPath() {
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String strUploadPath = file.getAbsolutePath();
		String strUploadPath1 = file.getPath();
		Log.d("DeviceInfoController"," getDCIMPath " + strUploadPath1 + " abs " + strUploadPath);
		return strUploadPath1;
	}
    
    public boolean hasStepDetector() {
    	// Checks for a STEP_DETECTOR type Sensor.
    	PackageManager pm = this.activity.getPackageManager();
    	// Step sensor features exist only from API 19, so on older devices this returns false
    	// without asking the PackageManager.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
        		return true;
        	}
    	}
		return false;
	}
    
    public boolean hasStepCounter() {
    	// Checks for a STEP_COUNTER type Sensor.
    	PackageManager pm = this.activity.getPackageManager();
    	// Uses the same API 19 gate as hasStepDetector, so older devices report false.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
        		return true;
        	}
    	}
    	return false;
    }
}
