/*
 * Logs in to Dropbox in the background with a user name and password, and reports the outcome to a
 * handler. doInBackground authenticates through the helper's API only when it is not already
 * authenticated, then fetches the account info. onPostExecute turns the result into one of three
 * messages: 11 carries the account on success, 12 carries the config's authDetail after result 2,
 * and 13 covers every other case. The helper's config is shared between the two steps:
 * doInBackground stores it, and onPostExecute reads it to persist the access token key and secret.
 */
package it.sephiroth.inotes.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client.DropboxAPI;

import it.sephiroth.inotes.R;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.util.DropBoxHelper;

import org.acra.ErrorReporter;

public class DropBoxLoginTask extends AsyncTask<Void, Void, Integer> {

	Context mContext;
	ProgressDialog mProgress;
	String mErrorMessage;
	Handler mHandler;
	String mUser;
	String mPassword;
	DropboxAPI.Account mAccount;
	DropBoxHelper mHelper;

	public DropBoxLoginTask(final Context context, final String user, final String password, final DropBoxHelper helper, final Handler handler) {
		mErrorMessage = "";

		mContext = context;
		mUser = user;
		mPassword = password;
		mHelper = helper;
		mHandler = handler;
		mProgress = new ProgressDialog(context);
		mProgress.setTitle(context.getString(R.string.dp_logging_in));
		mProgress.setIndeterminate(true);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer result = null;

		try {
			DropboxAPI api = mHelper.getAPI();

			if (!api.isAuthenticated()) {
				DropboxAPI.Config config = api.authenticate(mHelper.getConfig(), mUser, mPassword);
				mHelper.setConfig(config);

				int authStatus = config.authStatus;
				// Any status other than 1 becomes the task result directly. A returned 2 takes the
				// same path as a caught exception and becomes message 12, while any other value
				// becomes message 13.
				if (authStatus != 1) {
					return authStatus;
				}
			}

			mAccount = api.accountInfo();
			if (mAccount != null) {
				if (!mAccount.isError()) {
					result = 1;
				} else {
					Logger.error(this, "Account info error: " + mAccount.httpCode + " " + mAccount.httpReason);
					result = 0;
				}
			} else {
				Logger.error(this, "Account error");
				result = 0;
			}

		} catch (Exception e) {
			Logger.error(this, "Error in logging in. " + e);
			ErrorReporter.getInstance().handleSilentException(e);
			// 2 marks an exception, and onPostExecute answers it with message 12.
			result = 2;
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgress.show();
	}

	@Override
	protected void onPostExecute(Integer result) {

		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached, for example after the activity has gone, so the exception is swallowed here.
		if (mProgress.isShowing())
			try {
				mProgress.dismiss();
			} catch (IllegalArgumentException e) {

			}

		Message msg = null;
		if (result == 1) {
			// Keys are stored only when the helper holds a config whose authStatus is 1. If the
			// API was already authenticated and no such config is held, a successful result still
			// falls through to message 13.
			if (null != mHelper.getConfig() && mHelper.getConfig().authStatus == 1) {

				mHelper.storeKeys(mHelper.getConfig().accessTokenKey,
						mHelper.getConfig().accessTokenSecret);

				msg = mHandler.obtainMessage(11);
				if (mAccount != null) {
					msg.obj = mAccount;
				}
			}
		} else if (result == 2) {
			msg = mHandler.obtainMessage(12);
			msg.obj = mHelper.getConfig().authDetail;
		}

		if (msg == null) {
			msg = mHandler.obtainMessage(13);
		}

		// dispatchMessage handles the message right away on the calling thread instead of queuing
		// it as sendMessage would.
		mHandler.dispatchMessage(msg);
	}

}
