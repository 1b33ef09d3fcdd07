/*
 * The start: does Unity's part and no more, on Robolectric. It sets UnityPlayer.currentActivity,
 * creates both plug-ins, calls their static methods as a game would and prints what comes back.
 * Where Android and the device act (starting the service, the step counter), it does only that:
 * the readings come from -Dsteps=1200,1230,1300 and every value printed is the plug-in's own.
 * Run it with: mvn -q test -Dtest=UnityHostExample -Dsteps=1200,1230,1300
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import com.lorvimex.androidplugin.utils.SensorUtilsPlugin;
import com.lorvimex.androidsensor.pedometer.IPedometerCallback;
import com.lorvimex.androidsensor.pedometer.PedometerPlugin;
import com.lorvimex.androidsensor.pedometer.PedometerService;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** The game's callback: prints every call it gets. */
    static class GameCallback implements IPedometerCallback {
        public void onActivityCreated() { System.out.println("  callback onActivityCreated"); }
        public void onStepCount(int totalStep) { System.out.println("  callback onStepCount " + totalStep); }
        public void onStepCountToday(int stepToday) { System.out.println("  callback onStepCountToday " + stepToday); }
        public void onStepDetect() { System.out.println("  callback onStepDetect"); }
        public void onLoadTotalStepToday(int n) { System.out.println("  callback onLoadTotalStepToday " + n); }
        public void onLoadPrevStepCount(int n) { System.out.println("  callback onLoadPrevStepCount " + n); }
        public void onLoadTotalStepCount(int n) { System.out.println("  callback onLoadTotalStepCount " + n); }
    }

    private static void androidRunsPostedWork() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playAsUnity() {
        // The device: it has a step counter.
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(stepCounter);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);

        // Unity: the game's activity, then the plug-ins.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new SensorUtilsPlugin();
        new PedometerPlugin();

        System.out.println("SensorUtilsPlugin.getPackageId: " + SensorUtilsPlugin.getPackageId());
        System.out.println("SensorUtilsPlugin.getAndroidVersion: " + SensorUtilsPlugin.getAndroidVersion());
        System.out.println("SensorUtilsPlugin.hasStepCounter: " + SensorUtilsPlugin.hasStepCounter());
        System.out.println("SensorUtilsPlugin.hasStepDetector: " + SensorUtilsPlugin.hasStepDetector());
        System.out.println("SensorUtilsPlugin.createFolder(\"GameShots\", 1): " + SensorUtilsPlugin.createFolder("GameShots", 1));

        System.out.println("PedometerPlugin.init + setCallbackListener:");
        PedometerPlugin.init();
        PedometerPlugin.setCallbackListener(new GameCallback());
        androidRunsPostedWork();

        PedometerPlugin.startPedometerService(0, "Pedometer", "Counting your steps");
        androidRunsPostedWork();

        // Android: start the service from the intent the plug-in sent.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<PedometerService> service =
                Robolectric.buildService(PedometerService.class, started).create().startCommand(0, 1);

        // The device: the step counter's readings, delivered to whoever listens.
        String steps = System.getProperty("steps", "1200,1230,1300");
        for (String reading : steps.split(",")) {
            System.out.println("step counter reads " + reading.trim() + ":");
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setValues(new float[] {Float.parseFloat(reading.trim())})
                    .setTimestamp(System.nanoTime()).build());
            androidRunsPostedWork();
        }

        System.out.println("PedometerPlugin.getStepToday: " + PedometerPlugin.getStepToday());
        System.out.println("PedometerPlugin.getTotalStep: " + PedometerPlugin.getTotalStep());
        System.out.println("PedometerPlugin.getTotalStepToday: " + PedometerPlugin.getTotalStepToday());
        System.out.println("PedometerPlugin.getStepYesterday: " + PedometerPlugin.getStepYesterday());
        System.out.println("PedometerPlugin.getTotalStepYesterday: " + PedometerPlugin.getTotalStepYesterday());
        System.out.println("PedometerPlugin.getPrevTotalStep: " + PedometerPlugin.getPrevTotalStep());

        PedometerPlugin.stopPedometerService();
        androidRunsPostedWork();
        // Android: the stopped service is destroyed.
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        System.out.println("PedometerPlugin.stopPedometerService: service stopped, listening: "
                + shadowOf(sensorManager).hasListener(service.get()));
    }
}
