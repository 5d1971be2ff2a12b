package com.welralin.sensorialibrary;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * onHandleIntent is empty, so intents delivered here are consumed without effect.
 */
public class WelralinStartIntentService extends IntentService {

    /**
     * The one the system calls when the service is started by an intent.
     */
    public WelralinStartIntentService() {
        this(WelralinStartIntentService.class.getSimpleName());
    }

    public WelralinStartIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }
}
