/*
 * Checks the Unity-facing utility plug-in on Robolectric. Each test drives a static
 * SensorUtilsPlugin call the way a game would, then inspects what Android recorded: toasts,
 * dialogs, started activities, window flags, files and preferences. setUp builds a live activity
 * and publishes it as UnityPlayer.currentActivity before constructing the plug-in, so every static
 * call finds that activity. Debug is switched on in setUp, so traced calls also leave a toast, and
 * tests that count toasts switch it off first. Where a call's effect is posted rather than
 * immediate, the test idles the main looper before checking.
 */
package com.lorvimex.androidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorUtilsPluginTest {

  /**
   * These are the two flags immersive mode is expected to set. Masking with them ignores any other
   * system UI bits the decor view carries.
   */
  private static final int HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
  private Activity activity;

  @Before
  public void setUp() {
    // setup() takes the activity through create, start and resume, so dialogs and window calls
    // have a resumed activity to attach to.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    // The plug-in is constructed only after currentActivity is set, the same order a Unity host
    // follows.
    new SensorUtilsPlugin();
    // Debug level 1 makes traced calls show a toast as well. The debug test relies on the enable
    // message being the latest toast when it begins.
    SensorUtilsPlugin.SetDebug(1);
  }

  /**
   * Runs everything queued on the main looper, for calls whose effect is posted rather than done
   * at once.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Pops the next activity start and checks that it is a VIEW intent before returning its URI.
   * Each call consumes one recorded start.
   */
  private Uri nextViewedUrl() {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getData();
  }

  @Test
  public void debugTracesEachCallWithAToastUntilSwitchedOff() {
    assertEquals("[SensorUtilsPlugin] enable debug 1", ShadowToast.getTextOfLatestToast());
    SensorUtilsPlugin.showNativePopup("Hi", "there");
    assertEquals("showNativePopup, title: Hi message there", ShadowToast.getTextOfLatestToast());

    // With debug at 0, neither a popup nor a getter adds a toast, so the count taken before them
    // must not change.
    SensorUtilsPlugin.SetDebug(0);
    int shown = ShadowToast.shownToastCount();
    SensorUtilsPlugin.showNativePopup("Hi", "again");
    SensorUtilsPlugin.getPackageId();
    assertEquals(shown, ShadowToast.shownToastCount());
  }

  @Test
  public void toastShowsTheText() {
    SensorUtilsPlugin.showToastMessage("Level complete");
    assertEquals("Level complete", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void nativePopupShowsTitleMessageAndOk() {
    SensorUtilsPlugin.showNativePopup("Saved", "Your progress is saved");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Saved", shadowOf(dialog).getTitle());
    assertEquals("Your progress is saved", shadowOf(dialog).getMessage());
    assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
  }

  @Test
  public void ratePopupOpensTheUrlOnYesAndIsNotShownForAnInvalidUrl() {
    SensorUtilsPlugin.showRatePopup("Rate us", "Enjoying it?", "https://example.org/rate");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    // Pressing the positive button should open the URL. Idling lets a posted start run before it
    // is read back.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Uri.parse("https://example.org/rate"), nextViewedUrl());

    // An unparseable URL shows no new dialog, so the latest dialog is still the first one. Only a
    // toast names the bad value.
    SensorUtilsPlugin.showRatePopup("Rate us", "Enjoying it?", "not a url");
    assertSame(dialog, ShadowDialog.getLatestDialog());
    assertEquals("showRatePopup has invalid url please fix it! not a url", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void loadingSpinnerIsShownThenDismissed() {
    SensorUtilsPlugin.hideNativeLoading(); // before any spinner: nothing to dismiss
    SensorUtilsPlugin.showNativeLoading("Loading level", false);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof ProgressDialog);
    assertTrue(dialog.isShowing());
    SensorUtilsPlugin.hideNativeLoading();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void openUrlStartsAViewActivity() {
    SensorUtilsPlugin.openUrl("https://example.org/news");
    assertEquals(Uri.parse("https://example.org/news"), nextViewedUrl());
  }

  @Test
  public void immersiveHidesTheBarsOnlyAfterTheDelayAndOffShowsThem() {
    View decor = activity.getWindow().getDecorView();
    SensorUtilsPlugin.immersiveOn(500);
    // With a 500 ms delay the bars are still visible at 499 ms and hidden one millisecond later,
    // so the hide runs after exactly the requested delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    assertEquals(0, decor.getSystemUiVisibility() & HIDDEN);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);

    // immersiveOff is checked without idling, so it acts at once. It clears both hide flags but
    // leaves LAYOUT_STABLE set.
    SensorUtilsPlugin.immersiveOff();
    assertEquals(0, decor.getSystemUiVisibility() & HIDDEN);
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0);
  }

  @Test
  public void packageIdAndAndroidVersion() {
    assertEquals(activity.getPackageName(), SensorUtilsPlugin.getPackageId());
    assertEquals("15", SensorUtilsPlugin.getAndroidVersion());
  }

  @Test
  public void createFolderPicksPicturesOrDcimAndGivesEmptyOnFailure() throws Exception {
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    // Type 0 maps to Pictures and 1 to DCIM. Any other value, here 5, falls back to Pictures.
    assertEquals(new File(pictures, "Shots").getAbsolutePath(), SensorUtilsPlugin.createFolder("Shots", 0));
    assertTrue(new File(pictures, "Shots").isDirectory());
    assertEquals(new File(dcim, "Shots").getAbsolutePath(), SensorUtilsPlugin.createFolder("Shots", 1));
    assertEquals(new File(pictures, "Other").getAbsolutePath(), SensorUtilsPlugin.createFolder("Other", 5));
    // An existing folder gives its path again.
    assertEquals(new File(dcim, "Shots").getAbsolutePath(), SensorUtilsPlugin.createFolder("Shots", 1));

    // A plain file named blocker makes the nested directory impossible to create. The failure
    // comes back as an empty string rather than an exception.
    assertTrue(new File(pictures, "blocker").createNewFile());
    assertEquals("", SensorUtilsPlugin.createFolder("blocker/inside", 0));

    // These getters are compared with getPath, while createFolder results are compared with
    // getAbsolutePath.
    assertEquals(pictures.getPath(), SensorUtilsPlugin.getPicturePath());
    assertEquals(dcim.getPath(), SensorUtilsPlugin.getDCIMPath());
  }

  @Test
  public void stepFeaturesFollowTheDevice() {
    PackageManager pm = activity.getPackageManager();
    // Each feature is set both ways, showing that each check reads its own feature and not the
    // other one.
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, false);
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
    assertFalse(SensorUtilsPlugin.hasStepDetector());
    assertTrue(SensorUtilsPlugin.hasStepCounter());

    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, false);
    assertTrue(SensorUtilsPlugin.hasStepDetector());
    assertFalse(SensorUtilsPlugin.hasStepCounter());
  }

  @Test
  public void fullScreenModeDropsTheTitleAndGoesFullScreen() {
    // Built with create() only, so the window has not yet been made visible when fullScreenMode
    // requests its features.
    Activity fresh = Robolectric.buildActivity(Activity.class).create().get();
    new SensorUtils(fresh).fullScreenMode();
    assertTrue(fresh.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    assertTrue((fresh.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
  }

  @Test
  public void allChildrenRepeatTheGroupBeforeEachChild() {
    FrameLayout group = new FrameLayout(activity);
    FrameLayout inner = new FrameLayout(activity);
    View a = new View(activity);
    View b = new View(activity);
    View c = new View(activity);
    group.addView(a);
    group.addView(inner);
    inner.addView(b);
    inner.addView(c);

    // Traced: group holds a and inner, and inner holds b and c. The parent is repeated before each
    // child, giving group,a,group,inner, then inner,b,inner,c. A lone leaf yields just itself,
    // while an empty group yields nothing, not even itself.
    assertEquals(Arrays.asList(group, a, group, inner, b, inner, c), SensorUtils.getAllChildrenOfView(group));
    assertEquals(List.of(a), SensorUtils.getAllChildrenOfView(a));
    assertEquals(List.of(), SensorUtils.getAllChildrenOfView(new FrameLayout(activity)));
  }

  @Test
  public void sharedPrefSavesReadsAndDeletes() {
    SharedPref pref = new SharedPref(activity);
    pref.saveString("name", "Ada");
    pref.saveString("level", "3");
    // A second SharedPref on the same activity reads the value, so a save outlives the instance
    // that wrote it.
    assertEquals("Ada", new SharedPref(activity).getSaveString("name"));
    pref.deleteSaveString("name");
    // A deleted key reads back as null, and deleting one key leaves the others in place.
    assertNull(pref.getSaveString("name"));
    assertEquals("3", pref.getSaveString("level"));
    pref.deleteAll();
    assertNull(pref.getSaveString("level"));
  }
}
