/*
 * Runs KeyPool.getOrCreate on the AsyncTask background thread, using the Context given to the
 * constructor, so the key pool is fetched or built off the calling thread; the task returns no
 * result.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.solrator.identityGuard.mobilesc.sdk.credential.KeyPool;

class ContextTask extends AsyncTask<Void, Void, Void> {
    
    private Context context;
    
    ContextTask(Context context) {
        this.context=context;
    }
    
    @Override
    protected Void doInBackground(Void...params) {
        KeyPool.getOrCreate(context);
        return null;
    }    
}
