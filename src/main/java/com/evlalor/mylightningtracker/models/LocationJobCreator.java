/*
 * Maps either notification-service job tag to a new LocationJob; any other tag gets null, so this
 * creator does not build that job.
 */
package com.evlalor.mylightningtracker.models;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class LocationJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "com.example.mylightningtrackerpro_NotificationService":
            case "com.example.mylightningtrackerpro_NotificationServiceNow":
                return new LocationJob();
            default:
                return null;
        }
    }
}
