/*
 * Edits one note: a rich HTML editor plus optional subject, tags, diary date and contacts fields,
 * each shown or hidden from the more toolbar. onCreate either loads an existing record through
 * loadNote when an "id" extra is present, or seeds a new note from the "subject", "body" and
 * "parent" extras. Saving builds quoted SQL literals, stores the record, writes the HTML before
 * the "<innertext>" marker as a MIME body under the returned id, then returns a result and
 * finishes. The styles string is shared by the formatting buttons and the editor's decoration
 * callback to keep button highlights in step. pendingPhotoUri links capturePhoto to
 * onActivityResult, which turns picked or captured images into attachments in the editor.
 */
package com.telsanor.winpim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import unnamed.AppUtils;
import unnamed.CalendarFields;
import unnamed.NoteDatabase;
import unnamed.PermissionHelper;
import unnamed.SqliteContactStore;

public class NoteActivity extends BaseActivity implements OnClickListener {
	public EditText findInput;
	public TextView saveLabel;
	public LinearLayout toolbar;
	public LinearLayout fontToolbar;
	public LinearLayout colorToolbar;
	public LinearLayout paragraphToolbar;
	public LinearLayout listToolbar;
	public LinearLayout imageToolbar;
	public LinearLayout moreToolbar;

	public ImageView fontButton;
	public ImageView paragraphButton;
	public ImageView listButton;
	public ImageView insertImageButton;
	public ImageView moreButton;

	public EditText subjectInput;
	public EditText tagsInput;
	public EditText diaryInput;
	public EditText contactsInput;

	public RichEditor editor;

	public NoteDatabase database;
	public SqliteContactStore contactResolver;
	public PopupMenu contactsMenu;
	public Menu contactsMenuItems;

	/**
	 * Column separator for splitting the text that queryToText returns in loadNote; it is set in
	 * onCreate before loadNote runs.
	 */
	public String separator;
	/**
	 * ROWID of the note being edited, or null for a new note; it is passed to saveRecord and
	 * compared with the id that call returns.
	 */
	public String noteId;
	public AppUtils util = new AppUtils();
	public CalendarFields lunarCalendar = new CalendarFields();
	/**
	 * Value written to the Parent column; a negative "parent" extra is clamped to 0 in onCreate.
	 */
	public int parentId = 0;
	public Calendar calendar;
	/**
	 * Fallback BodyText, used when the editor HTML has no "<innertext>" marker; it comes from the
	 * loaded record or the "body" extra.
	 */
	public String body = "";

	/**
	 * Comma-joined formatting tokens such as ",BOLD,JUSTIFYLEFT"; applyFormatting tests them with
	 * contains to shade the buttons.
	 */
	public String styles = "";
	/**
	 * Editor font size, held in 1..7 by the size buttons and resynced from a FONTSIZE token in
	 * styles.
	 */
	public int fontSize = 4;
	/**
	 * MediaStore entry created before the camera starts; onActivityResult reads it and then clears
	 * it.
	 */
	public Uri pendingPhotoUri = null;

	/**
	 * Calls deleteAttachments before finishing, as returnResult does after a save, but sets no
	 * result.
	 */
	public void Back(View view) {
		database.deleteAttachments();
		finish();
	}

	/**
	 * Returns ten SQL literals in the same order as the field list in save; text is wrapped in
	 * single quotes with embedded quotes doubled, so a subject O'Neil becomes 'O''Neil'.
	 */
	public final String[] buildSqlValues() {
		String[] values = new String[10];
		String editorHtml = editor.getHtml();
		int innertextIdx = editorHtml.indexOf("<innertext>");
		// The marker is 11 characters long, so +11 keeps only the text after it:
		// "abc<innertext>hi" gives "hi". With no marker the stored body is reused.
		String noteBody = innertextIdx >= 0 ? editorHtml.substring(innertextIdx + 11) : body;

		values[0] = "'" + subjectInput.getText().toString().replace("'", "''") + "'";
		values[1] = "'" + noteBody.replace("'", "''") + "'";
		// Every record written here gets Type 3.
		values[2] = "'3'";
		values[3] = "'" + parentId + "'";

		// MODIFYTIME text in the form year-month-day hour:minute:second.
		SimpleDateFormat sqlInTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currentTime = new Date(System.currentTimeMillis());
		values[4] = "'" + sqlInTimeFormatter.format(currentTime) + "'";
		// CREATETIME gets the same instant as MODIFYTIME; an update keeps the stored one.
		values[5] = "'" + sqlInTimeFormatter.format(currentTime) + "'";
		// UID is the clock in milliseconds as hex, so 255 ms would give "ff"; it reads the clock
		// again, separately from currentTime.
		values[6] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";

		// Tags are stored wrapped in commas, so "a,b" becomes ",a,b,"; loadNote strips them again,
		// and an empty field stores ''.
		if (tagsInput.getText().toString().length() > 0)
			values[7] = "'," + tagsInput.getText().toString().replace("'", "''") + ",'";
		else
			values[7] = "''";

		// The date comes from the Date in diaryInput's tag, not its displayed text, which may
		// carry lunar text.
		if (diaryInput.getTag() == null)
			values[8] = "''";
		else
			values[8] = "'" + util.formatDate((Date) diaryInput.getTag(), "yyyy-MM-dd") + "'";

		// Contacts are stored from the tag, which showContacts sets to the raw record string
		// rather than the displayed names.
		if (contactsInput.getTag() == null)
			values[9] = "''";
		else
			values[9] = "'" + contactsInput.getTag().toString().replace("'", "''") + "'";

		return values;
	}

	/**
	 * The launching intent must carry extras, as onCreate already requires.
	 */
	public void returnResult() {
		Bundle mBundle = getIntent().getExtras();

		Intent intent = new Intent();

		// Echoes the original "parent" extra, not the possibly clamped parentId.
		intent.putExtra("parentnew", mBundle.getString("parent"));
		intent.putExtra("newid", "1");
		intent.putExtra("edit", "1");

		// diary_date is added only while a date is set, in the same form that is stored in the
		// Date column.
		if (diaryInput.getTag() != null)
			intent.putExtra("diary_date", util.formatDate((Date) diaryInput.getTag(), "yyyy-MM-dd"));

		this.setResult(RESULT_OK, intent);

		// Runs after setResult, so the result is in place before the activity finishes.
		database.deleteAttachments();
		finish();
	}

	/**
	 * Stores the record first because writeBody needs the id that saveRecord returns, then hands
	 * control to returnResult.
	 */
	public void save() {
		// save note record
		String sqlFields = "Subject,BodyText," + "Type,Parent,MODIFYTIME,CREATETIME,UID,Tag,Date,Contacts";

		String[] sqlValues = buildSqlValues();
		// split with -1 keeps all ten names matching the ten values; a null noteId lets saveRecord
		// create a row.
		String newid = database.saveRecord(sqlFields.split(",", -1), sqlValues, noteId);

		// save note body
		String html = editor.getHtml();
		// Only the HTML before the marker becomes the MIME body; the text after it goes to
		// BodyText through buildSqlValues.
		int pos = html.indexOf("<innertext>");
		if (pos >= 0)
			html = html.substring(0, pos);

		String mimeBody = database.buildHtmlMime(html, true, true);
		// new record, write current file
		database.writeBody(mimeBody, newid, newid.equals(noteId) == false);

		returnResult();
	}

	/**
	 * Uses request code 0; onActivityResult recognises the reply by its "id" extra, not by the
	 * code.
	 */
	public final void openContactPicker() {
		startActivityForResult(new Intent(this, SearchResultActivity.class).putExtra("selectmode", "1"), 0);
	}

	/**
	 * Sends the current tags text; the "tags" extra of the reply replaces the field in
	 * onActivityResult.
	 */
	public final void openTagsActivity() {
		Intent intent = new Intent(this, TagsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tags", tagsInput.getText().toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	/**
	 * Routes the save label to onClick and runs findAllAsync on each keystroke in the find box, so
	 * matches refresh as the user types.
	 */
	public final void setupInputListeners() {
		saveLabel.setOnClickListener(this);

		findInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editor.findAllAsync(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Gray marks a metadata field that is shown, white one that is hidden.
	 */
	public final void updateMoreButtons() {
		findViewById(R.id.more_subject).setBackgroundColor(
				subjectInput.getVisibility() == View.VISIBLE ? Color.GRAY : Color.WHITE);
		findViewById(R.id.more_tags).setBackgroundColor(
				tagsInput.getVisibility() == View.VISIBLE ? Color.GRAY : Color.WHITE);
		findViewById(R.id.more_diary).setBackgroundColor(
				diaryInput.getVisibility() == View.VISIBLE ? Color.GRAY : Color.WHITE);
		findViewById(R.id.more_contacts).setBackgroundColor(
				contactsInput.getVisibility() == View.VISIBLE ? Color.GRAY : Color.WHITE);
	}

	/**
	 * Shows at most one toolbar group and shades its button; "" hides them all. "font" shows both
	 * the font and color rows, "list" only the list row.
	 */
	public final void updateToolbarVisibility(String activatedGroup) {
		fontButton.setBackgroundColor(activatedGroup.equals("font") ? Color.WHITE : Color.TRANSPARENT);
		paragraphButton.setBackgroundColor(activatedGroup.equals("paragraph") ? Color.WHITE : Color.TRANSPARENT);
		listButton.setBackgroundColor(activatedGroup.equals("list") ? Color.WHITE : Color.TRANSPARENT);
		insertImageButton.setBackgroundColor(activatedGroup.equals("img") ? Color.WHITE : Color.TRANSPARENT);
		moreButton.setBackgroundColor(activatedGroup.equals("more") ? Color.WHITE : Color.TRANSPARENT);

		fontToolbar.setVisibility(activatedGroup.equals("font") ? View.VISIBLE : View.GONE);
		colorToolbar.setVisibility(activatedGroup.equals("font") ? View.VISIBLE : View.GONE);

		paragraphToolbar.setVisibility(activatedGroup.equals("paragraph") ? View.VISIBLE : View.GONE);
		listToolbar.setVisibility(activatedGroup.equals("list") ? View.VISIBLE : View.GONE);
		imageToolbar.setVisibility(activatedGroup.equals("img") ? View.VISIBLE : View.GONE);
		moreToolbar.setVisibility(activatedGroup.equals("more") ? View.VISIBLE : View.GONE);
	}

	/**
	 * Binds every formatting and metadata button; it must run after onCreate has looked up the
	 * views it uses.
	 */
	public final void setupToolbarActions() {
		findViewById(R.id.action_undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.undo();
			}
		});

		findViewById(R.id.action_redo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.redo();
			}
		});

		fontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicking the button of the open group passes "", which closes every group.
				updateToolbarVisibility(fontToolbar.getVisibility() == View.VISIBLE ? "" : "font");
			}
		});

		paragraphButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateToolbarVisibility(paragraphToolbar.getVisibility() == View.VISIBLE ? "" : "paragraph");
			}
		});

		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateToolbarVisibility(listToolbar.getVisibility() == View.VISIBLE ? "" : "list");
			}
		});

		insertImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateToolbarVisibility(imageToolbar.getVisibility() == View.VISIBLE ? "" : "img");
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateToolbarVisibility(moreToolbar.getVisibility() == View.VISIBLE ? "" : "more");
			}
		});

		findViewById(R.id.action_bold).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setBold();
				// The editor toggles bold itself; applyFormatting mirrors the token in styles so
				// the button shade changes at once, until the next decoration callback replaces
				// styles.
				applyFormatting("", "BOLD");
			}
		});

		findViewById(R.id.action_italic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setItalic();
				applyFormatting("", "ITALIC");
			}
		});

		findViewById(R.id.action_strikethrough).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setStrikeThrough();
				applyFormatting("", "STRIKETHROUGH");
			}
		});

		findViewById(R.id.action_underline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setUnderline();
				applyFormatting("", "UNDERLINE");
			}
		});

		findViewById(R.id.action_sizedec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Size stays in 1..7: at 1 a decrease resends 1, and at 7 an increase resends 7.
				if (fontSize > 1)
					fontSize--;
				editor.setFontSize(fontSize);
			}
		});

		findViewById(R.id.action_sizeinc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fontSize < 7)
					fontSize++;
				editor.setFontSize(fontSize);
			}
		});

		findViewById(R.id.action_indent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setIndent();
			}
		});

		findViewById(R.id.action_outdent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setOutdent();
			}
		});

		findViewById(R.id.action_align_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setAlignLeft();
				// Alignment tokens are exclusive; applyFormatting drops the other two before
				// adding this one.
				applyFormatting("", "JUSTIFYLEFT");
			}
		});

		findViewById(R.id.action_align_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setAlignCenter();
				applyFormatting("", "JUSTIFYCENTER");
			}
		});

		findViewById(R.id.action_align_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setAlignRight();
				applyFormatting("", "JUSTIFYRIGHT");
			}
		});

		findViewById(R.id.color_black).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.setTextColor(Color.BLACK);
			}
		});

		findViewById(R.id.color_gray).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.setTextColor(0x666666);
			}
		});

		findViewById(R.id.color_red).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.setTextColor(0xE53E35);
			}
		});

		findViewById(R.id.color_green).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.setTextColor(0x0AB43C);
			}
		});

		findViewById(R.id.color_blue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.setTextColor(0x398DEE);
			}
		});

		findViewById(R.id.color_golden).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.setTextColor(0xE69304);
			}
		});

		findViewById(R.id.action_insert_bullets).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setBullets();
			}
		});

		findViewById(R.id.action_insert_numbers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.setNumbers();
			}
		});

		findViewById(R.id.action_take).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// capturePhoto may ask for permissions first; onRequestPermissionsResult calls it
				// again once they are granted.
				capturePhoto();
			}
		});

		findViewById(R.id.action_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openGallery();
			}
		});

		findViewById(R.id.more_subject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each more button flips its field between shown and gone, then refreshes all four
				// shades.
				subjectInput.setVisibility(subjectInput.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				updateMoreButtons();
			}
		});

		findViewById(R.id.more_tags).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tagsInput.setVisibility(tagsInput.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				updateMoreButtons();
			}
		});

		findViewById(R.id.more_diary).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				diaryInput.setVisibility(diaryInput.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				updateMoreButtons();
			}
		});

		findViewById(R.id.more_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				contactsInput
						.setVisibility(contactsInput.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				updateMoreButtons();
			}
		});
	}

	/**
	 * With an empty addedItem the styles argument replaces this.styles whole, as the editor
	 * callback does; otherwise the argument is ignored and the token is toggled in the current
	 * styles.
	 */
	public final void applyFormatting(String styles, String addedItem) {
		if (addedItem.length() != 0) {
			if (addedItem.contains("JUSTIFY")) {
				// Removes any earlier alignment, then appends the new one: ",BOLD,JUSTIFYLEFT"
				// plus JUSTIFYCENTER gives ",BOLD,,JUSTIFYCENTER".
				styles = this.styles.replace("JUSTIFYLEFT", "").replace("JUSTIFYCENTER", "")
						.replace("JUSTIFYRIGHT", "");
				styles += "," + addedItem;
			} else {
				// Toggle: a present token is cut out, an absent one is appended after a comma.
				if (this.styles.contains(addedItem))
					styles = this.styles.replace(addedItem, "");
				else
					styles = this.styles + "," + addedItem;
			}
		}

		this.styles = styles;

		// Only styles reported with a FONTSIZE token change fontSize, so the size buttons continue
		// from the editor's size.
		if (this.styles.contains("FONTSIZE"))
			fontSize = util.parseFontSize(this.styles);

		// Button shades follow styles by substring test, gray meaning active.
		findViewById(R.id.action_bold).setBackgroundColor(
				this.styles.contains("BOLD") ? Color.GRAY : Color.WHITE);
		findViewById(R.id.action_italic).setBackgroundColor(
				this.styles.contains("ITALIC") ? Color.GRAY : Color.WHITE);
		findViewById(R.id.action_strikethrough).setBackgroundColor(
				this.styles.contains("STRIKETHROUGH") ? Color.GRAY : Color.WHITE);
		findViewById(R.id.action_underline).setBackgroundColor(
				this.styles.contains("UNDERLINE") ? Color.GRAY : Color.WHITE);
		findViewById(R.id.action_align_left).setBackgroundColor(
				this.styles.contains("JUSTIFYLEFT") ? Color.GRAY : Color.WHITE);
		findViewById(R.id.action_align_center).setBackgroundColor(
				this.styles.contains("JUSTIFYCENTER") ? Color.GRAY : Color.WHITE);
		findViewById(R.id.action_align_right).setBackgroundColor(
				this.styles.contains("JUSTIFYRIGHT") ? Color.GRAY : Color.WHITE);
	}

	/**
	 * Reads six columns of the record named by noteId and fills the fields and editor;
	 * values[0..5] follow the order of sqlFields.
	 */
	public final void loadNote() {
		String sqlFields = "Subject,BodyText,Parent,Tag,Date,Contacts";
		// Quotes in the id are doubled as in buildSqlValues.
		String sql = "select " + sqlFields + " from main where ROWID='" + noteId.replace("'", "''") + "'";
		// split with -1 keeps trailing empty columns, so values[5] exists even when Contacts is
		// empty.
		String[] values = database.queryToText(sql).split(separator, -1);

		if (values[0].length() > 0) {
			subjectInput.setText(values[0]);
			subjectInput.setVisibility(View.VISIBLE);
		}

		// Strips the commas added on save: ",a,b," becomes "a,b".
		if (values[3].length() > 0) { // tags field
			if (values[3].startsWith(","))
				values[3] = values[3].substring(1);
			if (values[3].endsWith(","))
				values[3] = values[3].substring(0, values[3].length() - 1);

			tagsInput.setText(values[3]);
			tagsInput.setVisibility(View.VISIBLE);
		}
		if (values[4].length() > 0) { // date
			// A date that parseDate cannot read leaves the diary field hidden.
			Date date = util.parseDate(values[4]);
			if (date != null)
				showDiaryDate(date);
		}
		if (values[5].length() > 0) { // contacts
			showContacts(values[5]);

			contactsInput.setVisibility(View.VISIBLE);
		}

		updateMoreButtons();

		// Body text and parent are kept so the next save can write them back.
		body = values[1];
		parentId = util.toInt(values[2]);

		// The MIME body is decoded to HTML and Jsoup's body().html() gives only the inner content
		// of the body element for the editor.
		String mimeBody = database.readBody(noteId);
		String html = database.parseBody(mimeBody, false);
		Element bodyElement = Jsoup.parse(html).body();

		editor.setHtml(bodyElement.html());
	}

	/**
	 * Shows the resolved names but keeps the raw record in the tag for buildSqlValues.
	 */
	public final void showContacts(String rec) {
		contactsInput.setText(contactResolver.buildNameList(rec));
		contactsInput.setTag(rec);
	}

	/**
	 * The tag keeps the Date for saving and for the picker; the text uses the R.string.fullday
	 * pattern.
	 */
	public final void showDiaryDate(Date date) {
		diaryInput.setTag(date);
		diaryInput.setText(util.formatDate(date, getString(R.string.fullday)));

		// When lunar display is on, the lunar text is appended after a space.
		if (util.isLunarEnabled()) {
			lunarCalendar.setDate(date);
			diaryInput.setText(diaryInput.getText().toString() + " " + lunarCalendar.getLunarText());
		}

		diaryInput.setVisibility(View.VISIBLE);
	}

	/**
	 * Picker replies are told apart by their extras ("id" for a contact, "tags" for tags); any
	 * other successful result is treated as an image from the gallery or camera.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				if (data.getExtras().containsKey("id")) {
					contactResolver.appendContactName(contactsInput, data.getExtras().getString("id"));
					return;
				} else if (data.getExtras().containsKey("tags")) {
					tagsInput.setText(data.getExtras().getString("tags")); // overwrite
					return;
				}
			}

			// A camera shot is written to pendingPhotoUri, so that URI takes priority over
			// data.getData().
			String oripath = AppUtils.getPathFromUri(this, pendingPhotoUri != null ? pendingPhotoUri : data.getData());

			Display display = getWindowManager().getDefaultDisplay();
			// saveAttachment gets the display as well as the path; insertImage's last argument is
			// true when the returned path differs from the source.
			String path = database.saveAttachment(oripath, display);

			editor.insertImage("file://" + path, "", oripath.equals(path) == false);
		}
		// A cancelled shot leaves no empty picture behind.
		else if (pendingPhotoUri != null)
			getContentResolver().delete(pendingPhotoUri, null, null);
		// Cleared after every result so a later gallery pick cannot reuse an old camera URI.
		pendingPhotoUri = null;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.lblSave)
			save();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		// Without a hardware keyboard the screen is locked to portrait.
		if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Setup toolbar
		findInput = (EditText) findViewById(R.id.txtFind);
		saveLabel = (TextView) findViewById(R.id.lblSave);
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		fontToolbar = (LinearLayout) findViewById(R.id.toolbar_font);
		colorToolbar = (LinearLayout) findViewById(R.id.toolbar_color);
		paragraphToolbar = (LinearLayout) findViewById(R.id.toolbar_paragraph);
		listToolbar = (LinearLayout) findViewById(R.id.toolbar_list);
		imageToolbar = (LinearLayout) findViewById(R.id.toolbar_img);
		moreToolbar = (LinearLayout) findViewById(R.id.toolbar_more);

		fontButton = (ImageView) findViewById(R.id.action_font);
		paragraphButton = (ImageView) findViewById(R.id.action_paragragh);
		listButton = (ImageView) findViewById(R.id.action_list);
		insertImageButton = (ImageView) findViewById(R.id.action_insert_image);
		moreButton = (ImageView) findViewById(R.id.action_more);

		subjectInput = (EditText) findViewById(R.id.txtSubject);
		subjectInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus on the subject hides the formatting toolbar; focus on the editor shows it
				// again.
				if (hasFocus)
					toolbar.setVisibility(View.GONE);
			}
		});

		tagsInput = (EditText) findViewById(R.id.txtTags);
		tagsInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTagsActivity();
			}
		});

		diaryInput = (EditText) findViewById(R.id.txtDiary);
		diaryInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the stored date if there is one, otherwise on whatever
				// calendar last held, which is today at first.
				Date date = (Date) diaryInput.getTag();
				if (date != null)
					calendar.setTime(date);

				DatePickerDialog dialog = new DatePickerDialog(NoteActivity.this, new DatePickerDialog.OnDateSetListener() {
					@SuppressWarnings("deprecation")
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The deprecated constructor counts years from 1900 and months from 0,
						// matching the picker's 0-based month.
						Date date = new Date(year - 1900, month, day);
						showDiaryDate(date);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

				// The negative button, labelled remove, clears both the tag and the text, posted
				// to the view's queue.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.remove),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						diaryInput.post(new Runnable() {
							public void run() {
								diaryInput.setTag(null);
								diaryInput.setText("");
							}
						});
					}
				});

				dialog.show();
			}
		});

		contactsInput = (EditText) findViewById(R.id.txtContacts);
		contactsInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openContactPicker();
			}
		});

		// The popup offers to remove contacts; the long press below shows it only while a contacts
		// record is set.
		contactsMenu = new PopupMenu(NoteActivity.this, findViewById(R.id.txtContacts));
		contactsMenuItems = contactsMenu.getMenu();
		getMenuInflater().inflate(R.menu.selectcontacts, contactsMenuItems);

		contactsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();

				if (id == R.id.action_remove) {
					contactsInput.setText("");
					contactsInput.setTag(null);
				}

				return true;
			}
		});

		contactsInput.setLongClickable(true);
		contactsInput.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (contactsInput.getTag() != null)
					contactsMenu.show();

				return true;
			}
		});

		// Created after the listeners are bound; those listeners use these objects only on later
		// events.
		database = new NoteDatabase(this);
		calendar = Calendar.getInstance();
		contactResolver = new SqliteContactStore(this);

		// Note editor
		editor = (RichEditor) findViewById(R.id.webview);
		editor.setEditorFontSize(20);
		editor.setPlaceholder(getString( R.string.notes));
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					toolbar.setVisibility(View.VISIBLE);
			}
		});

		editor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Any touch on the editor closes an open toolbar group; returning false lets the
				// editor still handle the touch.
				updateToolbarVisibility("");
				return false;
			}
		});

		editor.setOnDecorationChangeListener(new RichEditor.OnDecorationChangeListener() {
			@Override
			public void onDecorationChanged(String text, List<RichEditor.TextFormat> types) {
				// The editor's reported styles text replaces styles whole, since addedItem is
				// empty.
				applyFormatting(text, "");
			}
		});

		separator = AppUtils.getSeparator(1);
		Bundle mBundle = getIntent().getExtras();
		// The "id" extra picks edit or new mode; the launching intent must carry extras.
		noteId = mBundle.getString("id");
		if (noteId != null) {
			loadNote();
		} else {
			String subject = mBundle.getString("subject");
			if (subject != null) {
				subjectInput.setText(subject);
				subjectInput.setVisibility(View.VISIBLE);
			}
			String text = mBundle.getString("body");
			if (text != null) {
				editor.setHtml(util.toHtml(text));
				body = text;
			}
			parentId = util.toInt(mBundle.getString("parent"));
			if (parentId < 0)
				parentId = 0;
			// New notes get a different save label.
			saveLabel.setText(getString(R.string.savenew));
			updateMoreButtons();
		}

		// Binding happens after either branch, so loading does not trigger button handlers.
		setupToolbarActions();
		setupInputListeners();
	}

	/**
	 * Request code 1 retries the gallery and 2 the camera; any refusal or an empty result only
	 * shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 1)
				openGallery();
			else if (requestCode == 2)
				capturePhoto();
		} else
			Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public final void openGallery() {
		// From M to below Q the storage permission is requested at runtime; from Q none is needed
		// here, and below M a missing grant only shows a toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionHelper.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				return;
			}
		} else if (AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
            Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 1);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public final void capturePhoto() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionHelper.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
				return;
			} else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				PermissionHelper.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 2);
				return;
			}
		} else if (AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
            Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no camera app to handle the intent, nothing happens.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			ContentValues values = new ContentValues(2);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "winpim_" + System.currentTimeMillis() + ".jpg");
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			// An empty MediaStore row is created first so the camera writes into it;
			// onActivityResult deletes it if the shot is cancelled.
			pendingPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);

			// Shares request code 1 with the gallery; onActivityResult tells them apart by
			// pendingPhotoUri.
			startActivityForResult(takePictureIntent, 1);
		}
	}
}
