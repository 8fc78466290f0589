/*
 * Checks the two note widget providers end to end under Robolectric. Each test saves notes through
 * Host.note, has the shadow AppWidgetManager create a widget for one provider and layout, then
 * reads the rendered TextViews and arrow states and clicks views as a user would. Every change (an
 * arrow click, a note edit, an update broadcast) is followed by Host.idle and a fresh getViewFor,
 * because a View fetched earlier keeps showing the older update. Started activities are read back
 * from the application's shadow in the order they were launched.
 */
package it.sephiroth.inotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.widget.NoteWidgetProvider42Alt;
import it.sephiroth.inotes.widget.NoteWidgetProvider42Original;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the widget manager for the test application: createWidget returns the new widget's
	 * id, and getViewFor gives the view built from what the provider last set for that id.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private static String text(View widget) {
		return ((TextView) widget.findViewById(R.id.widget_text)).getText().toString();
	}

	private static void click(View widget, int id) {
		widget.findViewById(id).performClick();
		Host.idle();
	}

	/**
	 * The device routes an arrow's broadcast to the widget's provider by its widget_421:// data;
	 * Robolectric registers manifest receivers without their data filters, so the test does it.
	 */
	private void arrow(View widget, int id) {
		click(widget, id);
		// The arrow's broadcast is the latest one the application recorded, so it is taken from
		// the end of the list and handed straight to the Original provider, the only provider
		// whose arrows these tests click.
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		new NoteWidgetProvider42Original().onReceive(app, sent.get(sent.size() - 1));
		Host.idle();
	}

	@Test
	public void originalShowsANoteAndItsArrowsWalkTheNotes() {
		Host.note("one");
		long two = Host.note("two");
		Host.note("three");
		// With notes saved in the order one, two, three, the widget opens on the newest, "three",
		// dated Today, with next disabled since nothing is newer; two prev clicks reach "one",
		// where prev is disabled, and one next click returns to "two".
		int id = widgets.createWidget(NoteWidgetProvider42Original.class, R.layout.widget_original_large_view);
		View widget = widgets.getViewFor(id);
		assertEquals("three", text(widget));
		assertEquals("Today", ((TextView) widget.findViewById(R.id.widget_date)).getText().toString());
		assertFalse(widget.findViewById(R.id.arrow_next).isEnabled());

		arrow(widget, R.id.arrow_prev);
		widget = widgets.getViewFor(id);
		assertEquals("two", text(widget));
		arrow(widget, R.id.arrow_prev);
		widget = widgets.getViewFor(id);
		assertEquals("one", text(widget));
		assertFalse(widget.findViewById(R.id.arrow_prev).isEnabled());
		arrow(widget, R.id.arrow_next);
		assertEquals("two", text(widgets.getViewFor(id)));

		// Editing the note redraws the widget.
		DatabaseHelper.updateNote(app, two, "two, edited");
		Host.idle();
		assertEquals("two, edited", text(widgets.getViewFor(id)));

		click(widgets.getViewFor(id), R.id.widget_background);
		// Clicking the background opens the note currently shown, so the started intent's data is
		// the view Uri of note two.
		assertEquals(Note.NoteColumns.getNoteView(two), shadowOf(app).getNextStartedActivity().getData());
		click(widgets.getViewFor(id), R.id.widget_new_note);
		assertEquals("it.sephiroth.inotes.ACTION_NEW_NOTE", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void altShowsTheDateInTheTextAndItsIconOpensTheList() {
		Host.note("one");
		int id = widgets.createWidget(NoteWidgetProvider42Alt.class, R.layout.widget_clear_large_view);
		View widget = widgets.getViewFor(id);
		assertEquals("Today one", text(widget).replace('\u00a0', ' '));
		click(widget, R.id.widget_icon);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.alarm_image).getVisibility());
	}

	@Test
	public void withNoNotesTheTextIsBlankAndTheArrowsHiddenUntilNotesCome() {
		int id = widgets.createWidget(NoteWidgetProvider42Original.class, R.layout.widget_original_large_view);
		View widget = widgets.getViewFor(id);
		assertEquals("", text(widget));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.arrow_prev).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.arrow_next).getVisibility());
		click(widget, R.id.widget_new_note);
		Intent open = shadowOf(app).getNextStartedActivity();
		// The click starts an activity from outside an Activity, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK set, so the test checks for that flag.
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.alarm_image).getVisibility());

		// Once there are notes, the next redraw shows the arrows again.
		Host.note("one");
		Host.note("two");
		// This broadcast is what triggers that redraw; the widget is then fetched again to read
		// the new arrow state.
		DatabaseHelper.sendWidgetUpdateBroadcast(app);
		Host.idle();
		widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.arrow_prev).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.arrow_next).getVisibility());
	}
}
