/*
 * Stand-in for Fabric's AsyncTask, which does what Android's AsyncTask does: execute(..) runs
 * doInBackground(..) off the main thread.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
