/*
 * Supplies cursors to a filtering adapter. A non-empty constraint runs a note search, an empty one
 * lists notes whose gtask_deleted is not 1, and the last constraint is kept for getCurrentQuery.
 */
package it.sephiroth.inotes.providers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

import it.sephiroth.inotes.util.DatabaseHelper;

public class SearchFilterProvider implements FilterQueryProvider {

	private ContentResolver mResolver;
	private String currentQuery = "";

	public SearchFilterProvider( ContentResolver resolver ) {
		mResolver = resolver;
	}

	@Override
	public Cursor runQuery( CharSequence constraint ) {
		currentQuery = constraint.toString();
		return constraint.length() > 0 ? DatabaseHelper.searchNote( mResolver, constraint.toString() ) : DatabaseHelper.getNotesList( mResolver, "gtask_deleted!=1", null );
	}

	public String getCurrentQuery() {
		return currentQuery;
	}
}
