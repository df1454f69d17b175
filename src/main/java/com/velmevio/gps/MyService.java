/*
 * Runs in the background as a started service and watches GPS fixes to raise sound and toast
 * alarms, then passes each fix on to the app. onCreate stores the default preferences, then
 * registers a listener with the GPS provider, but only when both location permissions are granted.
 * On each fix, the listener rereads every threshold from the preferences and converts it to metres
 * or m/s. It then checks radius, altitude, speed, distance travelled and bearing, and sends a
 * broadcast within the package. All alarms share one MediaPlayer, and onDestroy unregisters the
 * listener and stops that player.
 */
package com.velmevio.gps;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class MyService extends Service {
  Location location;
  /**
   * Total path length in metres, summed over consecutive fixes and never reset while the service
   * lives.
   */
  private double dist = 0;
  private double radius = 0;
  private double setup_radius_alarm = 30, setup_speed_alarm = 30,
    setup_dist_alarm = 300, setup_alt_alarm = 500,
    setup_ldir_alarm = 330, setup_rdir_alarm = 30;
  private String SpeedFormat, altdistFormat;
  Boolean alarmst, alarmspeed, alarmstd, alarmalt, alarmdir;
  // Create binding of preference manager to get contextual and stored
  // preferences
  private SharedPreferences SP;
  /**
   * Copy of the previous fix, used only to add the next segment to dist.
   */
  private Location last;
  private final MyLocationListener listener = new MyLocationListener();

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before the listener is registered, because every fix reads its thresholds through SP.
    SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    // check for location permission granted
    if (ActivityCompat.checkSelfPermission(this,
      Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      && ActivityCompat
      .checkSelfPermission(this,
        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

      // Acquire a reference to the system Location Manager
      locationManager = (LocationManager)
        getSystemService(Context.LOCATION_SERVICE);

      // Register the listener with the Location Manager to receive
      // location updates
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
        MINIMUM_TIME_BETWEEN_UPDATES,
        MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, listener
      );

      location = locationManager
        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

    }
  }

  private class MyLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
      // Android reports speed in m/s, altitude in metres and bearing in degrees, so each threshold
      // below is converted to those units.
      double lng = location.getLongitude();
      double lat = location.getLatitude();
      double spd = location.getSpeed();
      double alt = location.getAltitude();
      double dir = location.getBearing();
      // The first fix becomes the reference point for the radius alarm
      if (savelocb && (location != null)) {
        latA = lat;
        lngA = lng;
        savelocb = false;
      }
      Location locationA = new Location("point A");
      locationA.setLatitude(latA);
      locationA.setLongitude(lngA);
      // Distance in metres from the first fix stored in latA/lngA.
      radius = location.distanceTo(locationA);

      String stringradius =
        SP.getString("radiusalarm", "30");
      altdistFormat =
        SP.getString("altitude", "mts");
      // Double.valueOf throws NumberFormatException if the stored text isn't a number.
      setup_radius_alarm = Double.valueOf(stringradius);
      alarmst = SP.getBoolean("enradiusalarm",
        false);
      // Convert Imperial to Metric for comparison purpose
      if (altdistFormat.equalsIgnoreCase("ft")) {
        // For example, 100 ft becomes 30.48 m.
        setup_radius_alarm = Double.valueOf(stringradius)
          * 0.3048;
      }

      if (radius > setup_radius_alarm && (alarmst)) {
        Toast.makeText(MyService.this,
          "Radius Alarm Enable!!!",
          Toast.LENGTH_SHORT).show();
        stopPlaying();
        mPlayer = MediaPlayer.create(MyService.this,
          R.raw.alarmrad1);
        mPlayer.start();

        // Counts consecutive fixes outside the radius; the stop below only fires once this is
        // above 1, so a single excursion leaves its sound playing.
        radiusAlarmCount++;

      }

      if (radius < setup_radius_alarm && (radiusAlarmCount > 1)) {
        stopPlaying();
        radiusAlarmCount = 0;
      }

      String stringalt =
        SP.getString("altalarm", "500");
      altdistFormat = SP.getString("altitude", "mts");
      setup_alt_alarm = Double.valueOf(stringalt);
      if (altdistFormat.equalsIgnoreCase("ft")) {
        setup_alt_alarm = Double.valueOf(stringalt) * 0.3048;
      }
      alarmalt = SP.getBoolean("enaltalarm",
        false);
      if (alt > setup_alt_alarm) {
        if (alarmalt) {
          Toast.makeText(MyService.this,
            "Altitude Alarm Enable!!!",
            Toast.LENGTH_SHORT).show();
          stopPlaying();
          mPlayer = MediaPlayer.create(MyService.this,
            R.raw.alarmrad1);
          mPlayer.start();
          altAlarmCount++;
        }
      }
      if (alt < setup_alt_alarm && (altAlarmCount > 1)) {
        stopPlaying();
        altAlarmCount = 0;
      }
      String stringspeed =
        SP.getString("speedalarm", "30");
      setup_speed_alarm = Double.valueOf(stringspeed);
      alarmspeed = SP.getBoolean("enspdalarm",
        false);
      SpeedFormat = SP.getString("speed",
        "ms");

      if (SpeedFormat.equalsIgnoreCase("kmh")) {
        // To m/s
        setup_speed_alarm = Double.valueOf(stringspeed) * 0.2777777777777778;
      }
      if (SpeedFormat.equalsIgnoreCase("mph")) {
        setup_speed_alarm = Double.valueOf(stringspeed) * 0.44704;
      }
      if (SpeedFormat.equalsIgnoreCase("kn")) {
        setup_speed_alarm = Double.valueOf(stringspeed) * 0.51444444444;
      }

      if (spd > setup_speed_alarm) {
        if (alarmspeed) {
          Toast.makeText(MyService.this,
            "Speed Alarm Enable!!!",
            Toast.LENGTH_SHORT).show();
          stopPlaying();
          mPlayer = MediaPlayer.create(MyService.this,
            R.raw.alarmrad1);
          mPlayer.start();
          speedAlarmCount++;
        }
      }
      if (spd < setup_speed_alarm && (speedAlarmCount > 1)) {
        stopPlaying();
        speedAlarmCount = 0;
      }

      // The first fix has no predecessor, so it adds nothing to dist.
      if (last != null) {
        dist += location.distanceTo(last);
      }
      last = new Location(location);

      String stringdistance = SP.getString("distalarm", "300");
      // Long.valueOf rejects decimals such as "300.5", unlike the other thresholds. The feet check
      // reuses the unit read for altitude.
      setup_dist_alarm = Long.valueOf(stringdistance);
      if (altdistFormat.equalsIgnoreCase("ft")) {
        setup_dist_alarm = Long.valueOf(stringdistance) * 0.3048;
      }
      alarmstd = SP.getBoolean("endistalarm", false);
      // dist only grows, so once it passes the limit every later fix replays the alarm while the
      // flag is set. There is no reset branch here.
      if (dist > setup_dist_alarm) {
        if (alarmstd) {
          Toast.makeText(MyService.this,
            "Distance Alarm Enable!!!",
            Toast.LENGTH_SHORT).show();
          stopPlaying();
          mPlayer = MediaPlayer.create(MyService.this,
            R.raw.alarmrad1);
          mPlayer.start();
          distAlarmCount++;
        }
      }

      String stringleftdirection =
        SP.getString("dirleftalarm", "330");
      setup_ldir_alarm = Double.valueOf(stringleftdirection);
      String stringrightdirection =
        SP.getString("dirrightalarm", "30");
      setup_rdir_alarm = Double.valueOf(stringrightdirection);
      alarmdir = SP.getBoolean("endiralarm",
        false);
      // Bearing is in degrees. The allowed arc runs clockwise from the left limit to the right
      // limit, so it may cross north; offset is the bearing's angle from the middle of the arc,
      // from -180 to 180. Left fires past the left end, right past the right end, both sharing one
      // enable flag.
      double halfArc = ((setup_rdir_alarm - setup_ldir_alarm + 360) % 360) / 2;
      // Example with left 330 and right 30: halfArc = 60/2 = 30. Bearing 350 gives (530 % 360) -
      // 180 = -10, which is inside the arc. Bearing 290 gives -70, which is below -30, so the left
      // alarm fires. Bearing 45 gives 45, which is above 30, so the right alarm fires.
      double offset = (dir - setup_ldir_alarm - halfArc + 540) % 360 - 180;
      if (offset < -halfArc) {
        if (alarmdir) {
          Toast.makeText(MyService.this,
            "Left Direction Alarm Enable!!!",
            Toast.LENGTH_SHORT).show();
          stopPlaying();
          mPlayer = MediaPlayer.create(MyService.this,
            R.raw.alarmrad1);
          mPlayer.start();
          leftDirAlarmCount++;
        }
      }
      // Uses > 0 rather than > 1, so one left trigger is enough for the sound to stop once the
      // bearing returns.
      if (offset > -halfArc && (leftDirAlarmCount > 0)) {
        stopPlaying();
        leftDirAlarmCount = 0;
      }

      alarmdir = SP.getBoolean("endiralarm",
        false);
      if (offset > halfArc) {
        if (alarmdir) {
          Toast.makeText(MyService.this,
            "Right Direction Alarm Enable!!!",
            Toast.LENGTH_SHORT).show();
          stopPlaying();
          mPlayer = MediaPlayer.create(MyService.this,
            R.raw.alarmrad1);
          mPlayer.start();
          rightDirAlarmCount++;
        }
      }
      if (offset < halfArc && (rightDirAlarmCount > 0)) {
        stopPlaying();
        rightDirAlarmCount = 0;
      }

      Intent intent = new Intent();
      intent.setAction(MY_ACTION);
      // Restricting the broadcast to this app's package keeps the fix data from reaching other
      // apps' receivers.
      intent.setPackage(getPackageName());
      intent.putExtra("lng", lng);
      intent.putExtra("lat", lat);
      intent.putExtra("spd", spd);
      intent.putExtra("alt", alt);
      intent.putExtra("dir", dir);
      // Sent as whole metres in a long, while the other extras are doubles.
      intent.putExtra("dist", (long) dist);
      intent.putExtra("radius", radius);
      sendBroadcast(intent);

    }

    /**
     * Releases the shared player and nulls it so the next alarm creates a fresh one. onDestroy
     * also calls this, and the null check makes repeated calls harmless.
     */
    private void stopPlaying() {
      if (mPlayer != null) {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
      }

    }

    @Override
    public void onProviderDisabled(String provider) {

      // Fires when the GPS provider is switched off while updates are registered.
      Toast.makeText(MyService.this,
        "The GPS sensor is off... Please enable it to works...",
        Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
    // again. The intent itself is ignored.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients can't bind, so the service is only ever started.
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (locationManager != null) {
      locationManager.removeUpdates(listener);
    }
    // Stops any alarm still sounding, so no player outlives the service.
    listener.stopPlaying();
  }

  double latA, lngA;
  /**
   * True until the first fix is stored as the radius reference point.
   */
  boolean savelocb = true;
  static final String MY_ACTION = "MY_ACTION";
  int radiusAlarmCount = 0;
  int distAlarmCount = 0;
  int speedAlarmCount = 0;
  int altAlarmCount = 0;
  int leftDirAlarmCount = 0;
  int rightDirAlarmCount = 0;
  /**
   * At most one player exists at a time, because every alarm calls stopPlaying before creating a
   * new one.
   */
  MediaPlayer mPlayer;
  protected LocationManager locationManager;
  /**
   * Passed to requestLocationUpdates as at least 1 metre and 1000 ms between updates.
   */
  private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;
  private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000;
}
