/*
 * Imports notes from an XML backup stream through DataXmlImporter in the background and shows the
 * outcome as a toast instead of messaging a handler. doInBackground stores the imported count in a
 * field that onPostExecute reads, and a null result means success. onPreExecute creates the
 * progress dialog that onPostExecute dismisses.
 */
package it.sephiroth.inotes.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import it.sephiroth.inotes.R;
import it.sephiroth.inotes.io.DataXmlImporter;

import java.io.IOException;
import java.io.InputStream;

public class ImportBackupTask extends AsyncTask<InputStream, Void, String> {

	private int count;
	private ProgressDialog mProgress;
	private Context mContext;

	public ImportBackupTask(Context context) {
		mContext = context;
		count = 0;
	}

	@Override
	protected String doInBackground(InputStream... params) {

		InputStream inStream = params[0];
		String result = null;
		DataXmlImporter dataImporter = null;

		try {
			dataImporter = new DataXmlImporter(inStream, mContext.getContentResolver());
			count = dataImporter.execute();
		} catch (Exception e) {
			// Some exceptions carry no message, so toString serves as the fallback and keeps the
			// toast from showing an empty reason.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			// The importer is disposed and the stream closed whether or not the import failed. The
			// task takes ownership of the stream, and a failure to close it is ignored.
			if (null != dataImporter) {
				dataImporter.dispose();
			}

			try {
				inStream.close();
			} catch (IOException e) {}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgress.isShowing())
			mProgress.dismiss();

		if (result == null) {
			Toast.makeText(mContext, mContext.getString(R.string.import_success) + " " + count + " " + mContext.getString(R.string.notes), Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(mContext, mContext.getString(R.string.error_import) + " " + result, Toast.LENGTH_LONG).show();

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgress = new ProgressDialog(mContext);
		mProgress.setTitle(R.string.loading);
		mProgress.setMessage(mContext.getString(R.string.import_dialog_text));
		mProgress.show();
	}
}
