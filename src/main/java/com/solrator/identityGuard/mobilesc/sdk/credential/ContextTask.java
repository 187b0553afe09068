/*
 * Refills the key pool for a given Android context on a background thread, with the context
 * captured at construction and used later in doInBackground.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Asynchronous task to refill the key pool.
 * 
 */
class ContextTask extends AsyncTask<Void, Void, Void>
{
    /** Context. */
    private Context context;

    // Constructor
    ContextTask(Context c)
    {
        this.context = c;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Fetching and refilling here keeps that work off the thread that executes the task.
        KeyPool pool = KeyPool.getOrCreate(context);
        pool.refill();
        return null;
    }

}
