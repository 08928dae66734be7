package app.core.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread between onPreExecute and onPostExecute, which run on
 * the main thread. A task cancelled in onPreExecute skips both doInBackground and onPostExecute.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	public static final Executor EXECUTOR = Executors.newCachedThreadPool();

	public final Handler handler = new Handler(Looper.getMainLooper());
	public volatile TaskStatus status = TaskStatus.PENDING;
	public volatile boolean cancelled = false;

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	public TaskStatus getStatus() {
		return status;
	}

	@SafeVarargs
	public final AsyncTaskBase<Params, Progress, Result> execute(final Params... params) {
		status = TaskStatus.RUNNING;
		onPreExecute();
		if (cancelled) {
			status = TaskStatus.FINISHED;
			return this;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute(result);
						}
						status = TaskStatus.FINISHED;
					}
				});
			}
		});
		return this;
	}
}
