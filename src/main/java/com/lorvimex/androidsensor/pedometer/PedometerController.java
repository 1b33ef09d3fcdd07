/*
 * Fragment that links a host Activity to the step-counting service and its SQLite log. When the
 * activity is created it opens DatabaseHandler, reads yesterday's count, the stored total and
 * today's count, and reports them through IPedometerCallback. It then registers a receiver that
 * forwards step-counter and step-detector broadcasts to the same callback. Daily rows are found by
 * the date key "aup_steplog" followed by the local-midnight epoch milliseconds of that day. The
 * callback must be set before onActivityCreated for the load and ready callbacks to fire, and db
 * stays null until then.
 */
package com.lorvimex.androidsensor.pedometer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.lorvimex.androidplugin.utils.SharedPref;

import java.util.Calendar;
import java.util.TimeZone;

public class PedometerController extends Fragment {
    private static final String DEBUG_TAG = "PedometerController";

    private Activity activity;
    private SharedPref sharedPredManager;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private DatabaseHandler db;

    /**
     * Step count of yesterday's row, clamped to zero, set by loadPrevTotalStep and reset by
     * clearData.
     */
    private int prevTotalStep;

    // Broadcast reciever to get our intent
    private BroadcastReceiver receiver;
    private IntentFilter sensorStepCounterFilter;
    private IntentFilter sensorStepDetectFilter;

    /**
     * Null until setCallbackListener is called; every call on it is guarded, so events arriving
     * before then are dropped.
     */
    private IPedometerCallback ipedometerCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: the database must exist before loadStepData reads it, and loadTotalStep
        // dereferences db without a null check.
        sharedPredManager = new SharedPref(getActivity());

        // Initialize our database
        initDatabase();

        // Load our step data
        loadStepData();

        // Initialize our broadcast receiver
        registerBroadcastReciever();

        // Tells the listener that data has been loaded and the receiver registered.
        if(ipedometerCallback!=null){
            ipedometerCallback.onActivityCreated();
        }

    }

    private void getActivityInstance(){
        if(activity == null){
            activity = getActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops step callbacks while paused; onResume registers the same receiver again.
        removeBroadcastReciever();
    }

    @Override
    public void onResume() {
        super.onResume();

        addBroadcastReciever();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after onPause has already unregistered the receiver; unregisterReceiver then throws
        // IllegalArgumentException, which the catch in removeBroadcastReciever absorbs.
        removeBroadcastReciever();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private void registerBroadcastReciever() {
        // Creates the receiver only once; later registrations reuse it through
        // addBroadcastReciever.
        if (receiver == null) {
            // Receive step counter and step detector broadcasts from the service
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Constants.ACTION.SENSOR_STEP_COUNTER_ACTION.equals(intent.getAction())) {
                        // Bundle.getInt returns 0 when a key is absent, so a broadcast lacking
                        // either extra reports 0 for it.
                        int totalstep = intent.getExtras().getInt(Constants.DATA_KEY.TOTAL_STEP);
                        int stepToday = intent.getExtras().getInt(Constants.DATA_KEY.STEP_TODAY);

                        if(ipedometerCallback != null){
                            ipedometerCallback.onStepCount(totalstep);
                            ipedometerCallback.onStepCountToday(stepToday);
                        }
                    } else if (Constants.ACTION.SENSOR_STEP_DETECTOR_ACTION.equals(intent.getAction())) {

                        if(ipedometerCallback != null){
                            ipedometerCallback.onStepDetect();
                        }
                    }


                }
            };
            addBroadcastReciever();
        }

    }

    private void addBroadcastReciever() {
        if (receiver != null) {
            // The first onResume follows onActivityCreated's registration; drop it so the receiver
            // is never registered twice.
            removeBroadcastReciever();
            sensorStepCounterFilter = new IntentFilter(
                    Constants.ACTION.SENSOR_STEP_COUNTER_ACTION);
            sensorStepDetectFilter = new IntentFilter(
                    Constants.ACTION.SENSOR_STEP_DETECTOR_ACTION);

            // One receiver is registered under two filters; a single unregisterReceiver call
            // removes both.
            getActivity().registerReceiver(receiver, sensorStepCounterFilter);
            getActivity().registerReceiver(receiver, sensorStepDetectFilter);
        }
    }

    private void removeBroadcastReciever() {
        if (receiver != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (Exception e) {

            }
        }
    }

    private void initDatabase() {
        // Gives the helper the application context, so it holds no reference to the Activity.
        db = new DatabaseHandler(getActivity().getApplicationContext());
    }

    public void loadStepData(){
        // Each loader reports through the callback; loadTotalStep needs db to be set, while the
        // other two return 0 when it is null.
        loadPrevTotalStep();

        loadTotalStep();

        loadTotalStepToday();
    }

    public void startPedometerService(int sensorType, String serviceName, String serviceBodyText){

        // The notification name and body text are saved to preferences under the
        // ANDROID_SENSOR_SERVICE keys before the service starts; the sensor type travels in the
        // intent extras.
        sharedPredManager.saveString(Constants.ANDROID_SENSOR_SERVICE.SERVICE_NAME, serviceName);
        sharedPredManager.saveString(Constants.ANDROID_SENSOR_SERVICE.SERVICE_BODY_TEXT, serviceBodyText);

        Intent intent = new Intent(getActivity(), PedometerService.class);
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.DATA_KEY.SENSOR_TYPE, sensorType);
        intent.putExtras(bundle);

        // Check Android-Oreo target Sdk
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getActivity().startService(intent);
        } else {
            // From Android O, apps in the background cannot start ordinary services, so
            // startForegroundService is used, and the platform then expects the service to call
            // startForeground shortly after.
            getActivity().startForegroundService(intent);
        }
    }

    public void stopPedometerService(){
        Intent intent = new Intent(getActivity(), PedometerService.class);
        getActivity().stopService(intent);
    }

    /**
     * Returns the step_count column of yesterday's row, or 0 if there is no row or db is not set.
     * The key comes from yesterday's local midnight: subtract one day, then zero the hour, minute,
     * second and millisecond, so 15:30 on any day maps to 00:00:00.000 of the day before.
     */
    public int getTotalStepYesterday(){
        int totalStepYesterday = 0;
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.add(Calendar.DATE, -1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long oDateMillis = c.getTimeInMillis();

        StepLog totalStepLog = (db != null) ? db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(oDateMillis)) : null;
        if(totalStepLog != null){
            totalStepYesterday = totalStepLog.getStepCount();
        }

        return totalStepYesterday;
    }

    /**
     * month is the Calendar field value, so it is zero-based, with January as 0; returns
     * step_count_today of that day's row, or 0.
     */
    public int getStepByDate(int month, int day, int year){
        int totalStep = 0;
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long oDateMillis = c.getTimeInMillis();

        StepLog totalStepLog = (db != null) ? db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(oDateMillis)) : null;
        if(totalStepLog != null){
            totalStep = totalStepLog.getStepCountToday();
        }

        return totalStep;
    }


    /**
     * Same key as getTodayTotalStep, but returns the step_count_today column instead of
     * step_count.
     */
    public int getStepToday(){
        int totalStep = 0;
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long oDateMillis = c.getTimeInMillis();

        StepLog totalStepLog = (db != null) ? db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(oDateMillis)) : null;
        if(totalStepLog != null){
            totalStep = totalStepLog.getStepCountToday();
        }

        return totalStep;
    }

    /**
     * Reads today's row and returns its step_count column; getTotalStep delegates here.
     */
    public int getTodayTotalStep(){
        int totalStepToday = 0;
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long oDateMillis = c.getTimeInMillis();

        StepLog totalStepLog = (db != null) ? db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(oDateMillis)) : null;
        if(totalStepLog != null){
            totalStepToday = totalStepLog.getStepCount();
        }

        return totalStepToday;
    }

    /**
     * Reads yesterday's row like getTotalStepYesterday, but returns step_count_today.
     */
    public int getStepYesterday(){
        int totalStep = 0;
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.add(Calendar.DATE, -1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long oDateMillis = c.getTimeInMillis();

        StepLog totalStepLog = (db != null) ? db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(oDateMillis)) : null;
        if(totalStepLog != null){
            totalStep = totalStepLog.getStepCountToday();
        }

        return totalStep;
    }

    /**
     * day counts back from today: 0 reads today's row, 1 yesterday's, 7 the row from a week ago; a
     * negative day moves forward.
     */
    public int getStepLastDay(int day){
        int totalStep = 0;
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.add(Calendar.DATE, -day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long oDateMillis = c.getTimeInMillis();

        StepLog totalStepLog = (db != null) ? db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG + Long.toString(oDateMillis)) : null;
        if(totalStepLog != null){
            totalStep = totalStepLog.getStepCountToday();
        }

        return totalStep;
    }

    public void loadPrevTotalStep(){
        prevTotalStep = getTotalStepYesterday();
        // Negative stored counts are reported as 0.
        if(prevTotalStep <= 0){
            prevTotalStep = 0;
        }
        if(ipedometerCallback!=null){
            ipedometerCallback.onLoadPrevStepCount(prevTotalStep);
        }
    }

    public void loadTotalStep(){
        int totalStepBooted = 0;
        // Looks up the row whose date column is exactly the TOTAL_STEP key string, not a day key;
        // reports 0 if it is absent.
        StepLog totalStepLog = db.getSteplogByDate(Constants.SAVE_KEY.TOTAL_STEP);
        if(totalStepLog != null){
            totalStepBooted = totalStepLog.getStepCount();
        }

        if(ipedometerCallback!=null){
            ipedometerCallback.onLoadTotalStepCount(totalStepBooted);
        }
    }

    public void loadTotalStepToday(){
        int totalStepToday = getStepToday();
        if(ipedometerCallback != null){
            ipedometerCallback.onLoadTotalStepToday(totalStepToday);
        }
    }

    /**
     * Cached value from the last loadPrevTotalStep, not a fresh database read.
     */
    public int getPrevTotalStep(){
        return prevTotalStep;
    }

    public int getTotalStep(){
        return getTodayTotalStep();
    }

    public int getTotalStepToday(){
        return getStepToday();
    }

    private void clearSharedPrefData(){
        if(sharedPref == null){
            // Opens the private preferences file named by AUP_SENSOR_PREF_KEY on the first clear
            // only.
            sharedPref = getActivity().getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY, Context.MODE_PRIVATE);
        }

        editor = sharedPref.edit();
        if(editor != null){
            // Removes only the sensor type key; commit writes synchronously.
            editor.remove(Constants.SAVE_KEY.SENSOR_TYPE);
            editor.commit();
        }
    }

    //this clears all local database data and shared preferences about pedometer
    public void clearData(){
        clearSharedPrefData();
        // Throws if called before onActivityCreated, because db is null until then.
        db.clearTable();
        prevTotalStep = 0;
    }

    public void setCallbackListener(IPedometerCallback ipedometerCallback){
        this.ipedometerCallback = ipedometerCallback;
    }
}
