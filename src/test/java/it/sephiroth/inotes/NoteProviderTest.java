/*
 * Tests the note provider through DatabaseHelper and a ContentResolver: insert, read, update and
 * delete of notes, search suggestions, the sync date, the db_path query and the all-or-nothing
 * rule for batches. The upgrade tests write an older notes.db directly with SQLiteDatabase before
 * anything opens the provider's database, then check that the first query upgrades the schema and
 * keeps the old note and sync row.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.providers.NoteProvider;
import it.sephiroth.inotes.util.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Test
	public void insertQueryUpdateDelete() {
		// The returned URI ends in the new row's id, which the update and delete calls below use.
		Uri uri = DatabaseHelper.newNote(resolver, "buy milk");
		assertEquals("buy milk", DatabaseHelper.getNote(resolver, uri).getText());

		long id = Long.parseLong(uri.getLastPathSegment());
		// updateNote reports the number of rows changed, 1 for one existing note.
		assertEquals(1, DatabaseHelper.updateNote(app, id, "buy bread"));
		assertEquals("buy bread", DatabaseHelper.getNote(resolver, uri).getText());

		assertTrue(DatabaseHelper.deleteNote(app, id));
		assertNull(DatabaseHelper.getNote(resolver, uri));
	}

	@Test
	public void searchSuggestionsMatchText() {
		DatabaseHelper.newNote(resolver, "buy milk");
		Uri other = DatabaseHelper.newNote(resolver, "call Anna");
		// The uppercase "ANNA" matches only "call Anna"; each suggestion row carries the note text
		// and the note's id as the intent data id.
		Cursor c = resolver.query(Note.NoteColumns.getSearchUri("ANNA"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("call Anna", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals(other.getLastPathSegment(), c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		c.close();
	}

	@Test
	public void syncTableFollowsChangesAndDbPathNamesTheFile() {
		DatabaseHelper.updateSyncDate(resolver, new Date(1000000000L));
		// The date 1000000000 ms comes back as 1000000 seconds.
		assertEquals(1000000L, DatabaseHelper.getSyncModificationDate(resolver).getTime() / 1000L);
		DatabaseHelper.newNote(resolver, "x");
		// Inserting a note moves the modification date past the one set above.
		assertTrue(DatabaseHelper.getSyncModificationDate(resolver).getTime() > 1000000000L);

		// For db_path, getType returns the database file path instead of a MIME type.
		String path = resolver.getType(Uri.parse("content://it.sephiroth.inotes.providers.NoteProvider/db_path"));
		assertTrue(path.endsWith("notes.db") && new File(path).isFile());
	}

	@Test
	public void aBatchThatFailsPartWayLeavesNothingBehind() throws Exception {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newInsert(Note.NoteColumns.CONTENT_URI).withValue("text", "first").build());
		// The second insert goes to an unknown path and throws, partway through the batch.
		operations.add(ContentProviderOperation.newInsert(Uri.parse("content://it.sephiroth.inotes.providers.NoteProvider/nothing")).withValue("text", "second").build());
		try {
			resolver.applyBatch(NoteProvider.AUTHORITY, operations);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// No note holds "first", so the first insert of the failed batch was undone as well.
		assertEquals(0, DatabaseHelper.searchNote(resolver, "first").getCount());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriIsRefused() {
		resolver.query(Uri.parse("content://it.sephiroth.inotes.providers.NoteProvider/nothing"), null, null, null, null);
	}

	/** Writes a database of an older version with one note, as the app left it. */
	private void oldDatabase(int version, boolean withGtaskColumns) {
		File file = app.getDatabasePath("notes.db");
		file.getParentFile().mkdirs();
		// This must run before anything in the test queries the provider, so that the provider's
		// first open meets this file and its version.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, created TIMESTAMP, modified TIMESTAMP, alarm TIMESTAMP DEFAULT 0, password VARCHAR(32) DEFAULT '', text TEXT"
				+ (withGtaskColumns ? ", gtask_id VARCHAR(255), gtask_completed TIMESTAMP DEFAULT 0, gtask_deleted INTEGER DEFAULT 0, gtask_position VARCHAR(20)" : "") + ")");
		db.execSQL("CREATE TABLE sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, modified TIMESTAMP DEFAULT 0, last_sync TIMESTAMP)");
		// A sync row with modified 500, which the rebuild test expects to find again.
		db.execSQL("INSERT INTO sync (modified, last_sync) VALUES (500, 500)");
		ContentValues cv = new ContentValues();
		cv.put("created", 100);
		cv.put("modified", 200);
		cv.put("text", "old note");
		db.insert("notes", null, cv);
		// Sets the database's user version, which the open compares with the current schema
		// version to choose an upgrade path.
		db.setVersion(version);
		db.close();
	}

	private void assertUpgradedKeepsNote() {
		// The first query here opens, and so upgrades, the old file; gtask_deleted must exist
		// after the upgrade for this filter to work.
		Cursor c = DatabaseHelper.getNotesList(resolver, "gtask_deleted!=1", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		Note note = DatabaseHelper.bindNoteCursor(c);
		c.close();
		assertEquals("old note", note.getText());
		assertEquals(100, note.getCreated());
		assertNull(note.getGtaskId());
		// A new insert succeeds, so the upgraded schema accepts the columns newNote writes.
		assertNotNull(DatabaseHelper.newNote(resolver, "new note"));
	}

	@Test
	public void upgradeFrom20AddsTaskColumns() {
		oldDatabase(20, false);
		assertUpgradedKeepsNote();
	}

	@Test
	public void upgradeFrom21AddsModifiedColumn() {
		oldDatabase(21, true);
		assertUpgradedKeepsNote();
	}

	@Test
	public void upgradeFromOtherVersionRebuildsAndRestores() {
		// Version 12 is neither 20 nor 21, yet the old sync date of 500 and the note both survive.
		oldDatabase(12, false);
		assertEquals(500L, DatabaseHelper.getSyncModificationDate(resolver).getTime() / 1000L);
		assertUpgradedKeepsNote();
	}
}
