/*
 * Deletes a batch of notes off the UI thread behind a progress dialog, then reports how many
 * succeeded to a handler. onPreExecute shows the dialog. doInBackground walks the ids in the first
 * parameter array. onPostExecute dismisses the dialog and sends message 10 with the count in arg1.
 */
package it.sephiroth.inotes.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import it.sephiroth.inotes.R;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.SettingsUtils;

public class DeleteNotesTask extends AsyncTask<Long[], Void, Integer> {
	private Context mContext;
	private final ProgressDialog mProgress;
	private Handler mHandler;
	private SharedPreferences mPrefs;


	public DeleteNotesTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mProgress = new ProgressDialog(context);
		mPrefs = SettingsUtils.getSharedPreferences(context);
	}

	@Override
	protected Integer doInBackground(Long[]... params) {
		Long[] array = params[0];
		int totalCount = 0;
		// When this setting is on, a note is only flagged as deleted and counts when at least one
		// row was updated. Otherwise it is removed outright and counts when deleteNote returns
		// true.
		boolean useTasks = SettingsUtils.getGoogleTasksEnabled(mPrefs);

		for (Long id : array) {
			if (useTasks) {
				if (DatabaseHelper.setNoteDeleted(mContext, id, true) > 0) {
					totalCount++;
				}
			} else {
				if (DatabaseHelper.deleteNote(mContext, id)) {
					totalCount++;
				}
			}
		}

		return totalCount;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgress.isShowing()) {
			mProgress.dismiss();
		}
		Logger.debug(this, "post: " + mContext.getString(R.string.deleted) + " " + result + mContext.getString(R.string.notes));
		// Only arg1 carries data: the number of notes deleted or flagged. For example, 3 of 4 ids
		// succeeding gives arg1 = 3 and arg2 = 0.
		Message msg = mHandler.obtainMessage(10, result.intValue(), 0);
		mHandler.sendMessage(msg);
		super.onPostExecute(result);
	};

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Logger.debug(this, "pre: " + mContext.getString(R.string.deleting_notes));
		mProgress.setMessage(mContext.getString(R.string.deleting_notes));
		mProgress.show();
	};
}
