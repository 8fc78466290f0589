/*
 * Holds one note's values in memory, along with the content URIs and column names used to reach
 * the note provider. Note offers setters and getters, a trimmed short title, Date views of its
 * timestamps through DatabaseHelper.fromSQLTimestamp, and a debug string. The nested NoteColumns
 * and SyncColumns classes build provider URIs from fixed authority strings for notes, searches,
 * gtask id lookups and sync records.
 */
package it.sephiroth.inotes.providers;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import it.sephiroth.inotes.util.DatabaseHelper;

import java.util.Date;

public class Note {
	
	/**
	 * MIME type string for a directory of notes, in the vnd.android.cursor.dir form used for
	 * multi-row cursors.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sephiroth.inotes";
	private long id;
	private long created;
	private long modified;
	private long gtask_modified;
	/**
	 * completed and alarm start at 0; toString prints the alarm date only when alarm is positive.
	 */
	private long completed = 0;
	private boolean deleted = false;
	private String password;
	private String position;
	private String text;
	private String gtask_id;
	private long alarm = 0;
	
	public Note( long id ){
		this.id = id;
	}
	
	public void setCreated( long created ) {
		this.created = created;
	}
	
	public void setModified( long modified ) {
		this.modified = modified;
	}
	
	public void setGtaskModified( long value ) {
		this.gtask_modified = value;
	}
	
	public void setCompleted( long value ) {
		this.completed = value;
	}
	
	public void setDeleted( boolean value ) {
		this.deleted = value;
	}
	
	public void setGtaskId( String value ) {
		this.gtask_id = value;
	}
	
	public String getPosition() {
		return this.position;
	}
	
	/**
	 * Throws NumberFormatException when position is null or not a decimal integer.
	 */
	public int getPositionInt() {
		return Integer.parseInt( this.position );
	}
	
	public void setPassword( String password ) {
		this.password = password;
	}
	
	public void setAlarm( long alarm ) {
		this.alarm = alarm;
	}
	
	public long getAlarm() {
		return this.alarm;
	}
	
	public void setText( String text ) {
		this.text = text;
	}
	
	public long getId() {
		return this.id;
	}
	
	public long getCreated() {
		return this.created;
	}
	
	public long getModified() {
		return this.modified;
	}
	
	public long getGtaskModified() {
		return this.gtask_modified;
	}
	
	public long getCompleted() {
		return this.completed;
	}
	
	public boolean getDeleted() {
		return this.deleted;
	}
	
	public String getGtaskId() {
		return this.gtask_id;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public String getText() {
		return this.text;
	}

	public String getTitle() {
		return getTitle( 10 );
	}
	
	/**
	 * Returns "" for null text; otherwise trims it and, when it is longer than length, keeps the
	 * first length characters plus "...". For example, "  Shopping list for Monday " with length
	 * 10 becomes "Shopping l...".
	 */
	public String getTitle( int length ) {
		String result = "";
		if( null != text ) {
			result = text.trim();
			if( result.length() > length ) {
				result = result.substring( 0, length ) + "...";
			}
		}
		return result;
	}
	
	public Date getCreatedDate() {
		return DatabaseHelper.fromSQLTimestamp( this.created );
	}
	
	public Date getCompletedDate() {
		return DatabaseHelper.fromSQLTimestamp( this.completed );
	}
	
	public Date getModifiedDate() {
		return DatabaseHelper.fromSQLTimestamp( this.modified );
	}
	
	public Date getGtaskModifiedDate() {
		return DatabaseHelper.fromSQLTimestamp( this.gtask_modified );
	}
	
	public Date getAlarmDate() {
		return DatabaseHelper.fromSQLTimestamp( this.alarm );
	}
	
	public Uri getUri(){
		return NoteColumns.getNoteUri( getId() );
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append( "( id="+id );
		builder.append( ", created(gmt)="+getCreatedDate().toGMTString() );
		builder.append( ", modified(gmt)="+getModifiedDate().toGMTString() );
		if( alarm > 0 )
			builder.append( ", alarm(gmt)="+getAlarmDate().toGMTString() );
		builder.append( ", password='"+password+"'");
		builder.append( ", text='"+text+"'");
		builder.append( " )" );
		return builder.toString();
	}
	
	public void setPosition( String string ) {
		this.position = string;
	}
	
	public static final class NoteColumns implements BaseColumns {
		
		/**
		 * getSearchUri forms search URIs by appending the query to this prefix exactly as passed
		 * in.
		 */
		private static final String SEARCH_CONTENT_URI = "content://it.sephiroth.inotes.providers.NoteProvider/search_suggest_query/";
		
		public static final String _ID = "_id";
		public static final String CREATED = "created";
		public static final String MODIFIED = "modified";
		public static final String TEXT = "text";
		public static final String PASSWORD = "password";
		
		public static final String GTASK_POSITION = "gtask_position";
		public static final String GTASK_ID = "gtask_id";
		public static final String GTASK_MODIFIED = "gtask_modified";
		public static final String GTASK_DELETED = "gtask_deleted";
		public static final String GTASK_COMPLETED = "gtask_completed";
		public static final String ALARM = "alarm";
		public static final Uri CONTENT_URI = Uri.parse( "content://it.sephiroth.inotes.providers.NoteProvider/notes" );
		public static Uri getNoteUri( long id ){
			return Uri.parse( CONTENT_URI+"/"+id );
		}
		
		public static Uri getSearchUri( String query ) {
			return Uri.parse( SEARCH_CONTENT_URI + query );
		}
		
		public static Uri getNotesUri() {
			return CONTENT_URI;
		}

		public static Uri getAllNoteUri() {
			return Uri.parse( CONTENT_URI + "/all" );
		}
		
		public static Uri getNoteView( long id ) {
			Uri noteUri = Uri.parse( "notes://it.sephiroth.inotes/notes/" );
			return ContentUris.withAppendedId( noteUri, id );
		}
		

		/**
		 * A non-numeric id prints the stack trace and returns null instead of throwing, so callers
		 * must check for null.
		 */
		public static Uri getNoteView( String id ) {
			try {
				return getNoteView( Long.parseLong( id ) );
			} catch( NumberFormatException e ) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Looks up notes by gtask id; for example, "abc" gives the notes URI followed by
		 * /task_id/abc.
		 */
		public static Uri getNotesUriWithGtask( String google_task_id ) {
			return Uri.parse( CONTENT_URI + "/task_id/" + google_task_id );
		}
	}
	
	/**
	 * Column names and content URI for the provider's sync records; getSyncUri returns CONTENT_URI
	 * unchanged.
	 */
	public static final class SyncColumns implements BaseColumns {
		public static final String _ID = "_id";
		public static final String VERSION = "version";
		public static final String MODIFIED = "modified";
		public static final String LAST_SYNC = "last_sync";
		
		public static final Uri CONTENT_URI = Uri.parse( "content://it.sephiroth.inotes.providers.NoteProvider/sync" );
		
		public static Uri getSyncUri(){
			return CONTENT_URI;
		}
	}

}
