/*
 * Exposes static entry points for a Unity game to drive a pedometer controller, and routes every
 * call onto the Android UI thread through an Activity captured at construction. Commands such as
 * starting the service, clearing data or loading totals are posted and return at once. Getters
 * wrap the controller query in a FutureTask, post it, and block the caller until the result is
 * ready. The constructor must run before any static method, and init must be posted before the
 * others, because all of them share the static activity and controller. Toasts trace each call
 * while debug is on.
 */
package com.lorvimex.androidsensor.pedometer;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class PedometerPlugin {

	/**
	 * Precondition: init must be posted first. Posted runnables run in the order they were queued,
	 * so a call queued after init sees the controller that init created.
	 */
	private static PedometerController pedometerController;
	/**
	 * Set by the constructor. Every static method posts through it, so an instance must be
	 * constructed before any static call.
	 */
	private static Activity activity;
	private static final String DEBUG_TAG = "[PedometerPlugin]";
	/**
	 * Starts as true, so calls show toasts until SetDebug(0) runs. It is written and read only
	 * inside UI-thread runnables.
	 */
	private static boolean isDebug = true;

	public PedometerPlugin(){
		activity = UnityPlayer.currentActivity;
	}

	/**
	 * Any nonzero val turns debug on and shows a toast with the value. Only 0 turns it off, and
	 * that happens silently.
	 */
	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(val == 0)
					isDebug = false;
				else
				{
					isDebug = true;
					Toast.makeText(activity, DEBUG_TAG + " enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void init() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each call makes a new controller and adds it as a fragment tagged
				// "pedometerController". The static field keeps only the newest one.
				pedometerController = new PedometerController();
				activity.getFragmentManager().beginTransaction().add(pedometerController, "pedometerController").commit();
				if(isDebug)
					Toast.makeText(activity,  DEBUG_TAG + " init", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The listener is handed to the controller on the UI thread, after any earlier posted init has
	 * run.
	 */
	public static void setCallbackListener(final IPedometerCallback ipedometerCallback) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pedometerController.setCallbackListener(ipedometerCallback);
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " setCallbackListener", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The arguments reach the controller unchanged on the UI thread. This method returns before
	 * the controller has acted on them.
	 */
	public static void startPedometerService(final int sensorType, final String notificationTitle, final String notificationBodyText) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pedometerController.startPedometerService(sensorType, notificationTitle, notificationBodyText);
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " startPedometerService sensorType: " + sensorType, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void stopPedometerService() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pedometerController.stopPedometerService();
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " stopPedometerService", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void clearData() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pedometerController.clearData();
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " clearData", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Runs the query on the UI thread and blocks the calling thread until it finishes. When called
	 * from the UI thread itself, runOnUiThread runs the task at once, so get returns without
	 * waiting. If the wait is interrupted or the controller throws, the trace is printed and 0 is
	 * returned, so 0 means either no steps or a failure.
	 */
	public static int getStepByDate(final int month, final int day, final int year) {
		// The debug toast is queued ahead of the task, so it is shown before the query runs.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " getStepByDate...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getStepByDate(month, day, year);
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Uses the same blocking pattern as getStepByDate. It returns 0 on interruption or controller
	 * failure.
	 */
	public static int getStepToday() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " getStepToday...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getStepToday();
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same blocking FutureTask pattern; a failure returns 0.
	 */
	public static int getTotalStepYesterday() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " get Total Step Yesterday...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getTotalStepYesterday();
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same blocking FutureTask pattern; a failure returns 0.
	 */
	public static int getStepYesterday() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " getStepYesterday...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getStepYesterday();
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The day is forwarded as given, with no range check here. Its toast text differs from the
	 * method name.
	 */
	public static int getStepLastDay(final int day) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " getStepDayFrom...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getStepLastDay(day);
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fire-and-forget: the method returns nothing and does not wait for the load to finish.
	 */
	public static void loadPrevTotalStep() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pedometerController.loadPrevTotalStep();
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " load Prev Total Step", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fire-and-forget, like loadPrevTotalStep.
	 */
	public static void loadTotalStep() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pedometerController.loadTotalStep();
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " load Total Step", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fire-and-forget, like loadPrevTotalStep.
	 */
	public static void loadTotalStepToday() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pedometerController.loadTotalStepToday();
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " load Total Step Today", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Uses the same blocking FutureTask pattern as the other getters; a failure returns 0.
	 */
	public static int getTotalStep() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " getTotalStep...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getTotalStep();
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same blocking FutureTask pattern; a failure returns 0.
	 */
	public static int getTotalStepToday() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " getTotalStepToday...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getTotalStepToday();
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same blocking FutureTask pattern; a failure returns 0.
	 */
	public static int getPrevTotalStep() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isDebug)
					Toast.makeText(activity, DEBUG_TAG + " getPrevTotalStep...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return pedometerController.getPrevTotalStep();
			}
		});

		activity.runOnUiThread(task);
		int result = 0;
		try {
			result = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}
}
