/*
 * Drives the launcher activity and MyService under Robolectric and checks what a user would see.
 * launch and start open the app, and createStartedService takes the service intent the app sent
 * and builds the service from it. fix then feeds simulated GPS fixes through the shadow
 * LocationManager and drains the main looper, so the screen and service have reacted before the
 * test reads them. set writes the default shared preferences, which the app reads on the next fix.
 * Each test then checks the readout text, toasts, the service's media player, the wake lock and
 * the started or stopped service intents.
 */
package com.velmevio.gps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsAppTest {
    /**
     * JUnit builds a new instance for each test, so these handles and step start fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Kept so tests can step the activity through pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> screenController;
    private MainActivity activity;
    private ServiceController<MyService> service;

    @Before
    public void registerAlarmSound() {
        // ShadowMediaPlayer plays a data source only once media info is registered for it, so the
        // alarm sound's resource URI gets a 600_000 length and no preparation delay here.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.velmevio.gps/" + R.raw.alarmrad1),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    @After
    public void clearPermissionDelegate() {
        // The permission test installs a delegate that would otherwise stay active for later
        // tests.
        ActivityCompat.setPermissionCompatDelegate(null);
    }

    /** Opens the launcher activity as the launcher does. */
    private void launch() {
        // Resolves the MAIN/LAUNCHER activity from the manifest, so launch follows whatever
        // activity that names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and makes the window visible.
        screenController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = screenController.get();
    }

    /** Grants the location permissions, opens the app and creates the service it started. */
    private void start() {
        // Granted before launch, so the permission request path is skipped.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        launch();
        createStartedService();
    }

    private void createStartedService() {
        // Takes the intent off the started-services queue, so a later call sees only services
        // started after this one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services itself, so the test builds one from the intent
        // and delivers the start command with flags 0 and start id 1.
        service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    }

    private void fix(double lat, double lng, double alt, float speed, float bearing) {
        // Advances the main looper clock by 2 s, so each fix carries a later elapsed-realtime
        // stamp than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(alt);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs the callbacks the fix queued on the main looper, so the service and screen have
        // handled it before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int step;

    /** A fix about 11 m north of the one before. */
    private void move(double alt, float speed, float bearing) {
        // With step starting at 0 in each test, the first move lands on 48.0001 and the next on
        // 48.0002; each 0.0001° of latitude is about 11.1 m.
        fix(48.0 + ++step * 0.0001, 11.0, alt, speed, bearing);
    }

    private String screen() {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    private void set(String... keysAndValues) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            // "on" is stored as a boolean, and every other value, numbers included, is stored as a
            // string, for example "500".
            if (value.equals("on")) {
                editor.putBoolean(keysAndValues[i], true);
            } else {
                editor.putString(keysAndValues[i], value);
            }
        }
        // commit writes synchronously, so the next fix already sees the new values.
        editor.commit();
    }

    private boolean sounding() {
        // mPlayer stays null until the first alarm creates it.
        return service.get().mPlayer != null && service.get().mPlayer.isPlaying();
    }

    /** Whether the toast was shown since the last call. */
    private boolean toasted(String text) {
        boolean shown = ShadowToast.showedToast(text);
        // Clears the recorded toasts, so the next call reports only toasts shown after this one.
        ShadowToast.reset();
        return shown;
    }

    private void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the label, ignoring case; get(0) throws if nothing
        // matches.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void startShowsToolbarKeepsScreenOnAndStartsService() {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Lets the toolbar finish building its menu before the test looks up the exit item.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.action_exit));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The wake lock is held only while the activity is visible: released on stop, taken again
        // on restart and resume.
        screenController.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        screenController.restart().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutPermissionAsksForBothAndOpensLocationSettings() {
        List<String> asked = new ArrayList<>();
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                assertEquals(200, requestCode);
                asked.add(permissions[0]);
                return true;
            }

            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        launch();
        assertEquals(List.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked);
        // After asking, the app also opens the location source settings for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void fixShowsReadoutInDefaultUnits() {
        start();
        fix(48.0, 11.0, 0, 0, 0);
        fix(48.001, 11.0, 100.5, 10, 45.5f);
        // 0.001° of latitude is 3.6 seconds (0.001 × 3600) and about 111.19 m, shown rounded to
        // 111 m as distance and to two places as radius; 10 m/s times 3.6 gives 36.0 km/h.
        assertEquals("Latitude: 48º0'3.600\"\nLongitude: 11º0'0.000\"\n \nAltitude: 100.5 m\nSpeed: 36.0 km/h\n"
                + "Direction: 45.5º\nDistance: 111 m\nRadius: 111.19 m", screen());
        // Six steps of 1.67 m add 10 m, not 6.
        for (int i = 1; i <= 6; i++) {
            fix(48.001 + i * 0.000015, 11.0, 0, 0, 0);
        }
        // 111 m and six steps of about 1.67 m give 121 m.
        assertTrue(screen(), screen().contains("Distance: 121 m"));
    }

    @Test
    public void readoutFollowsUnitSettings() {
        start();
        set("location", "decimal", "altitude", "ft", "speed", "mph");
        // The new units apply to the readout from this fix on.
        fix(48.0, 11.0, 0, 0, 0);
        fix(48.001, 11.0, 100, 10, 0);
        // 100 m × 3.28084 is 328.1 ft and 10 m/s × 2.23694 is 22.4 mph. Distance and radius follow
        // the altitude unit: 364.2 ft is the rounded 111 m converted, while 364.8 ft comes from
        // 111.19 m.
        assertEquals("Latitude: 48.001\nLongitude: 11.0\n \nAltitude: 328.1 ft\nSpeed: 22.4 mph\n"
                + "Direction: 0º\nDistance: 364.2 ft\nRadius: 364.8 ft", screen());
        set("location", "degree", "speed", "ms");
        fix(48.0, -0.5, 0, 10, 0);
        // 0.5° is 30 minutes, and the minus sign stays even though the whole degrees are zero.
        assertTrue(screen(), screen().contains("Longitude: -0º30'0.000\""));
        assertTrue(screen().contains("Speed: 10.0 m/s"));
    }

    @Test
    public void radiusAlarmSoundsOutsideAndStopsInsideAfterTwoAlarms() {
        start();
        set("enradiusalarm", "on");
        fix(48.0, 11.0, 0, 0, 0);
        // The first fix raises no radius alarm; one 111 m away does.
        assertFalse(toasted("Radius Alarm Enable!!!"));
        fix(48.001, 11.0, 0, 0, 0);
        assertTrue(toasted("Radius Alarm Enable!!!"));
        assertTrue(sounding());
        fix(48.0, 11.0, 0, 0, 0);
        // Coming back inside does not silence the first alarm.
        assertTrue(sounding());
        fix(48.001, 11.0, 0, 0, 0);
        fix(48.0, 11.0, 0, 0, 0);
        // After a second alarm, returning inside stops the sound.
        assertFalse(sounding());
    }

    @Test
    public void altitudeAlarmReadsItsLimitInFeet() {
        start();
        set("enaltalarm", "on", "altitude", "ft", "altalarm", "500");
        // The 500 ft limit is 152.4 m, so 160 m is over it and 150 m is under.
        move(160, 0, 0);
        assertTrue(toasted("Altitude Alarm Enable!!!"));
        assertTrue(sounding());
        move(160, 0, 0);
        assertTrue(toasted("Altitude Alarm Enable!!!"));
        move(150, 0, 0);
        assertFalse(toasted("Altitude Alarm Enable!!!"));
        assertFalse(sounding());
    }

    @Test
    public void speedAlarmConvertsItsLimitFromTheSpeedUnit() {
        start();
        set("enspdalarm", "on", "speedalarm", "36", "speed", "kmh");
        // 36 km/h is 10 m/s, so 9.9 m/s stays quiet and 10.1 m/s alarms.
        move(0, 9.9f, 0);
        assertFalse(toasted("Speed Alarm Enable!!!"));
        move(0, 10.1f, 0);
        assertTrue(toasted("Speed Alarm Enable!!!"));
        set("speedalarm", "30", "speed", "mph");
        // 30 mph is about 13.41 m/s, between 13.3 and 13.5.
        move(0, 13.3f, 0);
        assertFalse(toasted("Speed Alarm Enable!!!"));
        move(0, 13.5f, 0);
        assertTrue(toasted("Speed Alarm Enable!!!"));
        set("speed", "kn");
        // The limit stays 30 but is now read as knots, about 15.43 m/s, between 15.3 and 15.5.
        move(0, 15.5f, 0);
        assertTrue(toasted("Speed Alarm Enable!!!"));
        assertTrue(sounding());
        move(0, 15.3f, 0);
        assertFalse(toasted("Speed Alarm Enable!!!"));
        assertFalse(sounding());
    }

    @Test
    public void distanceAlarmSoundsOverItsLimitInFeet() {
        start();
        set("endistalarm", "on", "altitude", "ft", "distalarm", "300");
        // 300 ft is 91.44 m; 48.0008 is about 89 m away and stays quiet, 48.001 is about 111 m
        // away and alarms.
        fix(48.0, 11.0, 0, 0, 0);
        fix(48.0008, 11.0, 0, 0, 0);
        assertFalse(toasted("Distance Alarm Enable!!!"));
        fix(48.001, 11.0, 0, 0, 0);
        assertTrue(toasted("Distance Alarm Enable!!!"));
        assertTrue(sounding());
    }

    @Test
    public void directionAlarmsSoundOutsideTheirLimits() {
        start();
        set("endiralarm", "on");
        // The default arc runs from 330 across north to 30.
        move(0, 0, 350);
        assertEquals(0, ShadowToast.shownToastCount());
        move(0, 0, 300);
        // showedToast does not reset, so the following toasted call checks the same fix's toasts
        // before clearing them.
        assertTrue(ShadowToast.showedToast("Left Direction Alarm Enable!!!"));
        assertFalse(toasted("Right Direction Alarm Enable!!!"));
        assertTrue(sounding());
        // Bearing 10 is back inside the arc, which stops the sound.
        move(0, 0, 10);
        assertFalse(sounding());
        move(0, 0, 100);
        assertTrue(ShadowToast.showedToast("Right Direction Alarm Enable!!!"));
        assertFalse(toasted("Left Direction Alarm Enable!!!"));
        assertTrue(sounding());
        move(0, 0, 20);
        assertFalse(sounding());
    }

    @Test
    public void gpsOffAsksToTurnItOn() {
        start();
        // Disabling the provider reaches the app's listener once the looper runs.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasted("The GPS sensor is off... Please enable it to works..."));
    }

    private Intent nextOpened() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpenSetup1WhoseChangesShowOnTheNextFix() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings item opens Setup1, built here from the intent the activity sent.
        Setup1 setup = Robolectric.buildActivity(Setup1.class, nextOpened()).setup().get();
        for (String key : new String[] {"location", "altitude", "speed", "enradiusalarm", "radiusalarm",
                "enaltalarm", "altalarm", "enspdalarm", "speedalarm", "endistalarm", "distalarm", "endiralarm",
                "dirleftalarm", "dirrightalarm"}) {
            assertNotNull(key, setup.findPreference(key));
        }
        ((ListPreference) setup.findPreference("speed")).setValue("kn");
        ((CheckBoxPreference) setup.findPreference("enspdalarm")).setChecked(true);
        // 16 m/s × 1.94384 is 31.1 kn, and with no speedalarm value set this speed still raises
        // the alarm.
        move(0, 16, 0);
        assertTrue(screen(), screen().contains("Speed: 31.1 kn"));
        assertTrue(toasted("Speed Alarm Enable!!!"));
    }

    @Test
    public void shareSendsMapsLinkOfLastFix() {
        start();
        fix(48.001, 11.0, 0, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = nextOpened();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text puts latitude and longitude joined by "+"
        // into the maps query.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://maps.google.com/maps?q=48.001+11.0\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        About about = Robolectric.buildActivity(About.class, nextOpened()).setup().get();
        ArrayList<View> found = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(found, "GPS 1.02", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void exitAndBackStopServiceReleaseWakeLockAndClose() {
        // The test runs once through the exit menu item and once through back, each time on a
        // fresh launch and service.
        for (boolean exit : new boolean[] {true, false}) {
            start();
            if (exit) {
                shadowOf(activity).clickMenuItem(R.id.action_exit);
            } else {
                activity.onBackPressed();
            }
            assertEquals(MyService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void buttonsStartStopAndResetTracking() {
        start();
        click("Start");
        // Start sends a new start intent for MyService, and the test consumes it here.
        assertEquals(MyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        fix(48.0, 11.0, 0, 0, 0);
        fix(48.001, 11.0, 0, 0, 0);
        click("Reset");
        // Reset stops the service and starts it again, so the test destroys the old instance and
        // builds the new one from the next start intent.
        assertEquals(MyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        createStartedService();
        // Clears earlier broadcasts so the count below covers this one fix.
        shadowOf(app).clearBroadcastIntents();
        set("enaltalarm", "on");
        fix(48.002, 11.0, 600, 0, 0);
        // After Reset, distance and radius restart from zero.
        assertTrue(screen(), screen().endsWith("Distance: 0 m\nRadius: 0 m"));
        // A 600 m altitude with the altitude alarm on sends exactly one broadcast and starts the
        // sound.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertTrue(sounding());
        click("Stop");
        assertNotNull(shadowOf(app).getNextStoppedService());
        MediaPlayer sound = service.get().mPlayer;
        service.destroy();
        // Destroying the stopped service leaves its player in the END state, the state after
        // release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        String shown = screen();
        fix(48.003, 11.0, 0, 0, 0);
        // Once the service is stopped, new fixes no longer change the readout.
        assertEquals(shown, screen());
    }
}
