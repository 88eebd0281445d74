package com.evlalor.mylightningtracker.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic background work: takes a fresh location sample, which LocationLogger saves and passes
 * on to the notification registration.
 */
public class NotificationService extends Worker {
    public NotificationService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        LocationLogger.refreshLocation(getApplicationContext());
        return Result.success();
    }
}
