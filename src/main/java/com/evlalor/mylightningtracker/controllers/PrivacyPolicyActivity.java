/*
 * Shows the policy string in a padded TextView inside a ScrollView, so long text can scroll, and
 * sets the screen title; nothing is read back from the screen.
 */
package com.evlalor.mylightningtracker.controllers;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlalor.mylightningtrackerpro.R;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Same 16 dp padding as the consent screen; at density 3.0 it is 48 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.privacy_policy_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        setTitle(R.string.privacy_policy);
    }
}
