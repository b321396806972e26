package com.developer.kim.voicerecorder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity: opens the main screen, which ends this one through showMethod once its
 * banner is set up.
 */
public class IntroActiivity extends AppCompatActivity {
    public static IntroActiivity m_IntroActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_IntroActivity = this;
        MainActivity.startActivity_function(this);
    }

    /**
     * Ends the intro, so back on the main screen does not return to it.
     */
    public void showMethod() {
        m_IntroActivity = null;
        finish();
    }
}
