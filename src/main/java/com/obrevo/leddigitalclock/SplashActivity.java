/*
 * Shows the premium helper library's splash screen, then restyles its title text as bold, all caps
 * and in the app's primary relaunch colour.
 */
package com.obrevo.leddigitalclock;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity;

public class SplashActivity extends PHSplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView titleView = findViewById(R.id.ph_splash_title_text);
        // Density-independent units keep the title's physical size across screen densities.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setAllCaps(true);
        titleView.setTextColor(ContextCompat.getColor(this, R.color.relaunch_primary));
    }
}
