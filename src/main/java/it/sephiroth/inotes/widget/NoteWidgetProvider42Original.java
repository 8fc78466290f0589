/*
 * Drives a home-screen widget that shows one note at a time, with previous and next arrows, a tap
 * that opens the note and a button for a new note. Each widget's note id and layout live in a
 * private "widgets" preference file, under keys built from getWidgetPrefix and the widget id, so a
 * subclass with another prefix keeps separate state. Arrow taps come back as custom broadcasts to
 * onReceive, which moves the stored id to the neighbouring note and then calls onUpdate for that
 * widget. onUpdate reads the stored id, falls back to the first listed note, and rebuilds every
 * view and pending intent. It then saves the id again. Subclasses change how a note is drawn
 * through updateViewContent.
 */
package it.sephiroth.inotes.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import it.sephiroth.inotes.R;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DateUtils;

import org.acra.ErrorReporter;

public class NoteWidgetProvider42Original extends AppWidgetProvider {

	/**
	 * Display features that may not work on every device. getSupported decides for each constant.
	 */
	enum DISPLAY_EXTRAS {
		BACKGROUND_PAPER_LINE,
	};

	protected int getWidgetPrefix() {
		return 421;
	}

	protected SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
	}

	/**
	 * Removes both keys of one widget. The commit runs in finally, so a partial edit is still
	 * written if a remove fails.
	 */
	protected void deleteWidgetPrefs(SharedPreferences prefs, int widget_id) {
		SharedPreferences.Editor edit = null;
		try {
			edit = prefs.edit();
			edit.remove("widget_" + getWidgetPrefix() + "_" + widget_id);
			edit.remove("widget_" + getWidgetPrefix() + "_" + widget_id + "_layout");
		} catch (Exception e) {
			Logger.error(this, e.toString());
			e.printStackTrace();
		} finally {
			if (edit != null) {
				edit.commit();
			}
		}
	}

	/**
	 * Key example: prefix 421 and widget 7 give "widget_421_7".
	 */
	protected void setNoteIdForWidget(SharedPreferences prefs, long note_id, int widget_id) {
		SharedPreferences.Editor edit = null;
		try {
			edit = prefs.edit();
			edit.putLong("widget_" + getWidgetPrefix() + "_" + widget_id, note_id);
		} catch (Exception e) {
			Logger.error(this, e.toString());
			e.printStackTrace();
		} finally {
			if (edit != null) {
				edit.commit();
			}
		}
	}

	protected void setNoteIdForWidget(Context context, long note_id, int widget_id) {
		setNoteIdForWidget(getPrefs(context), note_id, widget_id);
	}

	protected long getNoteIdForWidget(Context context, int widget_id) {
		return getNoteIdForWidget(getPrefs(context), widget_id);
	}

	/**
	 * Returns 0 when the widget has no stored note. onUpdate then asks for note 0 and falls back
	 * to the first note if that lookup returns null.
	 */
	protected long getNoteIdForWidget(SharedPreferences prefs, int widget_id) {
		return prefs.getLong("widget_" + getWidgetPrefix() + "_" + widget_id, 0);
	}

	/**
	 * With prefix 421 and widget 7 the key is "widget_421_7_layout". When nothing is stored it
	 * defaults to widget_clear_large_view.
	 */
	protected int getLayoutIdForWidget(SharedPreferences prefs, int widget_id) {
		return prefs.getInt("widget_" + getWidgetPrefix() + "_" + widget_id + "_layout", R.layout.widget_clear_large_view);
	}

	protected void setLayoutForWidget(SharedPreferences prefs, int widget_id, int layout_id) {
		SharedPreferences.Editor edit = null;
		try {
			edit = prefs.edit();
			edit.putInt("widget_" + getWidgetPrefix() + "_" + widget_id + "_layout", layout_id);
		} catch (Exception e) {
			Logger.error(this, e.toString());
			e.printStackTrace();
		} finally {
			if (edit != null) {
				edit.commit();
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences prefs = getPrefs(context);

		for (int appId : appWidgetIds) {
			deleteWidgetPrefs(prefs, appId);
		}

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Takes the first row of the notes list restricted to gtask_deleted!=1. Returns null when the
	 * query gives no cursor or no rows, and the cursor is closed whenever one was returned.
	 */
	protected Note getFirstNote(Context context) {
		Cursor c = DatabaseHelper.getNotesList(context.getContentResolver(), "gtask_deleted!=1", null);
		Note note = null;
		if (c != null) {
			if (c.moveToFirst()) {
				note = DatabaseHelper.bindNoteCursor(c);
			}
			c.close();
		}
		return note;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(this, "onReceive: " + intent);
		Note note = null;

		Integer widget_id = null;
		Long note_id = null;

		if (intent != null) {
			String action = intent.getAction();
			if (action.equals("it.sephiroth.inotes.widget.ACTION_NEXT_NOTE") || action.equals("it.sephiroth.inotes.widget.ACTION_PREV_NOTE") || action.equals("it.sephiroth.inotes.widget.ACTION_UPDATE")) {
				if (intent.hasExtra("note_id")) {
					// Extras are read only when present, so a missing widget_id leaves widget_id
					// null.
					note_id = intent.getLongExtra("note_id", 0);
				}
				if (intent.hasExtra("widget_id")) {
					widget_id = intent.getIntExtra("widget_id", 0);
				}
				if (note_id != null) {
					if (action.equals("it.sephiroth.inotes.widget.ACTION_NEXT_NOTE")) {
						note = DatabaseHelper.getNextNote(context.getContentResolver(), note_id);
					} else if (action.equals("it.sephiroth.inotes.widget.ACTION_PREV_NOTE")) {
						note = DatabaseHelper.getPrevNote(context.getContentResolver(), note_id);
					}
				}

				if (note != null && widget_id != null) {
					setNoteIdForWidget(context, note.getId(), widget_id);
				}
			}

			// With a widget id only that widget is redrawn. Without one, every widget of this
			// provider class is redrawn.
			if (action.equals("it.sephiroth.inotes.widget.ACTION_NEXT_NOTE") || action.equals("it.sephiroth.inotes.widget.ACTION_PREV_NOTE") || action.equals("it.sephiroth.inotes.widget.ACTION_UPDATE")) {
				if (widget_id != null) {
					requestUpdate(context, new int[] { widget_id });
				} else {
					requestUpdate(context);
				}
			}
		}
		// The base class passes system widget broadcasts, such as update and delete, on to
		// onUpdate and onDeleted.
		super.onReceive(context, intent);
	}

	protected void requestUpdate(Context context) {
		AppWidgetManager am = AppWidgetManager.getInstance(context);
		// getClass makes a subclass look up its own widgets rather than those of this class.
		ComponentName aw = new ComponentName(context.getPackageName(), getClass().getName());
		final int[] ids = am.getAppWidgetIds(aw);
		onUpdate(context, am, ids);

		requestUpdate(context, ids);
	}

	protected void requestUpdate(Context context, int[] ids) {
		AppWidgetManager am = AppWidgetManager.getInstance(context);
		onUpdate(context, am, ids);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		try {
			SharedPreferences prefs = getPrefs(context);

			for (int appId : appWidgetIds) {
				Logger.log(this, "\tappId: " + appId);

				long note_id = getNoteIdForWidget(prefs, appId);
				Note note = DatabaseHelper.getNote(context.getContentResolver(), Note.NoteColumns.getNoteUri(note_id));

				if (note == null) {
					note = getFirstNote(context);
				}

				int layoutId = 0;

				// Takes the layout from the provider info while the manager still knows the
				// widget. It saves that layout so it can be reused when getAppWidgetInfo returns
				// null.
				AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appId);
				if (info != null) {
					layoutId = info.initialLayout;
					setLayoutForWidget(prefs, appId, layoutId);
				} else {
					layoutId = getLayoutIdForWidget(prefs, appId);
				}

				RemoteViews remoteView = new RemoteViews(context.getPackageName(), layoutId);

				if (note != null) {
					// An arrow at either end of the list is disabled. A note that is both first
					// and last shows both arrows, each disabled.
					boolean is_first = DatabaseHelper.getNoteIsFirst(context.getContentResolver(), String.valueOf(note.getId()));
					boolean is_last = DatabaseHelper.getNoteIsLast(context.getContentResolver(), String.valueOf(note.getId()));

					updateViewContent(context, remoteView, note);

					remoteView.setViewVisibility(R.id.arrow_prev, View.VISIBLE);
					remoteView.setViewVisibility(R.id.arrow_next, View.VISIBLE);
					remoteView.setBoolean(R.id.arrow_prev, "setEnabled", !is_first);
					remoteView.setBoolean(R.id.arrow_next, "setEnabled", !is_last);

					// The data URI carries prefix, widget id and note id because PendingIntent
					// matching ignores extras. With request code 0 and FLAG_UPDATE_CURRENT, equal
					// URIs would let one widget's intent overwrite another's note_id and widget_id
					// extras.
					Uri scheme = Uri.parse("widget_" + getWidgetPrefix() + "://it.sephiroth.inotes.widget.ACTION_PREV_NOTE");
					scheme = Uri.withAppendedPath(scheme, String.valueOf(getWidgetPrefix()));
					scheme = Uri.withAppendedPath(scheme, String.valueOf(appId));
					scheme = Uri.withAppendedPath(scheme, String.valueOf(note.getId()));

					// prev
					Intent prevNoteIntent = new Intent("it.sephiroth.inotes.widget.ACTION_PREV_NOTE", scheme);
					prevNoteIntent.putExtra("note_id", note.getId());
					prevNoteIntent.putExtra("widget_id", appId);

					// next
					scheme = Uri.parse("widget_" + getWidgetPrefix() + "://it.sephiroth.inotes.widget.ACTION_NEXT_NOTE");
					scheme = Uri.withAppendedPath(scheme, String.valueOf(getWidgetPrefix()));
					scheme = Uri.withAppendedPath(scheme, String.valueOf(appId));
					scheme = Uri.withAppendedPath(scheme, String.valueOf(note.getId()));

					Intent nextNoteIntent = new Intent("it.sephiroth.inotes.widget.ACTION_NEXT_NOTE", scheme);
					nextNoteIntent.putExtra("note_id", note.getId());
					nextNoteIntent.putExtra("widget_id", appId);

					// view note
					Intent noteIntent = new Intent(Intent.ACTION_VIEW);
					noteIntent.setData(Note.NoteColumns.getNoteView(note.getId()));
					noteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(context, 0, prevNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, nextNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					PendingIntent pendingIntentViewNote = PendingIntent.getActivity(context, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					remoteView.setOnClickPendingIntent(R.id.arrow_prev, pendingIntentPrev);
					remoteView.setOnClickPendingIntent(R.id.arrow_next, pendingIntentNext);
					remoteView.setOnClickPendingIntent(R.id.widget_background, pendingIntentViewNote);

					// Writes back the shown note id, so a widget that fell back to the first note
					// keeps that note on later updates.
					setNoteIdForWidget(prefs, note.getId(), appId);
				} else {
					// With no note to show, the text is cleared and both arrows are hidden. The
					// new-note button below is still set up.
					remoteView.setTextViewText(R.id.widget_text, "");
					remoteView.setViewVisibility(R.id.arrow_prev, View.INVISIBLE);
					remoteView.setViewVisibility(R.id.arrow_next, View.INVISIBLE);
				}

				// new note
				Intent newIntent = new Intent("it.sephiroth.inotes.ACTION_NEW_NOTE");
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Every widget gets the same intent with request code 1, so all of them share one
				// PendingIntent.
				PendingIntent pendingIntentNewNote = PendingIntent.getActivity(context, 1, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteView.setOnClickPendingIntent(R.id.widget_new_note, pendingIntentNewNote);

				appWidgetManager.updateAppWidget(appId, remoteView);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleException(e);
		}
	}

	/**
	 * Default rendering puts plain text and the date in separate views and shows the alarm icon
	 * when getAlarm() is above 0. An override replaces all three settings.
	 */
	protected void updateViewContent(Context context, RemoteViews remoteView, Note note) {
		CharSequence date_text = DateUtils.formatPrettyDate(note.getCreatedDate());

		remoteView.setTextViewText(R.id.widget_text, note.getText());
		remoteView.setTextViewText(R.id.widget_date, date_text);
		remoteView.setViewVisibility(R.id.alarm_image, note.getAlarm() > 0 ? View.VISIBLE : View.INVISIBLE);

	}

	@SuppressWarnings("unused")
	protected boolean getSupported(DISPLAY_EXTRAS item) {
		switch (item) {
			case BACKGROUND_PAPER_LINE:
				return !Build.DISPLAY.toLowerCase().contains("miui");
			default:
				return true;
		}
	}

}
