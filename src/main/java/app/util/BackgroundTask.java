/*
 * Runs a task once. execute marks the task RUNNING and runs onPreExecute on the calling thread. It
 * then posts the result to the main looper, where onPostExecute runs and the status becomes
 * FINISHED.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import app.common.ErrorLogger;

/**
 * Runs onPreExecute on the main thread, doInBackground on a thread of its own, then onPostExecute on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	public enum TaskStatus { PENDING, RUNNING, FINISHED }

	/**
	 * Volatile because the worker thread, the main thread and tests polling getStatus all touch
	 * it.
	 */
	public volatile TaskStatus status = TaskStatus.PENDING;

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result) {
	}

	public void onProgressUpdate(Progress... values) {
	}

	public TaskStatus getStatus() {
		return status;
	}

	@SafeVarargs
	public final void execute(final Params... params) {
		status = TaskStatus.RUNNING;
		onPreExecute();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			// An exception thrown here ends the thread before anything is posted, so onPostExecute
			// never runs and the status stays RUNNING.
			final Result result = doInBackground(params);
			handler.post(() -> {
				try {
					onPostExecute(result);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
				// Set after onPostExecute, even when that threw, so FINISHED means the result has
				// already been applied.
				status = TaskStatus.FINISHED;
			});
		}).start();
	}
}
