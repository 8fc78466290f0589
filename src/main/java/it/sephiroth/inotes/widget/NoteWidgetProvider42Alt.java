/*
 * Variant of the note widget that draws the date and note text as one styled line and makes its
 * icon open the main screen. Navigation, stored state and the other views come from
 * NoteWidgetProvider42Original.
 */
package it.sephiroth.inotes.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import it.sephiroth.inotes.MainActivity;
import it.sephiroth.inotes.R;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DateUtils;

public class NoteWidgetProvider42Alt extends NoteWidgetProvider42Original { 

	@Override
	protected int getWidgetPrefix() {
		// A distinct prefix keeps this provider's per-widget keys and intent URIs apart from the
		// base provider's, which use 421.
		return 422;
	}
	
	@Override
	protected void updateViewContent(Context context, RemoteViews remoteView, Note note) {
		CharSequence date_text = DateUtils.formatPrettyDate(note.getCreatedDate());
		// Escaping first stops note text such as "<b>" from being read as markup by Html.fromHtml.
		String note_text = TextUtils.htmlEncode(note.getText());
		
		note_text = note_text.replace("\n", "<br />");
		// "\n" is replaced before "\r", so a "\r\n" pair yields two breaks: "a\r\nb" becomes "a<br
		// /><br />b".
		note_text = note_text.replace("\r", "<br />");
		
		remoteView.setTextViewText(R.id.widget_text, Html.fromHtml("<b><font color=\"#236ed8\">" + date_text + "</font></b>&nbsp;" + note_text));

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 1 matches the base class's new-note PendingIntent, but the explicit
		// MainActivity target makes the intents differ, so the two stay separate.
		PendingIntent pendingIntentNewNote = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.widget_icon, pendingIntentNewNote);
	}
	
}
