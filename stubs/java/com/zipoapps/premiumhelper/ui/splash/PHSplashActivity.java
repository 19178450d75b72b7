// Stand-in for the premium-helper library's splash screen. It shows the app's name, then opens the
// main screen named by the manifest's meta-data "com.zipoapps.premiumhelper.main_activity" and finishes.
package com.zipoapps.premiumhelper.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.zipoapps.premiumhelper.R;

public class PHSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_activity_splash);
        ((TextView) findViewById(R.id.ph_splash_title_text)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        new Handler(Looper.getMainLooper()).post(this::openMainActivity);
    }

    private void openMainActivity() {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            startActivity(new Intent().setClassName(this, metaData.getString("com.zipoapps.premiumhelper.main_activity")));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
