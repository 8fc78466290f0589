/*
 * Shows the notes list and runs the actions around it: search, new note, delete, Dropbox sync, XML
 * export and import, and settings. reloadSettings builds a NotesAdapter over a provider cursor
 * that leaves out notes flagged gtask_deleted, and the search field filters that adapter through
 * SearchFilterProvider. mDeleteMode and mSelected are shared by the activity and the adapter: the
 * menu, row clicks and select-all change them, and bindView reads them to show and tick the check
 * boxes. The delete and export tasks report back through mHandler. Any return from settings
 * rebuilds the adapter so the new sort order and fonts take effect.
 */
package it.sephiroth.inotes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.providers.SearchFilterProvider;
import it.sephiroth.inotes.tasks.DeleteNotesTask;
import it.sephiroth.inotes.tasks.ExportXmlTask;
import it.sephiroth.inotes.tasks.ImportBackupTask;
import it.sephiroth.inotes.theme.ThemeManager;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DateUtils;
import it.sephiroth.inotes.util.IOUtils;
import it.sephiroth.inotes.util.SettingsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The launcher: the notes list with its search field, plus button and menu. In delete mode the rows
 * show check boxes and the delete bar appears.
 */
public class MainActivity extends ListActivity {

	/**
	 * Tells the two results that onActivityResult handles apart.
	 */
	private static final int REQUEST_SETTINGS = 1;
	private static final int REQUEST_PICK_FILE = 2;

	private SharedPreferences mPrefs;
	private ThemeManager mThemeManager;
	private NotesAdapter mAdapter;
	private EditText mSearch;
	private View mDeleteView;
	private Button mSelectAllButton;
	/**
	 * Read by NotesAdapter.bindView, so every change must be followed by notifyDataSetChanged for
	 * the rows to redraw.
	 */
	private boolean mDeleteMode;
	/**
	 * Row ids of the notes ticked in delete mode; setDeleteMode empties it whenever the mode is
	 * switched on or off.
	 */
	private final Set<Long> mSelected = new HashSet<Long>();

	/**
	 * 10: notes deleted (arg1). 14: export failed (obj). 15: exported to obj, shared when arg1 is 1.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch ( msg.what ) {
				case 10:
					Toast.makeText( MainActivity.this, getString( R.string.deleted ) + " " + msg.arg1 + " " + getString( R.string.notes ), Toast.LENGTH_LONG ).show();
					// Leaving delete mode also clears the selection and hides the delete bar.
					setDeleteMode( false );
					break;
				case 14:
					Toast.makeText( MainActivity.this, getString( R.string.error_cannot_create_backup_file ) + " " + msg.obj, Toast.LENGTH_LONG ).show();
					break;
				case 15:
					if ( msg.arg1 == 1 ) {
						Intent intent = new Intent( Intent.ACTION_SEND );
						intent.setType( "text/xml" );
						// obj is the path of the exported file, sent as a file Uri in the share
						// chooser.
						intent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( (String) msg.obj ) ) );
						startActivity( Intent.createChooser( intent, getString( R.string.share ) ) );
					} else {
						Toast.makeText( MainActivity.this, getString( R.string.export_success_to ) + " " + msg.obj, Toast.LENGTH_LONG ).show();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// mPrefs must be set before reloadSettings and the adapter constructor, which read the
		// sort order, fonts and sizes from it.
		mPrefs = SettingsUtils.getSharedPreferences( this );
		setContentView( R.layout.main );

		mThemeManager = new ThemeManager( getApplicationContext() );
		// The stored theme value is handed to ThemeManager as a package name, which the
		// getDrawable and getColor calls in onApplyTheme then use.
		mThemeManager.setPackageName( SettingsUtils.getApplicationTheme( mPrefs ) );

		mSearch = (EditText) findViewById( R.id.note_search );
		mDeleteView = findViewById( R.id.delete_view );
		mSelectAllButton = (Button) findViewById( R.id.select_all_button );

		// Must come before the text watcher is attached, because that watcher calls mAdapter.
		reloadSettings();

		mSearch.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// Each keystroke runs the filter again with the whole current text, and the
				// adapter swaps in the filtered cursor.
				mAdapter.getFilter().filter( s );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
			}

			@Override
			public void afterTextChanged( Editable s ) {
			}
		} );

		findViewById( R.id.button_plus ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				startActivity( new Intent( "it.sephiroth.inotes.ACTION_NEW_NOTE" ) );
			}
		} );

		findViewById( R.id.delete_button ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onDeleteSelected();
			}
		} );

		mSelectAllButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onSelectAll();
			}
		} );

		// Runs after mSearch and the other views have been found, because onApplyTheme styles
		// them.
		onApplyTheme();

		Intent start = new Intent( "it.sephiroth.inotes.ACTION_APP_START" );
		// Limits the start broadcast to receivers in this app.
		start.setPackage( getPackageName() );
		sendBroadcast( start );

		showChangeLog();
	}

	/**
	 * Lists the notes by the current sort order, with the current list font and sizes.
	 */
	private void reloadSettings() {
		// changeCursor(null) closes the old adapter's cursor before a new one is queried.
		if ( mAdapter != null ) mAdapter.changeCursor( null );
		String sortOrder = SettingsUtils.getSortOrder( mPrefs );
		// Sorts by the chosen column and then by _id, both descending; for example a sort order of
		// "modified" gives "modified DESC, _id DESC", so notes with the same time show the higher
		// id first.
		Cursor cursor = DatabaseHelper.getNotesList( getContentResolver(), "gtask_deleted!=1", null, sortOrder + " DESC, _id DESC" );
		mAdapter = new NotesAdapter( this, cursor, sortOrder );
		// Search text goes through SearchFilterProvider, which queries the content resolver for
		// the matching rows.
		mAdapter.setFilterQueryProvider( new SearchFilterProvider( getContentResolver() ) );
		setListAdapter( mAdapter );
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the index of the first visible row in the preferences each time the activity
		// pauses.
		SettingsUtils.setCurrentListScrollPosition( mPrefs, getListView().getFirstVisiblePosition() );
	}

	@Override
	protected void onDestroy() {
		// Closes the list cursor before the activity goes away.
		mAdapter.changeCursor( null );
		super.onDestroy();
	}

	/**
	 * Each themed resource is applied only when the theme has it.
	 */
	private void onApplyTheme() {
		ListView list = getListView();
		Drawable drawable = mThemeManager.getDrawable( ThemeManager.MAIN_LIST_BACKGROUND );
		// A null drawable means the theme doesn't define it, and the layout's own resource stays.
		if ( drawable != null ) list.setBackgroundDrawable( drawable );
		drawable = mThemeManager.getDrawable( ThemeManager.MAIN_LIST_DIVIDER );
		if ( drawable != null ) list.setDivider( drawable );
		drawable = mThemeManager.getDrawable( ThemeManager.MAIN_LIST_SELECTOR );
		if ( drawable != null ) list.setSelector( drawable );
		int color = mThemeManager.getColor( ThemeManager.MAIN_LIST_CACHE_COLOR_HINT );
		// A color of 0 is taken to mean "not defined", so no cache color hint is applied in that
		// case.
		if ( color != 0 ) list.setCacheColorHint( color );

		drawable = mThemeManager.getDrawable( ThemeManager.TOP_BAR_BACKGROUND );
		if ( drawable != null ) findViewById( R.id.layout_top ).setBackgroundDrawable( drawable );
		drawable = mThemeManager.getDrawable( ThemeManager.TOP_BAR_DIVIDER );
		if ( drawable != null ) findViewById( R.id.top_bar_divider ).setBackgroundDrawable( drawable );
		drawable = mThemeManager.getDrawable( ThemeManager.TOP_BAR_SEARCH_BACKGROUND );
		if ( drawable != null ) mSearch.setBackgroundDrawable( drawable );
		mThemeManager.setTextAppearance( mSearch, ThemeManager.TOP_BAR_SEARCH );

		ImageButton plus = (ImageButton) findViewById( R.id.button_plus );
		drawable = mThemeManager.getDrawable( ThemeManager.TOP_BAR_BUTTON_PLUS_BACKGROUND );
		if ( drawable != null ) plus.setBackgroundDrawable( drawable );
		drawable = mThemeManager.getDrawable( ThemeManager.TOP_BAR_BUTTON_PLUS_SRC );
		if ( drawable != null ) plus.setImageDrawable( drawable );
		int[] padding = mThemeManager.getPadding( ThemeManager.MAIN_HEADER_BUTTON_PLUS_PADDING );
		// The four values are used as left, top, right and bottom, and they are applied even when
		// the theme gives no padding, so getPadding must always return at least four entries.
		plus.setPadding( padding[0], padding[1], padding[2], padding[3] );
	}

	/**
	 * A new install starts without the changelog; each later version shows it once.
	 */
	private void showChangeLog() {
		// On the first run both flags are set, so a new install doesn't show the changelog until a
		// later version.
		if ( SettingsUtils.getIsFirstExecution( mPrefs ) ) {
			SettingsUtils.setIsFirstExecution( mPrefs );
			SettingsUtils.setApplicationChangeLogAlreadyShown( this, mPrefs, true );
		} else if ( !SettingsUtils.getApplicationChangeLogAlreadyShown( this, mPrefs ) ) {
			SettingsUtils.setApplicationChangeLogAlreadyShown( this, mPrefs, true );
			new AlertDialog.Builder( this ).setTitle( getString( R.string.version ) + " " + SettingsUtils.getApplicationVersion( this ) )
					.setMessage( readChangeLog() ).setPositiveButton( android.R.string.ok, null ).show();
		}
	}

	private String readChangeLog() {
		try {
			InputStream in = getResources().openRawResource( R.raw.changelog );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Copies the raw resource in chunks of up to 1024 bytes; decoding happens only once at
			// the end, so a UTF-8 character split across two chunks still decodes correctly.
			while ( ( count = in.read( buffer ) ) > 0 ) {
				out.write( buffer, 0, count );
			}
			in.close();
			return out.toString( "UTF-8" );
		} catch ( IOException e ) {
			// On a read error the dialog shows an empty message.
			return "";
		}
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) {
		if ( mDeleteMode ) {
			// remove returns false when the id wasn't selected, so one click adds the id and the
			// next click removes it.
			if ( !mSelected.remove( id ) ) mSelected.add( id );
			mAdapter.notifyDataSetChanged();
		} else {
			// Outside delete mode a click opens the note's view Uri instead.
			startActivity( new Intent( Intent.ACTION_VIEW, Note.NoteColumns.getNoteView( id ) ) );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case R.id.edit_delete:
				// The same menu item switches delete mode on and off, clearing the selection both
				// times.
				setDeleteMode( !mDeleteMode );
				return true;
			case R.id.edit_sync:
				Intent sync = new Intent( "it.sephiroth.inotes.ACTION_DROPBOX_SYNC_START" );
				sync.setPackage( getPackageName() );
				startService( sync );
				Toast.makeText( this, R.string.dropbox_sync_started_toast, Toast.LENGTH_LONG ).show();
				return true;
			case R.id.edit_export:
				onExport();
				return true;
			case R.id.edit_import:
				Intent pick = new Intent( Intent.ACTION_GET_CONTENT );
				pick.setType( "text/xml" );
				startActivityForResult( Intent.createChooser( pick, getString( R.string.pick_file ) ), REQUEST_PICK_FILE );
				return true;
			case R.id.edit_settings:
				startActivityForResult( new Intent( this, SettingsActivity.class ), REQUEST_SETTINGS );
				return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// The list is rebuilt for any settings result, canceled or not, before the result check
		// below can return early.
		if ( requestCode == REQUEST_SETTINGS ) reloadSettings();
		if ( resultCode != RESULT_OK || data == null ) return;

		if ( requestCode == REQUEST_PICK_FILE && data.getData() != null ) {
			try {
				// The picked document's stream is opened here and handed to the import task.
				new ImportBackupTask( this ).execute( getContentResolver().openInputStream( data.getData() ) );
			} catch ( IOException e ) {
				// An IOException from opening the stream is shown in a toast and no import starts.
				Toast.makeText( this, getString( R.string.error_import ) + " " + e.getMessage(), Toast.LENGTH_LONG ).show();
			}
		} else if ( requestCode == REQUEST_SETTINGS && data.getBooleanExtra( SettingsActivity.EXTRA_THEME_CHANGED, false ) ) {
			new AlertDialog.Builder( this ).setTitle( R.string.restart_now_title ).setMessage( R.string.restart_now_message )
					.setNegativeButton( R.string.no, null ).setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							// Finishing and starting a fresh MainActivity runs onCreate again,
							// which reads the newly chosen theme.
							finish();
							startActivity( new Intent( MainActivity.this, MainActivity.class ) );
						}
					} ).show();
		}
	}

	private void onExport() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				try {
					// The file name carries the current time down to the second, so exports only
					// share a name when they start in the same second.
					CharSequence name = new SimpleDateFormat( "MM-dd-yyyy_HH-mm-ss", Locale.US ).format( System.currentTimeMillis() );
					File file = new File( IOUtils.createDirs( MainActivity.this ), "notes_" + name + ".xml" );
					// which is the index of the picked item: 0 is "export notes", 1 is "share".
					new ExportXmlTask( MainActivity.this, mHandler, which == 1 ).execute( file );
				} catch ( IOException e ) {
					// A failure to create the folder is reported through handler message 14, the
					// same path as other export errors.
					mHandler.obtainMessage( 14, e.getMessage() ).sendToTarget();
				}
			}
		};
		String[] options = { getString( R.string.export_notes ), getString( R.string.share ) };
		new AlertDialog.Builder( this ).setTitle( R.string.export_notes ).setItems( options, listener ).show();
	}

	private void setDeleteMode( boolean deleteMode ) {
		mDeleteMode = deleteMode;
		mSelected.clear();
		mDeleteView.setVisibility( deleteMode ? View.VISIBLE : View.GONE );
		// The select-all label is reset each time the mode changes, because the selection has just
		// been cleared.
		mSelectAllButton.setText( R.string.select_all );
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Selects every listed note, or clears the selection when all are selected.
	 */
	private void onSelectAll() {
		// all is true unless every listed row is already selected; for example, with 3 of 5 rows
		// selected all 5 get selected, and with 5 of 5 the selection becomes empty; the count is
		// that of the filtered list.
		boolean all = mSelected.size() < mAdapter.getCount();
		mSelected.clear();
		for ( int i = 0; all && i < mAdapter.getCount(); i++ ) {
			// CursorAdapter.getItemId returns the row's _id, the same id onListItemClick adds, so
			// both ways of selecting stay consistent.
			mSelected.add( mAdapter.getItemId( i ) );
		}
		mSelectAllButton.setText( all ? R.string.deselect_all : R.string.select_all );
		mAdapter.notifyDataSetChanged();
	}

	private void onDeleteSelected() {
		// An empty selection opens no dialog.
		if ( mSelected.isEmpty() ) return;
		// Copying the ids to an array keeps the task's input fixed even if mSelected changes
		// before yes is pressed.
		final Long[] ids = mSelected.toArray( new Long[mSelected.size()] );
		new AlertDialog.Builder( this ).setTitle( R.string.confirm_delete_title ).setMessage( R.string.confirm_delete_text )
				.setNegativeButton( R.string.no, null ).setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						new DeleteNotesTask( MainActivity.this, mHandler ).execute( ids );
					}
				} ).show();
	}

	/**
	 * Rows show the note's title, its pretty date by the sort order, the alarm icon and, in delete
	 * mode, a check box. The list requeries when the provider announces a change.
	 */
	private class NotesAdapter extends CursorAdapter {

		private final String mSortOrder;
		private final Typeface mTypeface;
		private final int mTitleSize;
		private final int mDateSize;

		NotesAdapter( Context context, Cursor cursor, String sortOrder ) {
			super( context, cursor, true );
			mSortOrder = sortOrder;
			// Fonts and sizes are read once per adapter; reloadSettings builds a new adapter to
			// pick up changes.
			mTypeface = SettingsUtils.getMainNoteTypeface( MainActivity.this, mPrefs );
			mTitleSize = SettingsUtils.getMainNoteFontSize( mPrefs );
			mDateSize = SettingsUtils.getMainDateFontSize( mPrefs );
		}

		@Override
		public View newView( Context context, Cursor cursor, ViewGroup parent ) {
			// Theme styling and font settings are applied here, once per view, since recycled
			// views keep them and bindView only sets the data.
			View view = LayoutInflater.from( context ).inflate( R.layout.note_list_row, parent, false );
			TextView title = (TextView) view.findViewById( R.id.note_title );
			TextView date = (TextView) view.findViewById( R.id.note_date );
			mThemeManager.setTextAppearance( title, ThemeManager.MAIN_LIST_TITLE );
			mThemeManager.setTextAppearance( date, ThemeManager.MAIN_LIST_DATE );
			title.setTypeface( mTypeface );
			title.setTextSize( mTitleSize );
			date.setTextSize( mDateSize );
			Drawable drawable = mThemeManager.getDrawable( ThemeManager.MAIN_LIST_ALARM_IMAGE );
			if ( drawable != null ) ( (ImageView) view.findViewById( R.id.alarm_image ) ).setImageDrawable( drawable );
			drawable = mThemeManager.getDrawable( ThemeManager.MAIN_LIST_CHECKBOX_BUTTON );
			if ( drawable != null ) ( (CheckBox) view.findViewById( R.id.checkbox ) ).setButtonDrawable( drawable );
			return view;
		}

		@Override
		public void bindView( View view, Context context, Cursor cursor ) {
			Note note = DatabaseHelper.bindNoteCursor( cursor );
			( (TextView) view.findViewById( R.id.note_title ) ).setText( note.getTitle() );
			( (TextView) view.findViewById( R.id.note_date ) ).setText( DateUtils.formatPrettyDate( mSortOrder.equals( "modified" ) ? note.getModifiedDate() : note.getCreatedDate() ) );
			// An alarm value above 0 means the note has a reminder.
			view.findViewById( R.id.alarm_image ).setVisibility( note.getAlarm() > 0 ? View.VISIBLE : View.GONE );
			CheckBox checkbox = (CheckBox) view.findViewById( R.id.checkbox );
			checkbox.setVisibility( mDeleteMode ? View.VISIBLE : View.GONE );
			// Checked against the note id, the same id stored on row clicks.
			checkbox.setChecked( mSelected.contains( note.getId() ) );
		}
	}
}
