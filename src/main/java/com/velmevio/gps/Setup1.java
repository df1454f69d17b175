/*
 * Shows a settings screen built from the setup resource; PreferenceActivity saves the values into
 * the default shared preferences that MyService reads.
 */
package com.velmevio.gps;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Setup1 extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.layout.setup);
    }

}
