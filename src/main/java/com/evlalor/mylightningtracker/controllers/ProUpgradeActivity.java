package com.evlalor.mylightningtracker.controllers;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.mylightningtrackerpro.R;

/**
 * The upgrade screen. This is already the pro version, so it only says so.
 */
public class ProUpgradeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.pro_version);
        setContentView(text);
    }
}
