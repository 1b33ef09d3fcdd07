/*
 * Exposes static entry points that Unity code calls, forwarding each one to a single shared
 * SensorUtils on the Activity's UI thread. The constructor must run first, because it stores
 * UnityPlayer.currentActivity and builds the SensorUtils in the static fields that every method
 * uses. Void methods only post their work and return at once. Methods that return a value post a
 * FutureTask and block on get() until the UI thread has run it, returning an empty string or false
 * if the wait is interrupted or the task throws. While bDebug is true, each call first shows a
 * toast describing itself.
 */
package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.os.Build;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class SensorUtilsPlugin {

    private static Activity activity;
    private static SensorUtils sensorUtils;
    
    /**
     * Starts as true, so debug toasts appear until SetDebug(0) runs; it is read and written only
     * inside UI-thread Runnables.
     */
    private static boolean bDebug = true;

    public SensorUtilsPlugin() {
        activity = UnityPlayer.currentActivity;
        sensorUtils = new SensorUtils(activity);
    }
    
    public static void SetDebug(final int val) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only 0 disables debug mode; any other value, e.g. 2, enables it and shows a
				// toast naming that value.
				if (val == 0) {
					bDebug = false;
				} else {
					bDebug = true;
					Toast.makeText(activity, "[SensorUtilsPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

    public static void showToastMessage(final String strMessage){
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity,strMessage, Toast.LENGTH_SHORT).show();
			}
		});
    }
    
    public static void showRatePopup( final String title, final String message, final String url) {
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "showRatePopup, title: " + title + " message " + message + " url " + url, Toast.LENGTH_SHORT).show();
				}
				// URLUtil.isValidUrl needs a recognised scheme prefix, so a bare domain is
				// rejected and no popup appears; the warning toast shows only in debug mode.
				if (!URLUtil.isValidUrl(url)) {
					if (bDebug) {
						Toast.makeText(activity, "showRatePopup has invalid url please fix it! " + url, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				sensorUtils.showRatePopup(title, message, url);
			}
		});
    }
    
    public static void showNativePopup( final String title, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "showNativePopup, title: " + title + " message " + message, Toast.LENGTH_SHORT).show();
				}
				sensorUtils.showNativePopup(title, message);
			}
		});

	}

	public static void showNativeLoading(final String strLoadingMessage,
			final boolean isCancelable) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "showNativeLoading, message: " + strLoadingMessage, Toast.LENGTH_SHORT).show();
				}
				
				// The activity is passed as the dialog context, and sensorUtils keeps the dialog
				// so that hideNativeLoading can dismiss it.
				sensorUtils.showNativeLoading(activity, strLoadingMessage, isCancelable);
			}
		});
	}

	public static void hideNativeLoading() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "hideNativeLoading", Toast.LENGTH_SHORT).show();
				}
				sensorUtils.hideNativeLoading();
			}
		});
	}

	public static void openUrl(final String strUrl) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "openUrl", Toast.LENGTH_SHORT).show();
				}
				// There is no URL check here, unlike showRatePopup; SensorUtils.openUrl silently
				// ignores a URL that no app can handle.
				sensorUtils.openUrl(activity, strUrl);
			}
		});
	}
	
	public static void immersiveOn(final int delay) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "immerssiveOn, delay " + delay, Toast.LENGTH_SHORT).show();
				}
				// Runs on the UI thread, so the Handler inside immerseMode binds to the main
				// Looper and the delayed hide also touches the window there.
				sensorUtils.immerseMode(delay);
			}
		});

	}
	
	public static void immersiveOff() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "immerssiveOff", Toast.LENGTH_SHORT).show();
				}				
				// Clears the hiding flags at once, with no delay, and resets isImmersiveMode on
				// API 19 and later.
				sensorUtils.showSystemUI();
			}
		});

	}
	public static String getPackageId() {
	    // Posted before the task below, so the UI thread's queue shows this toast first.
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "getting getPackageId...", Toast.LENGTH_SHORT).show();
				}				
			}
		});
	    // Wrapping the lookup in a FutureTask lets the calling thread wait for a result that is
	    // computed on the UI thread.
	    FutureTask<String> fcn = new FutureTask<String>(new Callable<String>(){
	    	@Override
	    	public String call() throws Exception {
    			return activity.getApplicationContext().getPackageName();
    		}
	    });

	    // If the caller is already on the UI thread, runOnUiThread runs the task immediately, so
	    // get() returns without waiting.
	    activity.runOnUiThread(fcn);
	    try {
			// Blocks the calling thread until the UI thread has run the task.
			return fcn.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Reached only after an interruption or an exception inside call(); the empty string then
		// signals failure to the caller.
		return "";
	}
	
	public static String getAndroidVersion() {
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "getting android version...", Toast.LENGTH_SHORT).show();
				}
			}
		});
	    FutureTask<String> fcn = new FutureTask<String>(new Callable<String>(){
	    	@Override
	    	public String call() throws Exception {
    			// RELEASE is a static constant that any thread could read, yet it is still fetched
    			// through the same UI-thread task.
    			return Build.VERSION.RELEASE;
    		}
	    });

	    activity.runOnUiThread(fcn);
	    try {
			return fcn.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/*
	 * creates folder based upon folderName and storage mode 
	 * type of storage mode is an integer 0 for "PICTURES", 1 for "DCIM"
	 */
	public static String createFolder(final String folderName, final int dir) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "[SensorUtilsPlugin] creating Folder...", Toast.LENGTH_SHORT).show();
				}
			}
		});
	    FutureTask<String> fcn = new FutureTask<String>(new Callable<String>(){
	    	@Override
	    	public String call() throws Exception {
    			// Returns the folder's absolute path, or the empty string if it could not be
    			// created, so an empty result here does not tell a creation failure apart from a
    			// failed wait.
    			return sensorUtils.createFolder(folderName, dir);
    		}
	    });

	    activity.runOnUiThread(fcn);
	    try {
			return fcn.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String getDCIMPath() {
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "getting DCIM Path...", Toast.LENGTH_SHORT).show();
				}
			}
		});
	    FutureTask<String> fcn = new FutureTask<String>(new Callable<String>(){
	    	@Override
	    	public String call() throws Exception {
    			return sensorUtils.getDCIMPath();
    		}
	    });

	    activity.runOnUiThread(fcn);
	    try {
			return fcn.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String getPicturePath() {
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "getting Picture Path...", Toast.LENGTH_SHORT).show();
				}
			}
		});
	    FutureTask<String> fcn = new FutureTask<String>(new Callable<String>(){
	    	@Override
	    	public String call() throws Exception {
    			return sensorUtils.getPicturePath();
    		}
	    });

	    activity.runOnUiThread(fcn);
	    try {
			return fcn.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static boolean hasStepDetector() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "checking step detector...", Toast.LENGTH_SHORT).show();
				}
			}
		});
	    FutureTask<Boolean> fcn = new FutureTask<Boolean>(new Callable<Boolean>(){
	    	@Override
	    	public Boolean call() throws Exception {
    			// The Boolean is unboxed on return; a result of false covers both a missing sensor
    			// and a failed wait.
    			return sensorUtils.hasStepDetector();
    		}
	    });

	    activity.runOnUiThread(fcn);
	    try {
			return fcn.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;

	}
	
	public static boolean hasStepCounter() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bDebug) {
					Toast.makeText(activity, "checking step counter...", Toast.LENGTH_SHORT).show();
				}
			}
		});

	    FutureTask<Boolean> fcn = new FutureTask<Boolean>(new Callable<Boolean>(){
	    	@Override
	    	public Boolean call() throws Exception {
    			return sensorUtils.hasStepCounter();
    		}
	    });

	    activity.runOnUiThread(fcn);
	    try {
			return fcn.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return false;

	}
}
