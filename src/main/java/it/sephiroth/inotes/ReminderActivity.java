/*
 * Shows a reminder for one note. It reads a note id from the launching intent's extras and loads
 * that note. If the note exists, it plays an alarm sample at the alarm stream's current relative
 * volume, vibrates once and shows a dialog holding the note's text. Each way out of the dialog
 * (view, dismiss or cancel) stops the sample, releases the sound pool and finishes the activity. A
 * null note finishes the activity at once, while missing extras leave it open with only its
 * layout.
 */
package it.sephiroth.inotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.TextView;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.util.DatabaseHelper;

public class ReminderActivity extends Activity {

	TextView message;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		Logger.info(this, "onCreate: " + intent);
		
		if (bundle != null) {
		    // getLong yields 0 when the key is absent, so the lookup below then runs against the
		    // URI built for id 0.
		    final long note_id = bundle.getLong("note_id");
		    final Note note = DatabaseHelper.getNote(getContentResolver(), Note.NoteColumns.getNoteUri(note_id) );		
		    if (note != null) {

		        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		        // Both values are held as floats so the division below is not integer division: an
		        // alarm volume of 4 out of a maximum of 7 gives about 0.57 rather than 0.
		        float actualVolume = audioManager
		                .getStreamVolume(AudioManager.STREAM_ALARM);
		        float maxVolume = audioManager
		                .getStreamMaxVolume(AudioManager.STREAM_ALARM);
		        final float volume = actualVolume / maxVolume;

		        // The pool allows at most one stream at a time, routed to the alarm stream so the
		        // alarm volume setting applies.
		        final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
		        // The sample plays once it has loaded: play before that does nothing.
		        final int[] alarmStreamID = new int[1];
		        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		            @Override
		            public void onLoadComplete(SoundPool pool, int soundID, int status) {
		                // Same volume on the left and right channels, priority 1, loop 0 (play
		                // once), normal rate 1f.
		                alarmStreamID[0] = pool.play(soundID, volume, volume, 1, 0, 1f);
		            }
		        });
		        soundPool.load(this, R.raw.alarma, 1);
		        
	            new AlertDialog.Builder(this)
	                .setTitle(R.string.reminder_title)
	                .setMessage(note.getText())
	                .setIcon(android.R.drawable.ic_menu_agenda)
	                .setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        
	                        Uri uri = Note.NoteColumns.getNoteView(note.getId());
	                        Intent intent = new Intent(Intent.ACTION_VIEW);
	                        intent.setData( uri );
	                        // Request code 0 asks the platform to open the note's view only if it
	                        // would not resolve to this activity itself.
	                        startActivityIfNeeded(intent, 0); 
	                         
	                        dialog.dismiss();
	                        soundPool.stop(alarmStreamID[0]);
	                        soundPool.release();
	                        
	                        finish();
	                    }
	                })
	                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {

	                        dialog.dismiss();
	                        soundPool.stop(alarmStreamID[0]);
	                        soundPool.release();

	                        finish();
	                    }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        // Reached on the back key or an outside touch; the dialog is already
	                        // going away, so only the sound and the activity are cleaned up.
	                        soundPool.stop(alarmStreamID[0]);
	                        soundPool.release();

	                        finish();
	                    }
	                })
	                .show();
	            
	            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	            // One 500 ms pulse, started right after the dialog is shown.
	            v.vibrate(500);
		    }
		    else {
		        finish();
		    }
	    }
	}
}
