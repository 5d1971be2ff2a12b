package com.welralin.sensorialibrary;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * onHandleIntent is empty, so intents delivered here are consumed without effect.
 */
public class WelralinStartIntentService extends IntentService {

    public WelralinStartIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }
}
