/*
 * Starts a fresh contacts sync for every change the contacts provider reports, from the main
 * thread.
 */
package com.galrara.tasks;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.galrara.sync.ContactsSyncTask;

/**
 * Watches the device's contacts and runs the sync into the database on every change. Changes are
 * delivered on the main thread, where the sync task has to be started.
 */
public class ContactsObserver extends ContentObserver {

    public ContactsObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
        // Each change starts a new task. AsyncTask.execute runs its tasks one after another, so
        // several quick changes queue full syncs instead of running them at once.
        new ContactsSyncTask().execute();
    }
}
