/*
 * Runs one sync pass for an account in three steps: deletions, a comparison of each remote task
 * with its note, then upload of unlinked notes. Broadcasts announce the start, the completion and
 * any error. The last sync time is saved only when the whole pass succeeds. Any exception ends the
 * pass, adds one I/O error to syncResult and puts its message in the error broadcast.
 */
package it.sephiroth.inotes.service.adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.google.api.services.tasks.v1.Tasks;
import com.google.api.services.tasks.v1.model.Task;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DateUtils;
import it.sephiroth.inotes.util.SettingsUtils;

/**
 * Syncs the notes with the account's default task list both ways. Deletions flagged here go first;
 * then each task is compared with its note's gtask_modified, which every local change stamps: the
 * newer side wins. Notes that have no task yet go out last.
 */
public class GoogleTasksSyncAdapter extends AbstractThreadedSyncAdapter {

	public GoogleTasksSyncAdapter( Context context, boolean autoInitialize ) {
		super( context, autoInitialize );
	}

	@Override
	public void onPerformSync( Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult ) {
		Logger.info( this, "onPerformSync: " + account.name + ", " + extras );
		Context context = getContext();
		context.sendBroadcast( new Intent( "GOOGLE_TASK_SYNC_START" ) );

		try {
			Tasks service = new Tasks( account.name );
			Cursor cursor = DatabaseHelper.getNotesList( context.getContentResolver(), "gtask_deleted=1", null );
			while( cursor.moveToNext() ) {
				Note note = DatabaseHelper.bindNoteCursor( cursor );
				// A flagged note with a task id has its task deleted remotely before the local row
				// is removed; a note without a task id only loses its row.
				if( note.getGtaskId() != null ) service.delete( note.getGtaskId() );
				DatabaseHelper.deleteNote( context, note.getId() );
			}
			cursor.close();

			for( Task task : service.list() ) {
				// Looks up the local note linked to this task by the task id.
				Note note = DatabaseHelper.getNote( provider, Note.NoteColumns.getNotesUriWithGtask( task.id ) );
				// Converts the task's update time to the SQL timestamp units of gtask_modified so
				// the two can be compared; an unreadable date becomes 0, so any local stamp above
				// 0 wins.
				long updated = DatabaseHelper.toSQLTimestamp( DateUtils.fromGoogleTaskDate( task.updated ) );
				if( note == null ) {
					// A task without a note becomes a new note unless it is marked deleted; a null
					// deleted flag counts as not deleted.
					if( task.deleted == null || !task.deleted ) DatabaseHelper.newNote( context, provider, task );
				} else if( note.getGtaskModified() > updated ) {
					// When the local note is newer, it is sent to the task and the returned task
					// is written back into the note.
					DatabaseHelper.updatePartialNote( provider, note, service.update( toTask( note, task ) ) );
				} else if( updated > note.getGtaskModified() ) {
					// When both timestamps are equal, nothing is written on either side.
					DatabaseHelper.updateNote( context, provider, note, task );
				}
			}

			cursor = DatabaseHelper.getNotesList( context.getContentResolver(), "gtask_id IS NULL AND gtask_deleted!=1", null );
			while( cursor.moveToNext() ) {
				Note note = DatabaseHelper.bindNoteCursor( cursor );
				// Each note that is still unlinked and not flagged is inserted as a new task, and
				// the returned task is saved into the note.
				DatabaseHelper.updatePartialNote( provider, note, service.insert( toTask( note, new Task() ) ) );
			}
			cursor.close();

			SettingsUtils.setGoogleTasksLastSyncTime( SettingsUtils.getSharedPreferences( context ), System.currentTimeMillis() );
			context.sendBroadcast( new Intent( "GOOGLE_TASK_SYNC_COMPLETED" ) );
		} catch ( Exception e ) {
			Logger.error( this, "sync error: " + e );
			syncResult.stats.numIoExceptions++;
			context.sendBroadcast( new Intent( "GOOGLE_TASK_SYNC_ERROR" ).putExtra( "error", e.getMessage() ) );
		}
	}

	private static Task toTask( Note note, Task task ) {
		task.title = note.getTitle();
		task.notes = note.getText();
		// The completed and due fields are set to null when the note has none.
		task.completed = note.getCompleted() > 0 ? DateUtils.toGoogleTaskDate( note.getCompletedDate().getTime() ) : null;
		task.due = note.getAlarm() > 0 ? DateUtils.toGoogleTaskDate( note.getAlarmDate().getTime() ) : null;
		return task;
	}
}
