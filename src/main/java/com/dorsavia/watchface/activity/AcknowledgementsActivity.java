package com.dorsavia.watchface.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dorsavia.watchface.R;

/**
 * Lists the libraries the app is built with, opened from the settings screen's menu.
 */
public class AcknowledgementsActivity extends Activity {
    /**
     * Static content only: the layout carries the text, so nothing here needs saving when the
     * activity is recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledgements);
    }
}
