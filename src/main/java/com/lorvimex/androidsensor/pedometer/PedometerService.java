/*
 * Counts steps in a started, sticky Android service that listens to the hardware step counter and
 * step detector. It keeps per-day totals in a database, keyed by local midnight. onStartCommand
 * takes the sensor rate from the intent, from saved preferences after a system restart, or uses
 * the fastest rate after boot. Each counter reading is turned into a running total and today's
 * count, which are stored and broadcast. When the hardware counter is seen to restart, saved
 * offsets from yesterday and from earlier today are added so totals keep growing. Control values
 * such as the reset flag share the log table with the daily rows.
 */
package com.lorvimex.androidsensor.pedometer;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.lorvimex.androidplugin.utils.NotificationUtils;
import com.lorvimex.androidplugin.utils.SharedPref;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class PedometerService extends Service implements SensorEventListener {

	private static final String DEBUG_TAG = "PedometerService";

	public SensorManager mSensorManager;
	public Sensor mStepCounterSensor;
	public Sensor mStepDetectorSensor;

	/**
	 * 0 to 3 select the FASTEST, GAME, UI and NORMAL rates in registerSensorListener.
	 */
	private int sensorType = 0;

	private DatabaseHandler db;

	private static final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static final DateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
	private Intent currentIntent;
	/**
	 * Holds 1 when the latest start intent carried hasboot=1. While it is 1, the step-counter
	 * broadcast is suppressed.
	 */
	private int hasBoot = 0;

	private SharedPref sharedPredManager;
	private String serviceNotificationName = "AUP-PedometerService";
	private String serviceNotificationBodyText = "pedomter service running";
	/**
	 * Guards the snapshot taken at a restart, a boot start or a zero reading after a reset, so it
	 * runs once per instance. It is not persisted, so a new service instance can take the snapshot
	 * again.
	 */
	private boolean hasAddedExtraStep;

	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	private NotificationUtils mNotificationUtils;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only through start
		// commands.
		return null;
	}

	@Override
	public void onCreate() {
		sharedPredManager = new SharedPref(this);
		serviceNotificationName = sharedPredManager.getSaveString(Constants.ANDROID_SENSOR_SERVICE.SERVICE_NAME);
		serviceNotificationBodyText = sharedPredManager.getSaveString(Constants.ANDROID_SENSOR_SERVICE.SERVICE_BODY_TEXT);

		// From Android O the service runs in the foreground with notification id 101. The
		// notification uses the title and body saved under aup_service_name and
		// aup_service_body_text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationUtils = new NotificationUtils(this);
			startForeground(101, mNotificationUtils.getAndroidChannelNotification(serviceNotificationName, serviceNotificationBodyText).build());
		}

		// The database must exist before any sensor callback, since every save and load below uses
		// it.
		initDatabase();

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (mSensorManager != null) {
			// Either sensor may be null on a device that lacks it.
			mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what a START_STICKY restart delivers; the else branch handles that
		// case.
		currentIntent = intent;
		if (currentIntent != null) {
			// Any exception here, for example from missing extras, is swallowed. Any registration
			// not yet done for this command is then skipped.
			try {
				Bundle extra = intent.getExtras();
				// If the key is absent, hasBoot keeps its value from this instance's previous
				// start command.
				if (extra.containsKey(Constants.DATA_KEY.HAS_BOOT)) hasBoot = extra.getInt(Constants.DATA_KEY.HAS_BOOT);

				// A boot start marks the counter as reset and always uses rate 0 instead of a
				// saved type.
				if (hasBoot == 1) {
					saveHasReset(1);
					sensorType = 0;
					registerSensorListener(sensorType);
				} else {
					hasBoot = 0;
					sensorType = extra.getInt(Constants.DATA_KEY.SENSOR_TYPE);
					saveSensorType(sensorType);
					registerSensorListener(sensorType);
				}

			} catch (Exception e) {
			}
		} else {
			// After a system restart, the type stored by saveSensorType is reused; it defaults to
			// 0 if none was stored.
			hasBoot = 0;
			loadSensorType();
			registerSensorListener(sensorType);
		}

		// START_STICKY asks the system to recreate the service after it is killed, and the
		// recreated service receives a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopForeground(true) also removes the foreground notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true);
		removeSensorListener();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			if (event.values.length > 0) {
				int stepToday;
				// The step counter reports steps since device boot as a float, which is truncated
				// to int here.
				int totalStep = (int) event.values[0];

				// A reading below the stored running total means the hardware counter restarted,
				// so reset mode is switched on. For example, a stored total of 9000 and a reading
				// of 40 trigger it. Nothing shown here switches reset mode off again.
				boolean hasRestarted = totalStep < loadTotalStep() && loadHasReset() == 0;
				if (hasRestarted) saveHasReset(1);

				// Yesterday's row stores the running total as of its last update, so today's steps
				// are the difference from that total.
				int totalStepYesterday = getTotalStepYesterday();

				if (loadHasReset() == 1) {
					// At the reading that finds the restart, the first reading after a boot start or
					// the first zero reading after a reset, today's count and yesterday's total
					// are saved as the offset base. Example: yesterday's total is 5000 and 300
					// steps were taken today before the restart. The counter then reads 0 and
					// later 20, giving 20 + 5000 + 300 = 5320, and today's count is 5320 - 5000 =
					// 320.
					if ((totalStep == 0 || hasBoot == 1 || hasRestarted) && !hasAddedExtraStep) {
						hasAddedExtraStep = true;
						saveLastStep(getStepToday());
						saveLastTotalStep(getTotalStepYesterday());
					}
					totalStep = totalStep + getLastTotalStep() + getLastStep();
					saveTotalStep(totalStep);
					// With no row for yesterday (value 0), the whole running total counts as
					// today. A negative difference is clamped to 0.
					stepToday = (totalStepYesterday > 0) ? (totalStep - totalStepYesterday) : totalStep;
					if (stepToday <= 0) stepToday = 0;
					saveStepsForToday(totalStep, stepToday);
				} else {
					saveTotalStep(totalStep);
					// Example: a reading of 8000 with yesterday's total of 7500 gives 500 steps
					// today.
					stepToday = totalStepYesterday > 0 ? (totalStep - totalStepYesterday) : totalStep;
					if (stepToday <= 0) stepToday = 0;
					saveStepsForToday(totalStep, stepToday);
					// Keeping lastStep current means a later reset has the latest count for today
					// to add back.
					saveLastStep(stepToday);
				}
				// The broadcast is sent only when the service was started with an intent and not
				// from boot.
				if (currentIntent != null) {
					if (hasBoot == 0) {
						Intent intent = new Intent(Constants.ACTION.SENSOR_STEP_COUNTER_ACTION);
						Bundle b = new Bundle();
						b.putInt(Constants.DATA_KEY.TOTAL_STEP, totalStep);
						b.putInt(Constants.DATA_KEY.STEP_TODAY, stepToday);
						intent.putExtras(b);
						sendBroadcast(intent);
					}
				}
			}
		} else if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
			// Every step-detector event sends a broadcast with no extras.
			sendBroadcast(new Intent(Constants.ACTION.SENSOR_STEP_DETECTOR_ACTION));
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
	}

	/**
	 * Rates: 0 is FASTEST, 1 is GAME, 2 is UI and 3 is NORMAL; any other value uses FASTEST. Both
	 * sensors always get the same rate.
	 */
	public void registerSensorListener(int nSensorType) {
		if (mSensorManager != null) {
			switch (nSensorType) {
				case 0:
					mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
					mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
					break;
				case 1:
					mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_GAME);
					mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_GAME);
					break;
				case 2:
					mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_UI);
					mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_UI);
					break;
				case 3:
					mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
					mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
					break;
				default:
					mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
					mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
					break;
			}
		}
	}

	public void removeSensorListener() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this, mStepCounterSensor);
			mSensorManager.unregisterListener(this, mStepDetectorSensor);
		}
	}


	private void initDatabase() {
		db = new DatabaseHandler(this);
	}

	/**
	 * The sensor type is kept in SharedPreferences under aup_pref_key, while step values live in
	 * the database. commit writes synchronously.
	 */
	private void saveSensorType(int sensorType) {
		if (sharedPref == null) sharedPref = getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY, MODE_PRIVATE);
		editor = sharedPref.edit();
		editor.putInt(Constants.SAVE_KEY.SENSOR_TYPE, sensorType);
		editor.commit();
	}

	/**
	 * Control values share the step-log table with the daily rows, keyed by a fixed string in the
	 * date column, and this flag lives in stepCount. The method updates an existing row or inserts
	 * a new one.
	 */
	private void saveHasReset(int stepCount) {
		StepLog steplogHasReset = db.getSteplogByDate(Constants.SAVE_KEY.HAS_RESET);
		if (steplogHasReset != null) {
			steplogHasReset.setStepCount(stepCount);
			db.updateSteplog(steplogHasReset);
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.HAS_RESET, stepCount, 0));
		}
	}

	/**
	 * Returns 0 when no row exists, which is the case before any reset has been seen.
	 */
	public int loadHasReset() {
		StepLog steplogHasReset = db.getSteplogByDate(Constants.SAVE_KEY.HAS_RESET);
		if (steplogHasReset != null) {
			return steplogHasReset.getStepCount();
		} else {
			return 0;
		}
	}

	/**
	 * Holds the running total, including any offset added after a reset. New readings are compared
	 * with it to detect a counter restart.
	 */
	private void saveTotalStep(int stepCount) {
		StepLog steplogTotalStep = db.getSteplogByDate(Constants.SAVE_KEY.TOTAL_STEP);
		if (steplogTotalStep != null) {
			steplogTotalStep.setStepCount(stepCount);
			db.updateSteplog(steplogTotalStep);
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.TOTAL_STEP, stepCount, 0));
		}
	}

	public int loadTotalStep() {
		StepLog steplogTotalStep = db.getSteplogByDate(Constants.SAVE_KEY.TOTAL_STEP);
		if (steplogTotalStep != null) {
			return steplogTotalStep.getStepCount();
		} else {
			return 0;
		}
	}

	private void loadSensorType() {
		if (sharedPref == null) sharedPref = getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY, MODE_PRIVATE);
		sensorType = sharedPref.getInt(Constants.SAVE_KEY.SENSOR_TYPE, 0);
	}

	/**
	 * Holds yesterday's total as saved at the zero reading after a reset. It is part of the offset
	 * added to every later reading.
	 */
	private void saveLastTotalStep(int stepCount) {
		StepLog lastTotalStep = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TOTAL_STEP);
		if (lastTotalStep != null) {
			lastTotalStep.setStepCount(stepCount);
			db.updateSteplog(lastTotalStep);
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.LAST_TOTAL_STEP, stepCount, 0));
		}
	}

	public int getLastTotalStep() {
		StepLog lastTotalStep = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TOTAL_STEP);
		if (lastTotalStep != null) {
			return lastTotalStep.getStepCount();
		} else {
			return 0;
		}
	}

	/**
	 * This value is kept in stepCountToday, unlike the other control rows, which use stepCount.
	 */
	private void saveLastStep(int stepCount) {
		StepLog lastStep = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TODAY_STEP);
		if (lastStep != null) {
			lastStep.setStepCountToday(stepCount);
			db.updateSteplog(lastStep);
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.LAST_TODAY_STEP, 0, stepCount));
		}
	}

	public int getLastStep() {
		StepLog lastStep = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TODAY_STEP);
		if (lastStep != null) {
			return lastStep.getStepCountToday();
		} else {
			return 0;
		}
	}

	/**
	 * Today's key is "aup_steplog" plus local midnight in epoch milliseconds, so a change of time
	 * zone maps the same day to a different key. Returns 0 if the database is missing or no row
	 * exists.
	 */
	public int getStepToday() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final Long today = calendar.getTimeInMillis();

		StepLog steplogToday = null;
		if (db != null) {
			steplogToday = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(today));
		}

		if (steplogToday != null) {
			return steplogToday.getStepCountToday();
		} else {
			return 0;
		}
	}

	/**
	 * Updates today's row with both the running total and the day's count, or inserts the row if
	 * it does not exist yet.
	 */
	public void saveStepsForToday(int totalStep, int stepToday) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final Long today = calendar.getTimeInMillis();

		StepLog steplogToday = null;
		if (db != null)
			steplogToday = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(today));

		if (steplogToday != null) {
			steplogToday.setStepCount(totalStep);
			steplogToday.setStepCountToday(stepToday);
			db.updateSteplog(steplogToday);
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.STEP_LOG + Long.toString(today), totalStep, stepToday));
		}
	}

	/**
	 * Calendar.add rolls across month and year ends before the time is zeroed; for example, 1
	 * March gives the last day of February.
	 */
	public int getStepYesterday() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final Long yesterday = calendar.getTimeInMillis();

		StepLog steplogYesterday = null;
		if (db != null) {
			steplogYesterday = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(yesterday));
		}

		if (steplogYesterday != null) {
			return steplogYesterday.getStepCountToday();
		} else {
			return 0;
		}
	}

	/**
	 * Returns the running total stored in yesterday's row, not its day count. Returns 0 if there
	 * is no such row.
	 */
	public int getTotalStepYesterday() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final Long yesterday = calendar.getTimeInMillis();

		StepLog steplogYesterday = null;
		if (db != null) {
			steplogYesterday = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(yesterday));
		}

		if (steplogYesterday != null) {
			return steplogYesterday.getStepCount();
		} else {
			return 0;
		}
	}
}
