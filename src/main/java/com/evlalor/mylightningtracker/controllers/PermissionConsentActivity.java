/*
 * Builds a plain vertical screen in code with the consent text and one button; tapping the button
 * asks for fine and coarse location in one request, and whatever the answer, granted, denied or
 * cancelled, the screen closes itself. The result is never read here, so anything that needs the
 * permission has to check the system's record of it later.
 */
package com.evlalor.mylightningtracker.controllers;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.evlalor.mylightningtrackerpro.R;

/**
 * Explains why the app asks for the location, then asks for it. The main screen picks up the
 * answer when it comes back to the front.
 */
public class PermissionConsentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp converted to pixels for all four sides; at density 2.0 this is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        text.setText(R.string.location_consent);
        layout.addView(text);
        Button allow = new Button(this);
        allow.setText(R.string.continue_button);
        layout.addView(allow);
        setContentView(layout);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 comes back to onRequestPermissionsResult, which does not check
                // it.
                ActivityCompat.requestPermissions(PermissionConsentActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishes on every result, including a denial or an empty grantResults array, so the user
        // never stays on this screen after answering.
        finish();
    }
}
