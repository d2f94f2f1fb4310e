/*
 * Adds executeSync, which runs doInBackground directly on the calling thread.
 */
package com.renrotec.dressuphome.net;

import android.os.AsyncTask;

public abstract class AsyncTaskExtended<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public Result executeSync(Params... params) {
        return doInBackground(params);
    }
}
