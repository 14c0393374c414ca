/*
 * Shows a splash image for a configurable time, then opens MainActivity and closes itself.
 * getSplashSettings reads the image path and delay from shared preferences, so prefs must be
 * assigned before it is called. A missing or nonexistent image file falls back to the bundled
 * splash drawable, and a stored time of 0 means 2 seconds.
 */
package com.galviria.rates;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends Activity {

    SharedPreferences prefs;
    ImageView splashImage;
    private Map<String, String> splashSettings = new HashMap<String, String>();

    /**
     * Fills the shared map from preference keys with "0" or "" as defaults, so a missing key never
     * yields null.
     */
    public Map<String, String> getSplashSettings() {
        splashSettings.put("splash_time", prefs.getString("SPLASH_TIME", "0"));
        splashSettings.put("splash_path", prefs.getString("SPLASH_PATH", ""));
        splashSettings.put("splash_name", prefs.getString("SPLASH_NAME", ""));
        splashSettings.put("file_version", prefs.getString("FILE_VERSION", "0"));
        return splashSettings;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splach_activity);

        // Operations with Shared Preferences
        prefs = getSharedPreferences( "IRAQ_DOLLAR_PREFS" , MODE_PRIVATE);
        prefs.edit();

        splashSettings = getSplashSettings();
        splashImage = (ImageView) findViewById(R.id.splashImage);

        // loading splash image
        if(splashSettings.get("splash_path") != null) {
            File imgFile = new File(splashSettings.get("splash_path"));
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                splashImage.setImageBitmap(myBitmap);
            }else{
                splashImage.setImageResource(R.drawable.splash);
            }
        }else{
            splashImage.setImageResource(R.drawable.splash);
        }

        // For example, SPLASH_TIME "5" waits 5000 ms, and the default "0" waits 2000 ms.
        final long timeInSeconds = Long.parseLong(splashSettings.get("splash_time"));

        long secondsDelayed;
        if(timeInSeconds == 0){
            secondsDelayed = 2;
        }else{
            secondsDelayed = timeInSeconds;
        }

        // The Handler is created on the main thread, so run() executes there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // not when the user has left the splash already
                if (!isFinishing()) {
                    Intent i  = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(i);
                    // finish removes the splash from the back stack, so pressing Back in
                    // MainActivity does not return here.
                    finish();
                }
            }
        }, secondsDelayed * 1000L);
    }
}
