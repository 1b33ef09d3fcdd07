/*
 * Drives the pedometer plug-in end to end on Robolectric. The game's calls go through
 * PedometerPlugin, the service they start is built from the intent Android recorded, and sensor
 * readings are fed straight into that service's onSensorChanged. Tests share state through
 * DatabaseHandler rows, seeded before starting with per-day keys and the total-step key, and
 * through the Game callback, which records each notification in order. startGame must run before
 * callbacks are read, and the helpers idle the main looper after each plug-in call or reading so
 * posted work is done before assertions.
 */
package com.lorvimex.androidsensor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * RateShadow is installed for every test in this class, so every sensor registration's rate is
 * captured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PedometerPluginTest.RateShadow.class)
public class PedometerPluginTest {

  /** Records the rate of each sensor registration, which Robolectric's own shadow drops. */
  @Implements(SensorManager.class)
  public static class RateShadow extends ShadowSensorManager {
    /**
     * Static because Robolectric creates the shadow itself. setUp clears it so each test sees only
     * its own registrations.
     */
    static final List<Integer> rates = new ArrayList<>();

    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
      rates.add(rate);
      // Delegating keeps Robolectric's listener tracking, which the hasListener checks depend on.
      return super.registerListener(listener, sensor, rate);
    }
  }

  /** The game's callback: remembers each call as "name value". */
  static class Game implements IPedometerCallback {
    final List<String> calls = new ArrayList<>();
    public void onActivityCreated() { calls.add("onActivityCreated"); }
    public void onStepCount(int n) { calls.add("onStepCount " + n); }
    public void onStepCountToday(int n) { calls.add("onStepCountToday " + n); }
    public void onStepDetect() { calls.add("onStepDetect"); }
    public void onLoadTotalStepToday(int n) { calls.add("onLoadTotalStepToday " + n); }
    public void onLoadPrevStepCount(int n) { calls.add("onLoadPrevStepCount " + n); }
    public void onLoadTotalStepCount(int n) { calls.add("onLoadTotalStepCount " + n); }
    String last(String name) {
      // Searches from the end, so it returns the newest call. Matching on the name plus a space
      // keeps onStepCount from matching onStepCountToday. Returns null when the name never
      // occurred.
      for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).startsWith(name + " ")) return calls.get(i);
      return null;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final Game game = new Game();
  private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  /**
   * Both sensors are added in setUp, so the service finds a counter and a detector to register on.
   */
  private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
  private final Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
  /**
   * A fresh handle on the application's store, so it sees the rows the service writes.
   */
  private DatabaseHandler db;

  @Before
  public void setUp() {
    // The list is static, so rates left by the previous test must be cleared.
    RateShadow.rates.clear();
    shadowOf(sensorManager).addSensor(counter);
    shadowOf(sensorManager).addSensor(detector);
    db = new DatabaseHandler(app);
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    new PedometerPlugin();
  }

  /**
   * Calls init, then setCallbackListener, then idles. The load callbacks and onActivityCreated are
   * checked only after the looper has run.
   */
  private void startGame() {
    PedometerPlugin.init();
    PedometerPlugin.setCallbackListener(game);
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Builds the storage key for a day: STEP_LOG followed by local midnight in milliseconds,
   * daysBack days before today (0 is today, 1 is yesterday). Zeroing the fields below the day
   * gives the same key at any time of day. It must match the key the service writes, as the
   * readings test checks.
   */
  private static String dayKey(int daysBack) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, -daysBack);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return Constants.SAVE_KEY.STEP_LOG + c.getTimeInMillis();
  }

  /** Starts the service the way Android would from the intent the last start sent. */
  private ServiceController<PedometerService> runStartedService() {
    Intent intent = shadowOf(app).getNextStartedService();
    // Fails early if the last start was not for PedometerService. startCommand passes flags 0 and
    // start id 1.
    assertEquals(PedometerService.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildService(PedometerService.class, intent).create().startCommand(0, 1);
  }

  private ServiceController<PedometerService> startService(int sensorType) {
    // sensorType selects the sensor rate. startGame must already have run so a listener receives
    // the callbacks.
    PedometerPlugin.startPedometerService(sensorType, "Walking", "Counting your steps");
    idle();
    return runStartedService();
  }

  private void read(PedometerService service, int steps) {
    // Feeds one cumulative step-counter reading straight to the service, bypassing the sensor
    // manager, then idles so the callbacks are delivered.
    service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(counter)
        .setValues(new float[] {steps}).setTimestamp(1).build());
    idle();
  }

  /** Yesterday ended at a total of 5000 and the counter now reads 5300. */
  private PedometerService serviceAfter300StepsToday() {
    // Yesterday's row holds a total of 5000, so a reading of 5300 leaves 300 for today.
    db.addSteplog(new StepLog(dayKey(1), 5000, 0));
    startGame();
    PedometerService service = startService(0).get();
    read(service, 5300);
    return service;
  }

  @Test
  public void debugTracesCallsWithToastsUntilSwitchedOff() {
    PedometerPlugin.SetDebug(5);
    assertEquals("[PedometerPlugin] enable debug 5", ShadowToast.getTextOfLatestToast());
    startGame();
    assertEquals("[PedometerPlugin] setCallbackListener", ShadowToast.getTextOfLatestToast());

    PedometerPlugin.SetDebug(0);
    int shown = ShadowToast.shownToastCount();
    PedometerPlugin.loadTotalStep();
    PedometerPlugin.getStepToday();
    assertEquals(shown, ShadowToast.shownToastCount());
    PedometerPlugin.SetDebug(1);
  }

  @Test
  public void initLoadsStoredTotalsThenReportsActivityCreated() {
    // Seeded values are yesterday's total 5000, the total row 5300 and today's 300. init reports
    // them as previous total, total and today in that order, then onActivityCreated.
    db.addSteplog(new StepLog(dayKey(1), 5000, 700));
    db.addSteplog(new StepLog(Constants.SAVE_KEY.TOTAL_STEP, 5300, 0));
    db.addSteplog(new StepLog(dayKey(0), 5300, 300));

    startGame();

    assertEquals(List.of("onLoadPrevStepCount 5000", "onLoadTotalStepCount 5300",
        "onLoadTotalStepToday 300", "onActivityCreated"), game.calls);
  }

  @Test
  public void startRunsTheServiceInTheForegroundAtTheChosenRate() {
    startGame();
    PedometerService service = startService(3).get();

    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Walking", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Counting your steps", notification.extras.getString(Notification.EXTRA_TEXT));
    // Sensor type 3 registers both the counter and the detector at SENSOR_DELAY_NORMAL.
    assertTrue(shadowOf(sensorManager).hasListener(service, counter));
    assertTrue(shadowOf(sensorManager).hasListener(service, detector));
    assertEquals(List.of(SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL), RateShadow.rates);

    // A sensor type outside 0..3 falls back to the fastest rate.
    RateShadow.rates.clear();
    // A second start builds a fresh service instance from the new intent.
    startService(7);
    assertEquals(List.of(SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_FASTEST), RateShadow.rates);
  }

  @Test
  public void readingsAreStoredUnderTodayAndReachTheGame() {
    startGame();
    PedometerService service = startService(0).get();

    // With no row for yesterday the whole reading counts as today; with one, its total is taken off.
    read(service, 300);
    assertEquals("onStepCountToday 300", game.last("onStepCountToday"));
    // Yesterday's row is added between readings, so the second reading is measured against a total
    // of 1000: 1250 minus 1000 gives 250 for today.
    db.addSteplog(new StepLog(dayKey(1), 1000, 400));
    read(service, 1250);
    assertEquals("onStepCount 1250", game.last("onStepCount"));
    assertEquals("onStepCountToday 250", game.last("onStepCountToday"));
    assertEquals(250, PedometerPlugin.getStepToday());
    assertEquals(250, PedometerPlugin.getTotalStepToday());
    assertEquals(1250, PedometerPlugin.getTotalStep());
    // Today's row stores the raw total of 1250, not the difference of 250.
    assertEquals(1250, db.getSteplogByDate(dayKey(0)).getStepCount());

    // A detector event produces exactly one onStepDetect and no count.
    service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(detector)
        .setValues(new float[] {1}).setTimestamp(2).build());
    idle();
    assertEquals(1, Collections.frequency(game.calls, "onStepDetect"));
  }

  @Test
  public void aCounterRestartKeepsTheTotalsGrowing() {
    // 300 steps today, then the device restarts and the counter reads 0.
    PedometerService service = serviceAfter300StepsToday();
    // loadHasReset reads 0 until a restart is seen.
    assertEquals(0, service.loadHasReset());

    // Traced: the reading drops from 5300 to 0, so the reset flag becomes 1 and the total holds at
    // 5300. The next reading of 20 is added on top, giving 5320 in all, and 5320 minus yesterday's
    // 5000 gives 320 today.
    read(service, 0);
    assertEquals(1, service.loadHasReset());
    assertEquals("onStepCount 5300", game.last("onStepCount"));
    read(service, 20);
    assertEquals("onStepCount 5320", game.last("onStepCount"));
    assertEquals("onStepCountToday 320", game.last("onStepCountToday"));
    assertEquals(5320, service.loadTotalStep());
  }

  @Test
  public void aRestartSeenAtANonzeroReadingKeepsTheTotalsGrowing() {
    PedometerService service = serviceAfter300StepsToday();
    // 20 is below the last reading of 5300, so it is treated as a restart and added on top, giving
    // 5320.
    read(service, 20);
    assertEquals("onStepCount 5320", game.last("onStepCount"));
    assertEquals("onStepCountToday 320", game.last("onStepCountToday"));

    // After a boot the first reading is already above zero.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    PedometerService boot = runStartedService().get();
    read(boot, 15);
    assertEquals(5335, PedometerPlugin.getTotalStep());
    assertEquals(335, PedometerPlugin.getStepToday());
  }

  @Test
  public void gettersAndLoadsReadTheStoredDays() {
    db.addSteplog(new StepLog(dayKey(1), 8000, 600));
    db.addSteplog(new StepLog(dayKey(3), 7000, 450));
    db.addSteplog(new StepLog(dayKey(0), 8100, 100));
    db.addSteplog(new StepLog(Constants.SAVE_KEY.TOTAL_STEP, 8100, 0));
    startGame();

    // getPrevTotalStep gives yesterday's total of 8000, not day 3's. Day 3's 450 is reached both
    // by offset and by date, with the month passed as Calendar's zero-based value. Day 2 has no
    // row, so it reads 0.
    assertEquals(600, PedometerPlugin.getStepYesterday());
    assertEquals(8000, PedometerPlugin.getTotalStepYesterday());
    assertEquals(8000, PedometerPlugin.getPrevTotalStep());
    assertEquals(450, PedometerPlugin.getStepLastDay(3));
    Calendar threeDaysAgo = Calendar.getInstance();
    threeDaysAgo.add(Calendar.DATE, -3);
    assertEquals(450, PedometerPlugin.getStepByDate(threeDaysAgo.get(Calendar.MONTH),
        threeDaysAgo.get(Calendar.DAY_OF_MONTH), threeDaysAgo.get(Calendar.YEAR)));
    assertEquals(0, PedometerPlugin.getStepLastDay(2));

    // The rows are replaced after init, and the three loads report the new values, so each load
    // reads the store when called. Their callbacks are checked without idling.
    game.calls.clear();
    db.clearTable();
    db.addSteplog(new StepLog(dayKey(1), 9000, 0));
    db.addSteplog(new StepLog(Constants.SAVE_KEY.TOTAL_STEP, 9050, 0));
    db.addSteplog(new StepLog(dayKey(0), 9050, 50));
    PedometerPlugin.loadPrevTotalStep();
    PedometerPlugin.loadTotalStep();
    PedometerPlugin.loadTotalStepToday();
    assertEquals(List.of("onLoadPrevStepCount 9000", "onLoadTotalStepCount 9050",
        "onLoadTotalStepToday 50"), game.calls);
  }

  @Test
  public void stopUnregistersTheSensorsAndClearDataWipesTheLog() {
    startGame();
    ServiceController<PedometerService> controller = startService(2);
    read(controller.get(), 42);

    // Stopping only records a stop request. Destroying the controller does what Android would do
    // next, after which the service has no listener left.
    PedometerPlugin.stopPedometerService();
    idle();
    assertEquals(PedometerService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    controller.destroy();
    assertFalse(shadowOf(sensorManager).hasListener(controller.get()));

    // clearData empties the step log and removes the saved sensor type from the plug-in's
    // preferences.
    PedometerPlugin.clearData();
    idle();
    assertEquals(0, db.getSteplogsCount());
    assertFalse(app.getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY, 0)
        .contains(Constants.SAVE_KEY.SENSOR_TYPE));
  }

  @Test
  public void bootAndStickyRestartsCountWithoutBroadcasting() {
    startGame();
    startService(2);
    RateShadow.rates.clear();

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    ServiceController<PedometerService> boot = runStartedService();
    // A boot start registers at FASTEST even though type 2 was saved, and the instance begins
    // flagged as reset. Readings 0 then 15 give a total of 15, and the game gets no onStepCount.
    assertEquals(List.of(SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_FASTEST), RateShadow.rates);
    assertEquals(1, boot.get().loadHasReset());
    read(boot.get(), 0);
    read(boot.get(), 15);
    assertEquals(15, PedometerPlugin.getTotalStep());
    assertNull(game.last("onStepCount"));

    // The system restarts a killed sticky service with a null intent and the saved sensor type.
    RateShadow.rates.clear();
    // A null intent comes with a system restart. The saved type 2 is read back and both sensors
    // register at SENSOR_DELAY_UI. This instance also counts silently: a reading of 30 sets the
    // total to 30 and sends no onStepCount.
    PedometerService restarted = Robolectric.buildService(PedometerService.class).create().get();
    assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
    assertEquals(List.of(SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI), RateShadow.rates);
    read(restarted, 30);
    assertEquals(30, PedometerPlugin.getTotalStep());
    assertNull(game.last("onStepCount"));
  }
}
