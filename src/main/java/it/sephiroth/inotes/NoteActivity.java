/*
 * Shows one stored note and lets the user read, edit, save, revert, delete, share, complete,
 * schedule a reminder for it, or step to the neighbouring note. onCreate binds the views through
 * onContentChanged, applies the theme and font settings, then handleIntent turns the launching
 * intent (view, new-note action, search or incoming share) into a note URI that handleCurrentNote
 * loads into the views. Two views hold the text: text01 is the read-only display and text02 is the
 * editor, and edit mode swaps their visibility and sets isEditing. The text watcher sets isChanged
 * only while editing. onDestroy uses the shared state (mCurrentNote, isNewNote, isChanged) to save
 * pending edits or to discard an empty new note.
 */
package it.sephiroth.inotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.inotes.components.DateTimePicker;
import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.providers.Note;
import it.sephiroth.inotes.theme.ThemeManager;
import it.sephiroth.inotes.util.AlarmUtils;
import it.sephiroth.inotes.util.DatabaseHelper;
import it.sephiroth.inotes.util.DateUtils;
import it.sephiroth.inotes.util.GoogleTasksUtils;
import it.sephiroth.inotes.util.SettingsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class NoteActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Font size and typeface are read from preferences by reloadSettings and applied to both text
     * views.
     */
    private int mNoteFontSize;
    private Typeface mNoteTypeFace;
    private TextView text01;
    private TextView text02;
    private ScrollView text01Scroller;
    private ScrollView text02Scroller;
    private TextView dateText;
    private Note mCurrentNote;
    private SharedPreferences mPrefs;
    /**
     * True while the shown note was created by this activity's launching intent; cleared once
     * editing ends.
     */
    private boolean isNewNote;
    /**
     * Set by mTextWatcher during edit mode; tells onDestroy whether the editor text must still be
     * written back.
     */
    private boolean isChanged;
    /**
     * True between onStartEditNote and onEndEditNote, while text02 is visible and takes input.
     */
    private boolean isEditing;
    private ImageView alarmImage;
    private ViewGroup mHeaderLayout;
    private ViewGroup mMainLayout;
    private ViewGroup mFooter;
    private View mButtonNext;
    private View mButtonPrev;
    private TextView title;
    private Button editButton;
    private ThemeManager mThemeManager;
    private ImageButton mPlusButton;

    /**
     * Only logs, and only when a note is loaded; it changes no state.
     */
    private View.OnClickListener mTextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mCurrentNote != null) {
                Logger.info(this, "onTextClick");
            }
        }

    };

    private View.OnFocusChangeListener mFocusWatcher = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Logger.info(this, "hasFocus: " + hasFocus);
        }
    };

    /**
     * Flags a change only while isEditing is true, so setText calls made outside edit mode (for
     * example by updateNoteValues after a save) never mark the note as changed.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isEditing) {
                Logger.log(this, "onTextChanged");
                isChanged = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are fetched before setContentView because the listener registration and
        // reloadSettings below depend on them.
        mPrefs = SettingsUtils.getSharedPreferences(NoteActivity.this);
        // setContentView triggers onContentChanged, which fills the view fields that
        // reloadSettings and onApplyTheme use next.
        setContentView(R.layout.note);

        String theme = SettingsUtils.getApplicationTheme(mPrefs);
        mThemeManager = new ThemeManager(getApplicationContext());
        mThemeManager.setPackageName(theme);

        // The flags are reset before handleIntent because the new-note and share branches set
        // isNewNote to true.
        isNewNote = false;
        isChanged = false;
        isEditing = false;

        mPrefs.registerOnSharedPreferenceChangeListener(this);
        reloadSettings();
        onApplyTheme();

        Intent intent = getIntent();
        Logger.debug(this, "intent: " + intent);

        Uri currentNoteUri = handleIntent(intent);

        Logger.debug(this, "current note: " + currentNoteUri);

        // An intent that yields no loadable note (an unknown action, an empty search, unreadable
        // shared content) closes the activity immediately.
        if (!handleCurrentNote(currentNoteUri)) {
            finish();
        } else {

            // The watcher is attached only after the note text has been loaded into text02.
            text02.addTextChangedListener(mTextWatcher);
            text02.setOnFocusChangeListener(mFocusWatcher);

            // Selecting the title lets a marquee-style title scroll, if the layout sets that up.
            title.setSelected(true);
        }
    }

    /**
     * Applies each themed drawable, padding and text appearance; when a drawable lookup returns
     * null, the layout's own default stays in place.
     */
    private void onApplyTheme() {

        Drawable drawable;

        drawable = mThemeManager.getDrawable(ThemeManager.TOP_BAR_BACKGROUND);
        if (null != drawable) {
            mHeaderLayout.setBackgroundDrawable(drawable);
        }

        drawable = mThemeManager.getDrawable(ThemeManager.NOTE_DEFAULT_BACKGROUND);
        if (drawable != null) {
            mMainLayout.setBackgroundDrawable(drawable);
        }

        editButton.setText(R.string.edit_button);

        drawable = mThemeManager.getDrawable(ThemeManager.NOTE_HEADER_BUTTON_BACKGROUND);
        if (drawable != null) {
            editButton.setBackgroundDrawable(drawable);
        }

        int[] padding = mThemeManager.getPadding(ThemeManager.NOTE_HEADER_BUTTON_PADDING);
        // Padding arrays are passed in setPadding order (left, top, right, bottom), so getPadding
        // must return at least four entries.
        editButton.setPadding(padding[0], padding[1], padding[2], padding[3]);

        drawable = mThemeManager.getDrawable(ThemeManager.NOTE_ALARM_IMAGE);
        if (drawable != null) {
            alarmImage.setImageDrawable(drawable);
        }

        mThemeManager.setTextAppearance(editButton, ThemeManager.NOTE_HEADER_BUTTON);
        mThemeManager.setTextAppearance(title, ThemeManager.NOTE_HEADER_TITLE);
        mThemeManager.setTextAppearance(dateText, ThemeManager.NOTE_DATE);
        mThemeManager.setTextAppearance(text01, ThemeManager.NOTE_CONTENT);
        mThemeManager.setTextAppearance(text02, ThemeManager.NOTE_CONTENT);

        padding = mThemeManager.getPadding(ThemeManager.NOTE_CONTENT_PADDING);
        text01.setPadding(padding[0], padding[1], padding[2], padding[3]);
        text02.setPadding(padding[0], padding[1], padding[2], padding[3]);

        drawable = mThemeManager.getDrawable(ThemeManager.NOTE_PREV_BUTTON_BACKGROUND);
        if (drawable != null) {
            mButtonPrev.setBackgroundDrawable(drawable);
        }

        drawable = mThemeManager.getDrawable(ThemeManager.NOTE_NEXT_BUTTON_BACKGROUND);
        if (drawable != null) {
            mButtonNext.setBackgroundDrawable(drawable);
        }

        drawable = mThemeManager.getDrawable(ThemeManager.TOP_BAR_BUTTON_PLUS_BACKGROUND);
        if (drawable != null) {
            mPlusButton.setBackgroundDrawable(drawable);
        }

        padding = mThemeManager.getPadding(ThemeManager.NOTE_HEADER_BUTTON_PLUS_PADDING);
        mPlusButton.setPadding(padding[0], padding[1], padding[2], padding[3]);

        drawable = mThemeManager.getDrawable(ThemeManager.TOP_BAR_BUTTON_PLUS_SRC);
        if (drawable != null) {
            mPlusButton.setImageDrawable(drawable);
        }

        // content area
        drawable = mThemeManager.getDrawable(ThemeManager.NOTE_BACKGROUND);
        if (drawable != null) {

            View view = findViewById(R.id.RelativeLayout01);
            view.setBackgroundDrawable(drawable);
        }

        // Forces the header to be measured again after its background and button padding change.
        mHeaderLayout.requestLayout();
    }

    @Override
    protected void onStart() {
        Logger.info(this, "onStart");

        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.info(this, "onStop");

        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        Logger.info(this, "onDestroy");
        Logger.log(this, "\tisNewNote: " + isNewNote);
        Logger.log(this, "\tisChanged: " + isChanged);

        // The watcher is detached first so that later text changes cannot set isChanged again.
        text02.removeTextChangedListener(mTextWatcher);

        mPrefs.unregisterOnSharedPreferenceChangeListener(this);

        if (null != mCurrentNote) {
            // A new note left empty is discarded. When task sync is on, it is only marked deleted
            // and pushed to sync so the remote copy is removed too; otherwise the row is deleted
            // outright.
            if (text02.getText().length() < 1 && isNewNote) {
                boolean gtask_enabled = SettingsUtils.getGoogleTasksEnabled(mPrefs);
                long note_id = mCurrentNote.getId();
                if (gtask_enabled) {
                    DatabaseHelper.setNoteDeleted(getBaseContext(), note_id, true);
                    GoogleTasksUtils.forceGoogleTasksNoteSync(getBaseContext(), note_id);
                } else {
                    DatabaseHelper.deleteNote(getBaseContext(), note_id);
                }

            } else if (isChanged) {

                verifyNoteIfDeleted();
                updateNoteOnDb(text02.getText().toString());
            }
            // Clearing the note and flags makes a repeated call skip all persistence.
            mCurrentNote = null;
            isEditing = false;
            isChanged = false;
            isNewNote = false;
        }
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        reloadSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.edit_delete:
                onDeleteNote();
                return true;
            case R.id.edit_share:
                onShareNote();
                return true;
            case R.id.edit_alarm:
                onAlarmToggle();
                return true;
            case R.id.edit_calendar:
                onSendToCalendar();
                return true;

            case R.id.edit_completed:
                onMarkAsCompleted();
                return true;

            case R.id.edit_revert:
                onRevertNote();
                return true;
            case R.id.edit_home: {
                Intent i = new Intent(this, MainActivity.class);
                // NEW_TASK with SINGLE_TOP reuses an existing top MainActivity, and finishing this
                // one runs onDestroy, which saves any pending edits.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
                return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enables the defaults, then disables them per state. A new note has alarm and revert off,
        // revert is also off outside edit mode, and calendar is on only when the note has an
        // alarm.
        menu.findItem(R.id.edit_alarm).setEnabled(true);
        menu.findItem(R.id.edit_revert).setEnabled(true);
        menu.findItem(R.id.edit_calendar).setEnabled(false);

        if (isNewNote || mCurrentNote == null) {
            menu.findItem(R.id.edit_alarm).setEnabled(false);
            menu.findItem(R.id.edit_revert).setEnabled(false);
        }
        if (!isEditing) {
            menu.findItem(R.id.edit_revert).setEnabled(false);
        }

        if (mCurrentNote != null && mCurrentNote.getAlarm() != 0) {
            menu.findItem(R.id.edit_calendar).setEnabled(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Runs from setContentView in onCreate, so every view field below is bound before any
        // other method touches it.
        text01 = (TextView) findViewById(R.id.text_01);
        text01Scroller = (ScrollView) findViewById(R.id.text01_scroll_view);
        text02Scroller = (ScrollView) findViewById(R.id.text02_scroll_view);
        text02 = (EditText) findViewById(R.id.text_02);
        dateText = (TextView) findViewById(R.id.date);
        alarmImage = (ImageView) findViewById(R.id.alarm_image);
        mMainLayout = (ViewGroup) findViewById(R.id.main_layout);
        mHeaderLayout = (ViewGroup) findViewById(R.id.header);
        mFooter = (ViewGroup) findViewById(R.id.footer);
        mButtonNext = findViewById(R.id.button_next);
        mButtonPrev = findViewById(R.id.button_prev);
        title = (TextView) findViewById(R.id.title);
        editButton = (Button) findViewById(R.id.button_edit);
        mPlusButton = (ImageButton) findViewById(R.id.button_plus);
    }

    /**
     * Opens the next note as a fresh VIEW intent and finishes this instance. Finishing runs
     * onDestroy, which stores unsaved edits. Nothing happens at the last note, whose button
     * handleCurrentNote has already disabled.
     */
    public void onNextClick(View view) {
        Logger.info(this, "onNextClick");

        if (mCurrentNote != null) {
            Note note = DatabaseHelper.getNextNote(getContentResolver(), mCurrentNote.getId());

            if (note != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Note.NoteColumns.getNoteView(note.getId()));

                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Mirror of onNextClick for the previous note.
     */
    public void onPrevClick(View view) {
        Logger.info(this, "onPrevClick");

        if (mCurrentNote != null) {
            Note note = DatabaseHelper.getPrevNote(getContentResolver(), mCurrentNote.getId());

            if (note != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Note.NoteColumns.getNoteView(note.getId()));

                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The edit button acts as a toggle: the first press enters edit mode, and the second press
     * saves.
     */
    public void onEditClick(View view) {
        Logger.info(this, "onEditClick. editing: " + isEditing + ", new: " + isNewNote);

        if (isEditing) {
            onSaveClick(view);
        } else {
            onStartEditNote();
        }
    }

    public void onSaveClick(View view) {
        Logger.info(this, "onSaveClick: " + mCurrentNote);

        if (null != mCurrentNote) {
            // The editor text is captured before verifyNoteIfDeleted, which may replace
            // mCurrentNote with a recreated row.
            String text = text02.getText().toString();
            verifyNoteIfDeleted();
            // The display text is copied from the editor only when the database reports at least
            // one updated row.
            if (updateNoteOnDb(text)) {
                text01.setText(text);
            }
        }

        onEndEditNote();
        // After leaving edit mode, the note is reread so the title, date and alarm icon reflect
        // the stored values.
        if (reloadCurrentNote()) {
            updateNoteValues();
        }
    }

    /**
     * Expects mCurrentNote to be set. If its row no longer exists, the note is inserted again from
     * the in-memory copy, mCurrentNote is switched to the new row (with its new id) and any alarm
     * is scheduled again. If the insert fails, mCurrentNote keeps the old id.
     */
    private void verifyNoteIfDeleted() {
        Note note = DatabaseHelper.getNote(getContentResolver(),
                Note.NoteColumns.getNoteUri(mCurrentNote.getId()));
        if (note == null) {
            Logger.w(this, "current note has been deleted! recreate it!");
            Uri uri = DatabaseHelper.newNote(getContentResolver(), mCurrentNote);
            if (uri != null) {
                mCurrentNote = DatabaseHelper.getNote(getContentResolver(), uri);
                if (null != mCurrentNote && mCurrentNote.getAlarm() != 0) {
                    AlarmUtils.addAlarm(this, mCurrentNote);
                }
            }
        }
    }

    /**
     * Returns true only when updateNote reports more than zero rows changed, and only then
     * requests a sync for the note.
     */
    private boolean updateNoteOnDb(String text) {
        boolean result;

        if (DatabaseHelper.updateNote(getBaseContext(), mCurrentNote.getId(), text) > 0) {
            GoogleTasksUtils.forceGoogleTasksNoteSync(getBaseContext(), mCurrentNote.getId());
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void onDisplayAlarm(View view) {
        // alarm set click
        Logger.info(this, "onDisplayAlarm");

        // The dialog appears only when an alarm timestamp is stored (a value greater than zero).
        if (null != mCurrentNote && mCurrentNote.getAlarm() > 0) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.reminder)
                    .setMessage(
                            new StringBuilder().append(getString(R.string.alarm_is_set_to))
                                    .append(" ").append(mCurrentNote.getAlarmDate().toLocaleString())
                                    .toString()).show();
        }
    }

    /**
     * Rereads the note by id. mCurrentNote is replaced and true returned only when the row exists
     * with the same id; otherwise the in-memory note and the views stay unchanged.
     */
    private boolean reloadCurrentNote() {

        if (mCurrentNote != null) {
            Uri uri = Note.NoteColumns.getNoteUri(mCurrentNote.getId());
            Note note = DatabaseHelper.getNote(getContentResolver(), uri);

            if (note != null && note.getId() == mCurrentNote.getId()) {
                mCurrentNote = note;
                return true;
            }
        }

        return false;
    }

    private void onEndEditNote() {
        Logger.log(this, "onEndEditNote");

        mFooter.setVisibility(View.VISIBLE);
        text01Scroller.setVisibility(View.VISIBLE);
        text02Scroller.setVisibility(View.INVISIBLE);
        text02.setVisibility(View.INVISIBLE);
        // The display takes over the editor's scroll offset, so the user stays at the same spot in
        // the text.
        text01Scroller.scrollTo(0, text02Scroller.getScrollY());

        hideKeyboard();

        editButton.setText(R.string.edit_button);
        // Clearing isNewNote makes the alarm and revert menu items available once the note has
        // been saved.
        isNewNote = false;
        isChanged = false;
        isEditing = false;
    }

    public void onNewNoteClick(View v) {
        Logger.info(this, "onNewNoteClick");
        // The custom action is the one handleIntent recognises as a request to create a new empty
        // note.
        Intent intent = new Intent("it.sephiroth.inotes.ACTION_NEW_NOTE");
        startActivity(intent);
        finish();
    }

    private void onStartEditNote() {
        Logger.info(this, "onStartEditNote");

        if (mCurrentNote != null) {
            editButton.setText(R.string.save_button);

            // The footer with the previous/next buttons is removed during editing, so the user
            // cannot navigate away mid-edit through it.
            mFooter.setVisibility(View.GONE);
            text01Scroller.setVisibility(View.INVISIBLE);
            text02Scroller.setVisibility(View.VISIBLE);

            text02.setVisibility(View.VISIBLE);
            // The editor starts at the display's current scroll offset.
            text02Scroller.scrollTo(0, text01Scroller.getScrollY());
            isEditing = true;

            // text02 needs focus before showKeyboard, because the input method attaches to the
            // focused view.
            text02.requestFocusFromTouch();

            showKeyboard();
        }
    }

    /**
     * Also resets the edit button and hides the alarm icon. Returns true only when the URI points
     * at an existing note, and enters edit mode at once for a freshly created note. The URI's last
     * segment serves as the id for the first/last queries.
     */
    private boolean handleCurrentNote(Uri noteUri) {
        editButton.setText(R.string.edit_button);
        alarmImage.setVisibility(View.GONE);

        if (noteUri != null) {
            boolean isLast = DatabaseHelper.getNoteIsLast(getContentResolver(),
                    noteUri.getLastPathSegment());
            boolean isFirst = DatabaseHelper.getNoteIsFirst(getContentResolver(),
                    noteUri.getLastPathSegment());

            // At the first or last note, the corresponding navigation button is disabled.
            mButtonNext.setEnabled(!isLast);
            mButtonPrev.setEnabled(!isFirst);

            mCurrentNote = DatabaseHelper.getNote(getContentResolver(), noteUri);

            if (mCurrentNote != null) {
                updateNoteValues();

                if (isNewNote) {
                    onStartEditNote();
                }
                return mCurrentNote != null;
            }
        }

        return false;
    }

    private void updateNoteValues() {
        Logger.log(this, "updateNoteValues");

        if (null != mCurrentNote) {

            text01.setText(mCurrentNote.getText());
            text02.setText(mCurrentNote.getText());
            setNoteTitle(mCurrentNote);

            // The date shown follows the list's sort preference: the modified date when sorting by
            // "modified", otherwise the created date.
            if (SettingsUtils.getSortOrder(mPrefs).equals("modified")) {
                dateText.setText(DateUtils.formatPrettyDate(mCurrentNote.getModifiedDate()));
            } else {
                dateText.setText(DateUtils.formatPrettyDate(mCurrentNote.getCreatedDate()));
            }

            reloadNoteAlarm();
        }
    }

    /**
     * The alarm icon is visible only when a note is loaded and its alarm value is greater than
     * zero.
     */
    private void reloadNoteAlarm() {
        if (mCurrentNote != null) {
            if (mCurrentNote.getAlarm() > 0) {
                alarmImage.setVisibility(View.VISIBLE);
            } else {
                alarmImage.setVisibility(View.GONE);
            }
        } else {
            alarmImage.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty note is titled by getTitle(30); an empty one shows the new-note string.
     */
    private void setNoteTitle(Note element) {
        String text = element.getText();
        if (text.length() > 0) {
            title.setText(element.getTitle(30));
        } else {
            title.setText(getText(R.string.new_note));
        }
    }

    /**
     * Maps the launching intent to a note URI, or returns null. VIEW parses the id from the last
     * path segment and rebuilds a note URI. The new-note action inserts an empty note. SEARCH
     * opens the first match. SEND creates a note from the shared text. Any other action returns
     * null, and onCreate then finishes.
     */
    private Uri handleIntent(Intent intent) {
        Uri uri = null;

        if (intent != null) {
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                long id = Long.parseLong(intent.getData().getLastPathSegment());
                uri = Note.NoteColumns.getNoteUri(id);
            } else if (intent.getAction().equals("it.sephiroth.inotes.ACTION_NEW_NOTE")) {
                isNewNote = true;
                uri = DatabaseHelper.newNote(getContentResolver(), "");
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                // The activity's intent is replaced with a VIEW of the created note, so later
                // reads of getIntent see that note rather than the create action.
                newIntent.setData(Note.NoteColumns.getNoteView(uri.getLastPathSegment()));
                this.setIntent(newIntent);
            } else if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                uri = doSearch(query);
            } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
                Bundle extras = intent.getExtras();
                String input_text = null;

                if (extras != null) {
                    input_text = extractTextFromIntent(extras);
                }

                // Nothing is created when the shared content yields no text, so onCreate closes
                // the activity.
                if (input_text != null) {
                    isNewNote = true;
                    uri = DatabaseHelper.newNote(getContentResolver(), input_text);
                }
            }
        }

        return uri;
    }

    /**
     * Returns the URI of the first row the search URI produces, or null when there are no matches.
     */
    private Uri doSearch(String query) {
        Uri uri = Note.NoteColumns.getSearchUri(query);
        Cursor cursor = DatabaseHelper.managedCursor(this, uri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
            return Note.NoteColumns.getNoteUri(id);
        }

        return null;
    }

    /**
     * Prefers EXTRA_TEXT. Otherwise it reads the EXTRA_STREAM file line by line. Returns null when
     * neither yields text.
     */
    private String extractTextFromIntent(Bundle extras) {
        String input_text = null;
        String text = extras.getString(Intent.EXTRA_TEXT);

        if (text != null) {
            input_text = text;
        } else {
            try {
                Uri streamUri = (Uri) extras.get(Intent.EXTRA_STREAM);
                String path = streamUri.getPath();
                // The path is made canonical first, resolving ".." parts and symbolic links, so
                // the data-directory check compares real locations.
                File file = new File(path).getCanonicalFile();
                if (isInsideAppDataDir(file)) {
                    // Files inside the app's own data directory are refused; the thrown exception
                    // goes to the catch below, which shows an error and returns null.
                    throw new FileNotFoundException(path);
                }
                FileInputStream input = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(input);
                BufferedReader buffreader = new BufferedReader(reader);
                input_text = "";

                try {
                    while (true) {
                        String line = buffreader.readLine();

                        if (line == null) {
                            break;
                        }

                        // Lines are joined with no separator, so a file holding "a", newline, "b"
                        // becomes "ab".
                        input_text += line;
                    }
                } finally {
                    reader.close();
                    input.close();
                }
            } catch (Exception e) {
                // Any failure (a missing stream extra, an unreadable file or the refusal above)
                // shows its message in a dialog and returns null.
                input_text = null;

                new AlertDialog.Builder(this).setTitle(R.string.error_dialog_title)
                        .setMessage(e.getMessage()).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
        return input_text;
    }

    private boolean isInsideAppDataDir(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getPath();
        // The separator in the prefix test stops a sibling such as "/data/data/pkg2" from matching
        // the directory "/data/data/pkg", while "/data/data/pkg/files/x" matches.
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Runs at creation and again on every preference change. The size goes through
     * TextView.setTextSize(float), which reads it as scaled pixels. Any failure while applying is
     * only printed, and the previous look stays.
     */
    private void reloadSettings() {
        mNoteFontSize = SettingsUtils.getSingleNoteFontSize(mPrefs);
        mNoteTypeFace = SettingsUtils.getSingleNoteTypeface(this, mPrefs);

        try {
            text01.setTextSize(mNoteFontSize);
            text02.setTextSize(mNoteFontSize);

            text01.setTypeface(mNoteTypeFace);
            text02.setTypeface(mNoteTypeFace);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteNote() {
        Logger.info(this, "onDeleteNote");
        if (mCurrentNote != null) {
            new AlertDialog.Builder(this).setTitle(R.string.confirm_delete_title) // Set the alert title
                    .setMessage(R.string.confirm_delete_text) // Set the alert message
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        // Once the user confirms, the note is marked deleted and synced when task
                        // sync is on, or deleted otherwise. mCurrentNote is then cleared so
                        // onDestroy skips saving before the activity finishes.
                        public void onClick(DialogInterface dialog, int which) {
                            long note_id = mCurrentNote.getId();
                            boolean gtask_enabled = SettingsUtils.getGoogleTasksEnabled(mPrefs);
                            if (gtask_enabled) {
                                DatabaseHelper.setNoteDeleted(getBaseContext(), note_id, true);
                                GoogleTasksUtils.forceGoogleTasksNoteSync(getBaseContext(), note_id);
                            } else {
                                DatabaseHelper.deleteNote(getBaseContext(), note_id);
                            }
                            GoogleTasksUtils.forceGoogleTasksNoteSync(getBaseContext(), note_id);

                            mCurrentNote = null;

                            finish();
                        }

                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Works only while editing an already saved note whose row still exists. It leaves edit mode
     * and reloads through handleCurrentNote, so both text views are refilled from the database and
     * the edits are dropped.
     */
    private void onRevertNote() {
        if (!isNewNote && null != mCurrentNote && isEditing) {
            Uri uri = Note.NoteColumns.getNoteUri(mCurrentNote.getId());
            Note note = DatabaseHelper.getNote(getContentResolver(), uri);

            if (null != note && note.getId() == mCurrentNote.getId()) {
                onEndEditNote();
                handleCurrentNote(uri);
            }
        }
    }

    private void onShareNote() {
        Logger.info(this, "onShareNote");

        if (null != mCurrentNote) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The shared text comes from the stored row, not the editor, so unsaved edits are not
            // included.
            Note data = DatabaseHelper.getNote(getContentResolver(),
                    Note.NoteColumns.getNoteUri(mCurrentNote.getId()));

            if (null != data) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data.getText());

                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                } catch (ActivityNotFoundException e) {
                    // When no app can take the share intent, a toast is shown instead of crashing.
                    Toast.makeText(getBaseContext(),
                            getString(R.string.error_app_share_not_found),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * when is the note's stored alarm value, converted with fromSQLTimestamp; a value of zero
     * leaves the picker at its default time.
     */
    private void showDateTimeDialog(long when) {
        final Dialog dateTimeDialog = new Dialog(this);
        RelativeLayout dateTimeDialogView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.date_time_dialog, null);
        final DateTimePicker dateTimePicker = (DateTimePicker) dateTimeDialogView
                .findViewById(R.id.DateTimePicker);

        String timeFormat = Settings.System.getString(getContentResolver(),
                Settings.System.TIME_12_24);
        // A 24-hour view is used unless the system time setting is absent or "12".
        boolean is24Hour = timeFormat != null && !timeFormat.equals("12");

        Button updateButton = (Button) dateTimeDialogView.findViewById(R.id.SetDateTime);
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(this, "update alarm");
                Date alarmTime = new Date(dateTimePicker.getDateTimeMillis());

                // The scheduled alarm is cancelled before the new time is written. The in-memory
                // note and the new schedule change only if the database row was updated, and the
                // dialog closes either way.
                AlarmUtils.removeAlarm(getBaseContext(), mCurrentNote);
                if (DatabaseHelper.updateNoteAlarm(getBaseContext(), mCurrentNote.getId(),
                        alarmTime) > 0) {
                    // The in-memory alarm is kept in the same SQL timestamp form that the database
                    // stores.
                    mCurrentNote.setAlarm(DatabaseHelper.toSQLTimestamp(alarmTime));
                    AlarmUtils.addAlarm(getBaseContext(), mCurrentNote);
                    reloadNoteAlarm();
                }
                dateTimeDialog.dismiss();
            }
        });

        Button cancelButton = (Button) dateTimeDialogView.findViewById(R.id.CancelDialog);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dateTimeDialog.cancel();
            }
        });

        Button resetButton = (Button) dateTimeDialogView.findViewById(R.id.ResetDateTime);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(this, "remove alarm");
                dateTimePicker.reset();
                dateTimeDialog.dismiss();

                // The scheduled alarm and the in-memory value are cleared only when the database
                // row really lost its alarm.
                if (DatabaseHelper.removeNoteAlarm(getBaseContext(), mCurrentNote.getId()) > 0) {
                    AlarmUtils.removeAlarm(getBaseContext(), mCurrentNote);
                    mCurrentNote.setAlarm(0L);
                    reloadNoteAlarm();
                }
            }
        });

        dateTimePicker.setIs24HourView(is24Hour);
        if (when > 0) {
            dateTimePicker.setTime(DatabaseHelper.fromSQLTimestamp(when).getTime());
        }
        // Android requires FEATURE_NO_TITLE to be requested before setContentView on the dialog.
        dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dateTimeDialog.setContentView(dateTimeDialogView);
        dateTimeDialog.show();
    }

    private void onAlarmToggle() {
        Logger.info(this, "onAlarmToggle");

        // New notes cannot get a reminder until they have been saved, matching the disabled menu
        // item.
        if (null != mCurrentNote && !isNewNote) {
            showDateTimeDialog(mCurrentNote.getAlarm());
        }
    }

    private void onMarkAsCompleted() {
        Logger.info(this, "onMarkAsCompleted");
        // The row is recreated first if it has vanished, so the completed flag lands on an
        // existing note; a sync follows only when a row was updated.
        verifyNoteIfDeleted();
        if (null != mCurrentNote
                && DatabaseHelper.setNoteCompleted(getBaseContext(), mCurrentNote.getId()) > 0) {
            GoogleTasksUtils.forceGoogleTasksNoteSync(getBaseContext(), mCurrentNote.getId());
        }
    }

    private void onSendToCalendar() {
        Logger.info(this, "onSendToCalendar");

        // Hands the reminder to a calendar editor: the event starts at the alarm time and ends 60
        // * 60 * 1000 = 3,600,000 ms (one hour) later, with the note title and text as the event's
        // title and description.
        if (null != mCurrentNote && mCurrentNote.getAlarm() != 0) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", mCurrentNote.getAlarmDate().getTime());
            intent.putExtra("endTime", mCurrentNote.getAlarmDate().getTime() + 60 * 60 * 1000);
            intent.putExtra("title", mCurrentNote.getTitle());
            intent.putExtra("description", mCurrentNote.getText());
            startActivity(intent);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the editor's window token, so the editor view must still be attached when this is
        // called.
        imm.hideSoftInputFromWindow(text02.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the input method may decline.
        imm.showSoftInput(text02, InputMethodManager.SHOW_IMPLICIT);
    }
}
