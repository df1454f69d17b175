/*
 * Shows live position readings that MyService broadcasts under MyService.MY_ACTION, converted to
 * the units chosen in shared preferences. onCreate keeps the screen awake, loads a banner ad,
 * checks location permissions, reads the preferences and starts MyService. onStart registers
 * MyReceiver and onStop unregisters it, so the text view only updates while the activity is
 * visible. MyReceiver copies each broadcast into the lat1..radius fields, formats them and writes
 * one multi-line block into cordtxt. Menu items and button handlers start, stop or restart the
 * service, share the last received position, or exit by stopping the service and releasing the
 * wake lock.
 */
package com.velmevio.gps;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity {
    /**
     * Last values received from MyService. They stay 0 until the first broadcast arrives, so
     * sharing before then sends 0.0+0.0.
     */
    public double lat1 = 0;
    public double lng1 = 0;
    public double spd1 = 0;
    public double alt1 = 0;
    public double dir1 = 0;
    /**
     * dist comes from the "dist" long extra and radius from the "radius" double extra; both are
     * shown with a metre label, or converted to feet.
     */
    private long dist = 0;
    private double radius = 0;
    String radiusf;
    String lats;
    String lngs;
    String spds;
    String alts;
    String dists;
    String bear;
    TextView cordtxt;
    private String altdistFormat;
    private String locationFormat;
    private String speedFormat;
    private SharedPreferences SP;
    boolean isGPS;
    LocationManager locationManager = null;
    Notification notification;
    NotificationManager mNotificationManager;
    Context rcontext;
    private PowerManager.WakeLock wl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A full wake lock keeps the screen and CPU on while the screen is visible: onStop releases
        // it and onStart takes it again. The back key and the Exit menu item free it through
        // releaseWakeLock.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "GPS");
        wl.acquire();
        // //BANNER//
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        cordtxt = findViewById(R.id.textView1);
        checkGPS();
        // SP must be set here, before onStart registers MyReceiver, because onReceive reads the
        // unit preferences from it on every broadcast.
        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        startService(new Intent(getBaseContext(), MyService.class));
    }
     public void ShareLoc() {
         // The text is the two raw double strings joined by '+', e.g. 48.85+2.35, and it becomes
         // the query of a maps URL in the shared message.
         String location = String.valueOf(lat1) + "+" + String.valueOf(lng1);
         Intent sendIntent = new Intent();
         sendIntent.setAction(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My location");
         sendIntent.putExtra(Intent.EXTRA_TEXT, "https://maps.google.com/maps?q=" + location + "\n\n");
         startActivity(Intent.createChooser(sendIntent, "Send feedback using"));
     }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopService(new Intent(getBaseContext(), MyService.class));
        releaseWakeLock();
        finish();
    }
    private void checkGPS() {
        // Location access counts as granted only when both the fine and the coarse permission are
        // held; otherwise each one is requested separately with request code 200.
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null)
            { Toast.makeText(getApplicationContext(), "Please enable the location to works...", Toast.LENGTH_SHORT).show(); }
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, 200);
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
            // While isGPS is false, the location source settings screen is opened as well, on top
            // of the permission prompts.
            if(!isGPS) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        }
    }

    public void ResetD(View view) {
        stopService(new Intent(getBaseContext(), MyService.class));
        // The one-second sleep blocks the UI thread between stopping and starting MyService. An
        // interrupt is only logged, and the restart still happens.
        try {Thread.sleep(1000);}
        catch (InterruptedException e) {e.printStackTrace();}
        startService(new Intent(getBaseContext(), MyService.class));
    }
    public void Start(View view) {
        startService(new Intent(getBaseContext(), MyService.class));
    }
    public void Stop(View view) {
        stopService(new Intent(getBaseContext(), MyService.class));
    }
    MyReceiver myReceiver;
    @Override
    protected void onStart() {
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyService.MY_ACTION);
        // Registering here and unregistering in onStop keeps the two calls paired; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(myReceiver, intentFilter);
        // Once releaseWakeLock has set wl to null, the lock is not taken again here.
        if (wl != null && !wl.isHeld()) wl.acquire();
        super.onStart();
    }
    @Override
    protected void onStop() {
        unregisterReceiver(myReceiver);
        if (wl != null && wl.isHeld()) wl.release();
        super.onStop();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_gps, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent i = new Intent(MainActivity.this, Setup1.class);
            startActivity(i);
            return true;
        }
        if (id == R.id.action_share) {
            ShareLoc();
            return true;
        }
        if (id == R.id.action_about) {
            Intent i = new Intent(MainActivity.this, About.class);
            startActivity(i);
            return true;
        }
        // Exit stops the service and releases the wake lock before finishing, so neither outlives
        // the activity.
        if (id == R.id.action_exit) {
            stopService(new Intent(getBaseContext(), MyService.class));
            releaseWakeLock();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A missing extra reads as 0, so a broadcast without a key shows zero for that value
            // rather than the previous one.
            lng1 = intent.getDoubleExtra("lng", 0);
            lat1= intent.getDoubleExtra("lat", 0);
            spd1 = intent.getDoubleExtra("spd", 0);
            alt1= intent.getDoubleExtra("alt", 0);
            dir1 = intent.getDoubleExtra("dir", 0);
            dist = intent.getLongExtra("dist", 0);
            radius = intent.getDoubleExtra("radius", 0);
            // Preferences are read on every broadcast, so unit changes made in Setup1 take effect
            // on the next update. Unset keys fall back to degree, mts and kmh.
            locationFormat = SP.getString("location", "degree");
            altdistFormat = SP.getString("altitude", "mts");
            speedFormat = SP.getString("speed", "kmh");
            // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 90.5 shows as 90.5º
            // and 90.0 as 90º.
            DecimalFormat numberFormat = new DecimalFormat("#.##");
            String dirf = numberFormat.format(dir1) + "\u00ba";
            if(locationFormat.equalsIgnoreCase("decimal"))
            {
                lats = String.valueOf(lat1);
                lngs = String.valueOf(lng1);
            }
            else
            {
                lats = degrformat(lat1);
                lngs = degrformat(lng1);
            }
            // Any altitude setting other than mts is shown in feet, for altitude, distance and
            // radius alike.
            if(altdistFormat.equalsIgnoreCase("mts"))
            {
                alts = String.valueOf(alt1) + " m";
                dists = String.valueOf(dist) + " m";
                radiusf = numberFormat.format(radius) + " m";
            }
            else
            {
                alts = mToFt(alt1);
                dists = mToFt2(dist);
                radiusf = mToFt(radius);
            }
            // If speedFormat matches none of kmh, mph, ms or kn, spds keeps the text from the
            // previous broadcast, or null before the first one.
            if(speedFormat.equalsIgnoreCase("kmh"))
            {
               spds = msToKmh(spd1);
            }
            else
            if(speedFormat.equalsIgnoreCase("mph"))
            {
                spds = msToMph(spd1);
            }
            else
            if(speedFormat.equalsIgnoreCase("ms"))
            {
                spds = (String.valueOf(spd1) + " m/s");
            }
            else
            if(speedFormat.equalsIgnoreCase("kn"))
            {
                spds = msToKn(spd1);
            }
            cordtxt.setText("Latitude: " + lats + "\n" + "Longitude: " + lngs + "\n \n" + "Altitude: " + alts + "\n" + "Speed: "
            + spds + "\n" + "Direction: " + dirf + "\n" + "Distance: " + dists + "\n" + "Radius: " + radiusf);
        }
        // Formats a coordinate as degrees, minutes and seconds
        public String degrformat(double coordin) {
            // The cast truncates toward zero. Example -12.5: degr is -12, the sign is then dropped
            // so frdec is 0.5, mnt is 30 and secd is 0, giving -12º30'0.000".
            int degr = (int)coordin;
            // keep the sign of values between -1 and 0, whose whole degree is 0
            String shour = (coordin < 0 && degr == 0) ? "-0" : String.valueOf(degr);
            if(coordin < 0) coordin = -1*coordin;
            double frdec = coordin % 1;
            int mnt = (int)(frdec * 60);
            double secd = ((frdec * 60) % 1) * 60;
            return shour + "\u00ba" + mnt + "'" + String.format("%.3f", secd) + "\"";
        }
        public String mToFt(Double length) {
            // Uses 3.281 ft per metre, e.g. 10 m gives 32.81, printed as 32.8 ft. String.format
            // uses the default locale, so the decimal separator may be a comma.
            length = length * 3.281;
            return String.format("%.1f", length) + " ft";
        }
        /**
         * Same conversion for the whole-metre distance, e.g. 100 m gives 328.1 ft.
         */
        public String mToFt2(long length) {
            double feet = length * 3.281;
            return String.format("%.1f", feet) + " ft";
        }
        public String msToKmh(Double speed) {
            // Multiplies metres per second by 3.6, e.g. 10 m/s gives 36.0 km/h.
            speed = speed * 3.6;
            return String.format("%.1f", speed) + " km/h";
        }
        public String msToKn(Double speed) {
            // Multiplies metres per second by 1.944, e.g. 10 m/s gives 19.44, printed as 19.4 kn.
            speed = speed * 1.944;
            return String.format("%.1f", speed) + " kn";
        }
        public String msToMph(Double speed){
            // Multiplies metres per second by 2.237, e.g. 10 m/s gives 22.37, printed as 22.4 mph.
            speed = speed * 2.237;
            return String.format("%.1f", speed) + " mph";
        }
        public String dirdeg (double bear) {
            return String.format("%.1f", bear)  + "\u00ba";
        }
    }
    private void releaseWakeLock() {
        // wl is cleared only when it was held at release time. If onStop has already released it,
        // wl stays set and onStart will acquire it again.
        if (wl != null) {
            if (wl.isHeld())
            {
                wl.release();
                wl = null;
            }
        }
    }
}
