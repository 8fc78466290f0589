/*
 * Writes every note, ordered by _id, to an XML file in the background and reports the outcome to a
 * handler. onPreExecute creates and shows the progress dialog that onPostExecute later dismisses,
 * so the dialog field exists only once the task has been executed. doInBackground queries the
 * notes provider and hands the cursor to DataXmlExporter. onPostExecute sends message 15 with the
 * file path on success, or message 14 with the error text.
 */
package it.sephiroth.inotes.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import it.sephiroth.inotes.R;
import it.sephiroth.inotes.io.DataXmlExporter;
import it.sephiroth.inotes.providers.Note;

import java.io.File;
import java.io.IOException;

public class ExportXmlTask extends AsyncTask<File, Void, String> {

	private ProgressDialog mProgress;
	private Context mContext;
	private Handler mHandler;
	private File mFile;
	private String fileName;
	private boolean shareOnComplete;

	public ExportXmlTask(Context context, Handler handler, boolean shareComplete) {
		mContext = context;
		mHandler = handler;
		shareOnComplete = shareComplete;
	}

	@Override
	protected String doInBackground(File... params) {
		mFile = params[0];
		fileName = params[0].getAbsolutePath();

		Cursor cursor = mContext.getContentResolver().query(Note.NoteColumns.getNotesUri(), null, null, null, "_id ASC");
		DataXmlExporter dataExporter = new DataXmlExporter(mFile);
		// null means success. Only an IOException produces a non-null result, which makes
		// onPostExecute choose message 14.
		String result = null;

		try {
			dataExporter.export(cursor);
		} catch (IOException e) {
			result = e.getMessage();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgress.isShowing()) {
			mProgress.dismiss();
		}

		Message msg;
		if (result == null) {
			msg = mHandler.obtainMessage(15);

			// arg1 tells the handler whether to share the file (1) or just report it (0). Both
			// branches put the same absolute path in obj.
			if (shareOnComplete) {
				msg.arg1 = 1;
				msg.obj = mFile.getAbsolutePath();
			} else {
				msg.arg1 = 0;
				msg.obj = fileName;
			}
		} else {
			msg = mHandler.obtainMessage(14);
			msg.obj = result;
		}

		mHandler.sendMessage(msg);
		super.onPostExecute(result);
	};

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgress = new ProgressDialog(mContext);
		mProgress.setTitle(R.string.export_progress_title);
		mProgress.setMessage(mContext.getString(R.string.export_progress_text));
		mProgress.show();
	}
}
