package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.widget.ListView;
import android.widget.TextView;

import it.sephiroth.inotes.util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsNotesNewestFirst() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		DatabaseHelper.newNote(resolver, "first");
		DatabaseHelper.newNote(resolver, "second");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = activity.getListView();
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		assertEquals("second", ((TextView) list.getChildAt(0).findViewById(R.id.note_title)).getText().toString());
	}
}
