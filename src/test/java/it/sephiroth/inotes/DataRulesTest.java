/*
 * Robolectric tests of two data rules: which rows and roots the XML importer accepts, and how
 * Google Tasks date strings are read and written.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;

import it.sephiroth.inotes.io.DataXmlImporter;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DateUtils;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private int importXml(String xml) throws Exception {
		// Returns the count reported by DataXmlImporter.execute, which the test treats as the
		// number of rows imported.
		return new DataXmlImporter(new ByteArrayInputStream(xml.getBytes("UTF-8")), resolver).execute();
	}

	@Test
	public void importSkipsRowsWithoutTheRequiredColumnsAndOtherRoots() throws Exception {
		String row = "<row><col name=\"_id\">1</col><col name=\"created\">100</col><col name=\"modified\">200</col><col name=\"text\">kept</col></row>";
		String noCreated = "<row><col name=\"_id\">2</col><col name=\"modified\">200</col><col name=\"text\">lost</col></row>";
		// The row without a created column is skipped, so only 1 of the 2 rows counts.
		assertEquals(1, importXml("<database><table name=\"notes\">" + row + noCreated + "</table></database>"));
		// The same valid row under a notes root instead of database imports nothing, so one note
		// remains after both calls.
		assertEquals(0, importXml("<notes><table>" + row + "</table></notes>"));
		assertEquals(1, DatabaseHelper.getNotesList(resolver, null, null).getCount());
	}

	@Test
	public void googleTaskDatesReadWithOrWithoutMillisAndUnreadableIsZero() {
		assertEquals(1893578400000L, DateUtils.fromGoogleTaskDate("2030-01-02T10:00:00.000Z"));
		// 11:00 at +01:00 is the same instant as 10:00Z, so it gives the same milliseconds.
		assertEquals(1893578400000L, DateUtils.fromGoogleTaskDate("2030-01-02T11:00:00+01:00"));
		// Writing and then reading a date keeps the millisecond part, here 123.
		assertEquals(1893578400123L, DateUtils.fromGoogleTaskDate(DateUtils.toGoogleTaskDate(1893578400123L)));
		// Text that cannot be read, and null, both give 0 rather than an exception.
		assertEquals(0, DateUtils.fromGoogleTaskDate("tomorrow"));
		assertEquals(0, DateUtils.fromGoogleTaskDate(null));
	}
}
