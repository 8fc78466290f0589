package it.sephiroth.inotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;

import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DatabaseHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the device does for the tests: runs the main looper, answers dialogs, holds the notes. */
final class Host {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** AsyncTasks run their background part at once, on the calling thread. */
	static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static long note(String text) {
		Uri uri = DatabaseHelper.newNote(RuntimeEnvironment.getApplication().getContentResolver(), text);
		return Long.parseLong(uri.getLastPathSegment());
	}

	static String text(long id) {
		it.sephiroth.inotes.providers.Note note = DatabaseHelper.getNote(RuntimeEnvironment.getApplication().getContentResolver(),
				it.sephiroth.inotes.providers.Note.NoteColumns.getNoteUri(id));
		return note == null ? null : note.getText();
	}

	/** From now on, for each change told on the notes: whether it was told on the main thread. */
	static List<Boolean> noteChangesOnMainThread() {
		final List<Boolean> onMainThread = new CopyOnWriteArrayList<Boolean>();
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(Note.NoteColumns.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
			}
		});
		return onMainThread;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void yes() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}
}
