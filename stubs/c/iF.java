package c;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stand-in for a task of the ad SDK behind BannerLoadingService (ads are not rebuilt; its names
 * stay as the service writes them): it loads nothing and reports that to its callback.
 */
public class iF extends AsyncTask<Void, Void, Boolean> {
	private final u2cb callback;

	public iF(Context context, u2cb callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return false;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.ˊ(success);
	}
}
