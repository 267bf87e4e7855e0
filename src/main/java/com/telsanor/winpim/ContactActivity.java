/*
 * Edits one contact record. It either loads an existing row or starts blank, and a blank form can
 * be pre-filled from a vCard or a scanned business card. Loaded or parsed values arrive as an
 * indexed array, which fillFields routes into fixed editors or into rows added at runtime to the
 * phone, address, net, other and custom sections. Each editor is tagged with the caption it is
 * saved under. Scanning goes from the camera to local recognition via ResultParseTask, then on
 * failure to a crop and upload, with results reaching the form through handler. Saving maps every
 * visible tagged editor onto columnNames as quoted SQL literals for database.saveRecord.
 */
package com.telsanor.winpim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.EventLoader;
import unnamed.PermissionHelper;
import unnamed.SqliteContactStore;

public class ContactActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null while creating a new contact; set from the "id" extra or from saveRecord's return. The
	 * duplicate check, the delete label's role and the save target all branch on it.
	 */
	public String rowId; // 唯一编号
	public TextView saveView; // 保存标签
	public TextView deleteView; // 删除标签
	public String fieldSeparator; // 字段分隔符
	public SqliteContactStore database; // 数据库类
	public String[] fieldNames; // 自定义字段名
	public List<String> sexOptions = new ArrayList<>(); // 性别
	public AppUtils utils = new AppUtils();// 工具类
	public Calendar calendar = Calendar.getInstance();// 日历
	public EditText noteEdit; // 备注编辑框
	public EditText nicknameEdit; // 昵称编辑框
	public int parentId = 0; // 父编号
	public EditText companyEdit;
	public EditText nameEdit;
	public TextView titleView;
	public TextView addPhoneView;
	public LinearLayout phoneLayout;
	public LinearLayout addressLayout;
	public TextView addAddressView;
	public LinearLayout netLayout;
	public TextView addNetView;
	public LinearLayout otherLayout;
	public TextView addOtherView;
	public EditText officeEdit;
	public EditText departmentEdit;
	public EditText jobTitleEdit;
	public LinearLayout customLayout;
	public TextView addCustomView;
	/**
	 * Holds five nulls until saveContact replaces it with the localized captions, one per saved
	 * column; indexOfField and collectFields must not run before that.
	 */
	public String[] columnNames = new String[5]; // 字段名数组
	public Uri cropUri;
	public Uri photoUri = null;
	/**
	 * Uses the parsed-record layout that fillFields expects, with at least 77 slots. The upload
	 * thread writes it before sending message 0, and the handler reads it on the UI thread.
	 */
	public String[] ocrFields; // 识别出的字段
	// 0: 识别成功并填充表单, 1: 识别失败
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created in a field initializer, so it runs on the thread that built the activity;
			// worker threads post here instead of touching views. Message 0 refills the form from
			// ocrFields, and message 1 only reports failure.
			int toastText;
			switch (msg.what) {
				case 0:
					// Every editor is emptied and every spinner reset under the form body before
					// the new values are filled in.
					LinearLayout linearLayoutBody = (LinearLayout) findViewById(R.id.linearLayoutBody);
					clearFields(linearLayoutBody);
					fillFields(ocrFields);
					toastText = R.string.orcedit;
					break;
				case 1:
					toastText  = R.string.rec_failure;
					break;
				default:
					super.handleMessage(msg);
					return;
			}
			Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Offers only the address kinds (company, home, other) that have no block yet, found by block
	 * tag. The item ids 1 to 3 are not read, because the click handler works from the item title.
	 */
	public final void showAddressMenu() {
		PopupMenu addAddressMenu = new PopupMenu(this, addAddressView);
		Menu menu = addAddressMenu.getMenu();
		// Add Menu
		String str[] = new String[]{ getString(R.string.company), getString(R.string.home), getString(R.string.other)};
		for (int i = 0; i < 3; i++) {
			if (!containsTag(str[i], addressLayout)) {
				menu.add(Menu.NONE, i + 1, i, str[i]);
			}
		}
		// Menu click listeners
		addAddressMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				String values[] = new String[5];
				// Five null slots give an empty block; true puts focus on its postcode row.
				addAddressBlock(menuItem.getTitle().toString(), addressLayout, values, true);
				return false;
			}
		});
		addAddressMenu.show();
	}
	/**
	 * Reads both lengths for country s from the info XML, and a match length of 0 falls back to
	 * the total. For example, match 4 and total 6 returns 4, while match 0 and total 6 returns 6.
	 */
	public final int getPostcodeLength(String s) {
		int matchLength = utils.toInt(lookupXmlValue(s,"ZipCodeMatchLength"));
		int totalLength = utils.toInt(lookupXmlValue(s,"ZipCodeTotalLength"));
		return matchLength == 0 ? totalLength : matchLength;
	}
	/**
	 * Takes the five consecutive slots from fromIndex, in the order country, state, city,
	 * postcode, address. It adds an address block captioned str only if one of them is non-empty;
	 * home, for example, uses slots 11 to 15.
	 */
	public final void addAddressFromFields(String[] values, int fromIndex, String str) {
		// Copy the array
		String[] values2 = copyRange(values, fromIndex);
		// Add a block
		if(hasAnyValue(values2)) {
			addAddressBlock(str, addressLayout, values2, false);
		}
	}
	// OCR识别结果填充表单
	public void onOcrResult(String text) {
		// A null result, or text that parseVCard cannot turn into fields, falls back to cropping
		// the photo and uploading it in uploadForOcr.
		if(text != null) {
			ocrFields = database.parseVCard(text);
			if(ocrFields != null) {
				// Goes through handler even on the UI thread, so both recognition paths share one
				// clear-and-fill step.
				handler.sendEmptyMessage(0);
			}
			else {
				startCrop();
			}
		}
		else {
			startCrop();
		}
	}
	/**
	 * Requires values to have at least fromIndex + 5 elements; the copy always has exactly five.
	 */
	public final String[] copyRange(String[] values, int fromIndex) {
		String[] ret = new String[5];
		System.arraycopy(values, fromIndex, ret, 0, 5);
		return ret;
	}
	public final boolean hasAnyValue(String[] values) {
		for(int i = 0; i < values.length; i++) {
			if(values[i] != null && values[i].length() > 0) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Routes each non-empty slot by index. Some slots go into fixed editors via setFieldText,
	 * which also reveals them; others become new rows in the phone, net, other or custom sections,
	 * captioned labels[index]. Address slots 11 to 15, 23 to 27 and 55 to 59 are not in the switch
	 * and reach the form only through addAddressFromFields. Slot 0 is skipped, and values needs at
	 * least 77 elements because slot 76 is read.
	 */
	public final void fillFields(String[] values) {
		int index;
		String[] labels = database.getFieldLabels();
		// Slot 76 carries the parent id, which collectFormValues writes back into the Parent
		// column.
		if (values[76] != null) parentId = utils.toInt(values[76]);
		// 家庭地址
		addAddressFromFields(values, 11, getString(R.string.home));
		// 公司地址
		addAddressFromFields(values, 23, getString(R.string.company));
		// 其它地址
		addAddressFromFields(values, 55, getString(R.string.other));
		// Set content
		for(index = 1; index < values.length; index++){
			// not null
			if(values[index] != null && values[index].length() > 0) {
				// 自定义字段
				if(index == 20) {
					// Add field and Set content
					addFieldRow(labels[index],customLayout,"",values[index],false, false,"");
					continue;
				}
				// Phone-like slots get the phone input type and slot 51 gets a date hint; these
				// index sets must stay in step with the order of getFieldLabels.
				switch (index) {
					case 1:
					case 2:
						addFieldRow(labels[index], otherLayout, "", values[index], false, false, "");
						continue;
					case 40:
						// Slot 40 is shown only when it parses to a positive integer, so 0 hides
						// it; the slot must hold an integer.
						if (Integer.parseInt(values[index]) > 0) {
							addFieldRow(labels[index], otherLayout, "", values[index], false, false, "");
						}
						continue;
					case 46:
					case 47:
					case 48:
					case 49:
						addFieldRow(labels[index], customLayout, "", values[index], false, false, "");
						continue;
					case 3:
						setFieldText(nicknameEdit,values[index]);
						continue;
					case 9:
					case 33:
						addFieldRow(labels[index],customLayout,"",values[index],false,false,"");
						continue;
					case 31:
						setFieldText(departmentEdit,values[index]);
						continue;
					case 32:
						setFieldText(officeEdit,values[index]);
						continue;
					case 34:
						setFieldText(jobTitleEdit,values[index]);
						continue;
					case 37:
						setFieldText(noteEdit,values[index]);
						continue;
					case 39:
						setFieldText(nameEdit,values[index]);
						continue;
					case 16:
					case 17:
					case 18:
					case 28:
					case 29:
					case 30:
					case 4:
					case 5:
					case 43:
						addFieldRow(labels[index],phoneLayout,"",values[index],false,true,getString(R.string.phone));
						continue;
					case 35:
					case 44:
					case 45:
					case 6:
					case 7:
					case 8:
					case 10:
						addFieldRow(labels[index], netLayout,"",values[index],false, false, "");
						continue;
					case 51:
						addFieldRow(labels[index],otherLayout,"",values[index],false, false,getString(R.string.date));
						continue;
					case 60:
					case 61:
					case 62:
					case 63:
					case 64:
					case 65:
					case 66:
					case 67:
					case 68:
					case 69:
					case 70:
					case 71:
					case 72:
						addFieldRow(labels[index],customLayout,"",values[index],false,false,"");
						continue;
					case 22:
						setFieldText(companyEdit,values[index]);
						continue;
				}
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Request 873 is the crop started by startCrop, whose output in cropUri is uploaded. Any
		// other OK result with photoUri set is the camera capture from takePhoto, which is first
		// tried with local recognition.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 873) {
				if (cropUri != null) {
					uploadForOcr(AppUtils.getPathFromUri(this, cropUri));
				}
			}
			else if(photoUri != null){
				recognizeAsync(AppUtils.getPathFromUri(this, photoUri));
			}
		}
	}
	// 识别为文本
	public final void recognizeAsync(String path) {
		// The path goes both to the constructor, which doInBackground uses, and to execute, whose
		// argument is ignored.
		new ResultParseTask(this, path).execute(path);
	}
	/**
	 * Creates an empty PNG file in the app's external pictures folder; createTempFile adds random
	 * characters after the timestamp prefix so names do not clash. Returns null if creation fails.
	 */
	public final File createImageFile() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "WinPIM_PNG_" + timeStamp + "_";
		File albumF = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File imageF = null;
		try {
			imageF = File.createTempFile(imageFileName, ".png", albumF);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageF;
	}
	/**
	 * Asks a crop activity to cut photoUri to a 900 by 900 PNG written to cropUri. With
	 * return-data false, the image comes back in the file rather than in the result intent, which
	 * is why onActivityResult reads cropUri.
	 */
	public final void startCrop() {
		cropUri = Uri.fromFile(createImageFile());
		final int w = 900;
		final int h = 900;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("outputX",  w);
		intent.putExtra("outputY",  h);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 873);
	}
	// 按钮点击
	public final void bindClickListeners() {
		// Every label shares onClick, which dispatches on the view id.
		saveView.setOnClickListener(this);
		deleteView.setOnClickListener(this);

		addPhoneView.setOnClickListener(this);
		addAddressView.setOnClickListener(this);
		addNetView.setOnClickListener(this);
		addOtherView.setOnClickListener(this);
		addCustomView.setOnClickListener(this);

		// Leaving the name field triggers a duplicate check against FullName; checkDuplicate does
		// nothing when editing an existing row.
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkDuplicate("FullName", nameEdit.getText().toString().trim(), getString(R.string.name));
				}
			}
		});
	}
	/**
	 * Compares text with the tag of each child, which must be a LinearLayout. The last child is
	 * skipped because labelled rows and address blocks are always inserted just before it, so it
	 * stays a fixed trailing view.
	 */
	public final boolean containsTag(String text,LinearLayout main) {
		int index;
		for (index = 0; index < main.getChildCount() - 1; index++) {
			if(((LinearLayout)main.getChildAt(index)).getTag().equals(text)) {
				return true;
			}
		}
		return false;
	}
	public final void loadContact() {
		// Single quotes are doubled to keep the id inside the SQL literal.
		String recText = database.queryToText("select * from main where rowid='" + rowId.replace("'", "''") + "'");
		// A limit of -1 keeps trailing empty fields, so every column stays at its index for
		// fillFields.
		String[] data = recText.split(fieldSeparator, -1);
		fillFields(data);
	}
	// 检查重复
	public final void checkDuplicate(String fieldName, String fieldValue, String infoText) {
		// Empty values are ignored. Quotes are doubled before the value goes into SQL, so the
		// toast also shows the doubled form.
		String text;
		if (fieldValue.length() > 0) {
		fieldValue = fieldValue.replace("'", "''");
			// Only new contacts are checked. Mobile numbers and e-mail addresses match either of
			// their two columns, other fields only their own, and rows with a non-empty
			// DeletedTime are ignored. Any returned text counts as a duplicate.
			if(rowId == null) {
				if(fieldName.equals("MobileTelephoneNumber")) {
					text = "select ROWID from main where (MobileTelephoneNumber='" + fieldValue +
							"' or MobileTelephone2Number='" + fieldValue + "') and length(DeletedTime)=0";
				}
				else if(fieldName.equals("EmailAddress")) {
					text = "select ROWID from main where (EmailAddress='" + fieldValue +
							"' or Email2Address='" + fieldValue + "') and length(DeletedTime)=0";
				}
				else {
					text = "select ROWID from main where " + fieldName + "='" + fieldValue + "' and length(DeletedTime)=0";
				}
				text = database.queryToText(text);
				if (text.length() > 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.checkrepeat).replace("|1", infoText).replace("|2", fieldValue), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	// 删除联系人
	public final void confirmDelete() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.delete)).
		setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.delitem)).
		setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Marks the row deleted rather than removing it, then reports the deletion to the
				// caller.
				database.markDeleted(rowId);
				finishWithResult(true);
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	// 添加地址块
	public final void addAddressBlock(String addressNature, LinearLayout main, String values[], boolean focusPostcode) {
		// The existing-kind check always looks in addressLayout. The block tag is the address
		// kind, which containsTag matches. Rows are added in the fixed order postcode, state,
		// city, address, country, and autoFillCity reads them by position (1 state, 2 city, 4
		// country).
		if (!containsTag(addressNature, addressLayout)) {
			// New layout
			LinearLayout block = new LinearLayout(this);
			block.setOrientation(LinearLayout.VERTICAL);
			block.setTag(addressNature);
			// EditTexts
			addFieldRow(addressNature, block, addressNature + getString(R.string.postcode), values[3], focusPostcode, true, getString(R.string.postcode));
			addFieldRow("", block, addressNature + getString(R.string.state), values[1], false, false, getString(R.string.state));
			addFieldRow("", block, addressNature + getString(R.string.city), values[2], false, false, getString(R.string.city));
			addFieldRow("", block, addressNature + getString(R.string.address), values[4], false, false, getString(R.string.address));
			addFieldRow("", block, addressNature + getString(R.string.country), values[0], false, false, getString(R.string.country));
			// Inserting before the last child keeps the section's trailing view at the end.
			main.addView(block, main.getChildCount() - 1);
		}
	}
	public final void showCustomFieldMenu() {
		int index;
		PopupMenu addCustomMenu = new PopupMenu(this, addCustomView);
		Menu menu = addCustomMenu.getMenu();
		// Custom names live in fieldNames[1..20], and names already shown as a row label are left
		// out. Item ids are index + 1, from 2 to 21, and are not read later.
		for (index = 1; index < 21; index++) {
			if (!containsFieldLabel(fieldNames[index], customLayout)) {
				menu.add(Menu.NONE, index + 1, index, fieldNames[index]);
			}
		}
		addCustomMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				addFieldRow(menuItem.getTitle().toString(), customLayout,"","",true, false, menuItem.getTitle().toString());
				return false;
			}
		});
		addCustomMenu.show();
	}
	// 添加文本编辑框
	@SuppressLint("ResourceType")
	public final void addFieldRow(String labelText, LinearLayout mainLayout, String specificTag, String contentText, boolean focus, boolean onlyNum, String hintText){
		// Create a layout to hold the widget
		LinearLayout rowLayout = new LinearLayout(this);
		// Builds one horizontal row whose child 0 is the caption TextView and child 1 the editor;
		// containsFieldLabel and getFieldEdit rely on this layout. Both children get specificTag,
		// which falls back to labelText, and the editor's tag is the caption collectFields looks
		// up in columnNames.
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Side Label
		specificTag = specificTag.length() == 0 ? labelText : specificTag;
		TextView sideLabel = new TextView(this);
		sideLabel.setTextAppearance(this, android.R.attr.textAppearanceMedium);
		sideLabel.setTag(specificTag);
		sideLabel.setPadding(0, 30, 0, 0);
		sideLabel.setText(labelText);
		sideLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			                                                    LinearLayout.LayoutParams.FILL_PARENT, 2f));
		rowLayout.addView(sideLabel);
		// A sex caption gets a spinner instead; collectFields saves its selected position (0
		// blank, 1 female, 2 male).
		if (labelText.equals(getString(R.string.sex))) {
			final Spinner sexSpinner = new Spinner(this);
			sexSpinner.setTag(labelText);
			// Spinner options
			sexOptions.add(" ");
			sexOptions.add(getString(R.string.female));
			sexOptions.add(getString(R.string.male));
			sexSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sexOptions));
			// contentText is the stored position, so "2" selects the third option.
			sexSpinner.setSelection(utils.toInt(contentText));
			sexSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			                                                         LinearLayout.LayoutParams.FILL_PARENT, 1f));
			if (focus) {
				sexSpinner.setFocusable(true);
				sexSpinner.setFocusableInTouchMode(true);
				sexSpinner.requestFocus();
				sexSpinner.requestFocusFromTouch();
			}
			// Remove underline
			sexSpinner.setBackground(null);
			rowLayout.addView(sexSpinner);
		}
		else {
			final EditText newEditText = new EditText(this);
			newEditText.setTag(specificTag);
			newEditText.setSingleLine();
			newEditText.setText(contentText);
			newEditText.setHint(hintText);
			// Remove underline
			newEditText.setBackground(null);
			// The phone input type gives a numeric keypad for phone numbers and postcodes.
			if (onlyNum) {
				newEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			newEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f));
			rowLayout.addView(newEditText);
			if (focus) {
				newEditText.setFocusable(true);
				newEditText.setFocusableInTouchMode(true);
				newEditText.requestFocus();
				newEditText.requestFocusFromTouch();
				((InputMethodManager) newEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// // Add listener for the postcode field
			if (hintText.equals(getString(R.string.postcode)) && utils.isPostcodeAutoFill()){
				newEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						autoFillCity(newEditText);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}

			// Birthday editors are not focusable, so taps open the date picker instead of the
			// keyboard. A stored value is reformatted into the short display pattern, which
			// collectFormValues later parses back.
			if (labelText.equals(getString(R.string.birthdate))) {
				// Set DatePicker
				newEditText.setFocusable(false);
				if (contentText.length() > 0){
					newEditText.setText(utils.formatDate(utils.parseDate(contentText),getString(R.string.shortday)));
				}
				newEditText.setOnClickListener(new DatePickerClickListener(this, newEditText));
			}
		}
		// Labelled rows go before the last child of mainLayout, while unlabelled ones (address
		// sub-rows) are appended, so within an address block the order stays as added.
		mainLayout.addView(rowLayout , labelText.length() > 0 ? mainLayout.getChildCount() - 1 : mainLayout.getChildCount());
	}
	// 检查区域中是否已有该标签
	public final boolean containsFieldLabel(String labelText, LinearLayout main) {
		// Compares labelText with the tag of child 0 in each row, skipping the trailing child as
		// containsTag does. Children that are not rows throw on cast and are skipped, so they
		// never count as a match.
		int index;
		TextView lbl;
		for (index = 0; index < main.getChildCount() - 1; index++) {
			try {
				lbl = (TextView) (((LinearLayout) main.getChildAt(index)).getChildAt(0));
				if (lbl.getTag().equals(labelText)) {
					return true;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Entries come from the comma-separated netlist resource, and labels already present are left
	 * out. A chosen entry becomes a focused row with the net hint.
	 */
	public final void showNetMenu() {
		PopupMenu addNetMenu = new PopupMenu(this, addNetView);
		Menu menu = addNetMenu.getMenu();
		// Add Menu
		String str[] = getString(R.string.netlist).split(",");
		for (int i = 0; i < str.length; i++) {
			if (!containsFieldLabel(str[i], netLayout)) {
				menu.add(Menu.NONE, i + 1, i, str[i]);
			}
		}
		addNetMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				addFieldRow(menuItem.getTitle().toString(), netLayout,"","",true, false, getString(R.string.net));
				return false;
			}
			});
			addNetMenu.show();
		}
	/**
	 * The first four otherlist entries stand for the fixed job title, department, office and
	 * nickname editors and are offered only while those are GONE. The rest are offered when no row
	 * has that label. Item ids are list index + 1, and the click handler depends on that
	 * numbering.
	 */
	public final void showOtherMenu() {
		PopupMenu addOtherMenu = new PopupMenu(this, addOtherView);
		Menu menu = addOtherMenu.getMenu();
		// Add Menu
		String str[] = getString(R.string.otherlist).split(",");
		for (int i = 0; i < str.length; i++) {
			switch (i) {
				case 0: {
					if (jobTitleEdit.getVisibility() == View.GONE) {
						menu.add(Menu.NONE, i + 1, i, str[i]);
					}
					break;
				}
				case 1: {
					if (departmentEdit.getVisibility() == View.GONE) {
						menu.add(Menu.NONE, i + 1, i, str[i]);
					}
					break;
				}
				case 2: {
					if (officeEdit.getVisibility() == View.GONE) {
						menu.add(Menu.NONE, i + 1, i, str[i]);
					}
					break;
				}
				case 3: {
					if (nicknameEdit.getVisibility() == View.GONE) {
						menu.add(Menu.NONE, i + 1, i, str[i]);
					}
					break;
				}
				default: {
					if (!containsFieldLabel(str[i], otherLayout)) {
						menu.add(Menu.NONE, i + 1, i, str[i]);
					}
					break;
				}
			}

		}
		addOtherMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Ids 1 to 4 reveal the fixed editors. Id 8, the eighth list entry, gets a date
				// hint and no focus; all other ids become focused rows hinted with their own
				// title.
				switch (menuItem.getItemId()) {
					case 1: {
						showAndFocus(jobTitleEdit);
						break;
					}
					case 2: {
						showAndFocus(departmentEdit);
						break;
					}
					case 3: {
						showAndFocus(officeEdit);
						break;
					}
					case 4: {
						showAndFocus(nicknameEdit);
						break;
					}
					case 8: {
						addFieldRow(menuItem.getTitle().toString(), otherLayout, "", "", false, false, getString(R.string.date));
						break;
					}
					default:
						addFieldRow(menuItem.getTitle().toString(), otherLayout, "", "", true, false, menuItem.getTitle().toString());
						break;
				}
				return false;
			}
		});
		addOtherMenu.show();
	}
	//显示和对焦
	public final void showAndFocus(EditText editText) {
		// Reverses the GONE state that showOtherMenu checks for, so the editor drops out of that
		// menu afterwards.
		editText.setVisibility(View.VISIBLE);
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		editText.requestFocusFromTouch();
	}
	/**
	 * Follows the net menu's pattern over phonelist; new rows get the phone input type and hint.
	 */
	public final void showPhoneMenu() {
		PopupMenu addPhoneMenu = new PopupMenu(this, addPhoneView);
		Menu menu = addPhoneMenu.getMenu();
		// Add Menu
		String str[] = getString(R.string.phonelist).split(",");
		for (int i = 0; i < str.length; i++) {
			if (!containsFieldLabel(str[i], phoneLayout)) {
				menu.add(Menu.NONE, i + 1, i, str[i]);
			}
		}
		addPhoneMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				addFieldRow(menuItem.getTitle().toString(),phoneLayout,"","",true, true, getString(R.string.phone));
				return false;
			}
		});
		addPhoneMenu.show();
	}
	//显示自动填充城市
	public final void autoFillCity(EditText editPostcode) {
		// editPostcode sits in a row whose parent is the address block, and rows are read by their
		// position in addAddressBlock's order. Nothing happens while the postcode is empty, when
		// the country has no postcode length, or when the typed length differs from it.
		String strPostcode = editPostcode.getText().toString();
		if (strPostcode.length() == 0) {
			return;
		}
		// country field edit
		String strCountry = getFieldEdit(editPostcode.getParent().getParent(), 4).getText().toString();
		// An empty country field falls back to the built-in default country entry in the info XML.
		if (strCountry.length() == 0) {
			strCountry = "中国";
		}
		// Look for the length of postcode of the matching country
		int postcodeLen = getPostcodeLength(strCountry);
		if (postcodeLen == 0) {
			return;
		}
		if (strPostcode.length() == postcodeLen) {
			// Find out which province and city&county
			// We use a short postcode if the matching postcode is less than the full length
			String shortPostcode = "," + strPostcode;
			// The search key is the code with a leading comma, plus a trailing comma when the
			// match length equals the full length. A full code must therefore match a whole list
			// entry, while a shorter match length matches only the start of one.
			if(postcodeLen == utils.toInt(lookupXmlValue(strCountry,"ZipCodeTotalLength"))) {
				shortPostcode = shortPostcode + ",";
			}
			// For each province
			String provinces[] = lookupXmlValue(strCountry,"Items").split(",", -1);
			// Each province name from the country's Items list is looked up for its own Items
			// string of alternating place names and codes; the first province containing the key,
			// past position 0, wins.
			for (int i = 0; i < provinces.length; i++) {
				String cities = lookupXmlValue(provinces[i], "Items");
				int index = cities.indexOf(shortPostcode);
				// If we found it among postcode list
				if (index > 0) {
					// Province
					getFieldEdit(editPostcode.getParent().getParent(), 1).setText(provinces[i]);
					// City&County
					int startIndex = utils.lastIndexOfFrom(cities, ",", index - 1);
					// The province goes to row 1 (state), and the text between the preceding comma
					// and the match goes to row 2 (city). For example, in
					// "Alpha,123456,Beta,654321," the code 654321 gives Beta.
					getFieldEdit(editPostcode.getParent().getParent(), 2).setText(cities.substring(startIndex + 1, index).trim());
					break;
				}
			}
		}
	}
	//获取字段编辑框
	public final EditText getFieldEdit(ViewParent rowLayout, int columnIndex) {
		// Returns child 1 (the editor) of row columnIndex in block rowLayout; any other view
		// layout fails the casts.
		return (EditText) (((ViewGroup) (((ViewGroup) rowLayout).getChildAt(columnIndex))).getChildAt(1));
	}
	//查找指定字段的索引
	public final int indexOfField(String fieldName) {
		// Linear search of the captions; -1 means the editor is not saved. The first match wins,
		// so a duplicated caption saves to the earlier column.
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}
	//设置字段编辑框的文本
	public final void setFieldText(EditText editText, String contentText) {
		// Revealing the editor matters because collectFields only saves visible editors.
		editText.setVisibility(View.VISIBLE);
		editText.setText(contentText);
	}
	//收集表单值
	public final String[] collectFormValues() {
		// Every slot starts as '' (an empty SQL literal), so a length of 2 means no input. The
		// indices below follow saveContact's column order: 31 FullName, 32 Gender, 36 Birthday,
		// and 62 to 66 the trailing fixed columns.
		String[] values = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			values[i] = "''";
		}
		collectFields((LinearLayout) findViewById(R.id.linearLayoutBody), values);
		// 性别
		if (values[32].length() == 2) {
			// An unset gender is saved as position 0.
			values[32] = "'0'";
		}
		// 保存生日
		Date dt = utils.parseDate( values[36].substring(1, values[36].length() - 1), getString(R.string.shortday));
		// The birthday is stripped of its quotes, parsed in the short display pattern and stored
		// as yyyy-MM-dd; if it does not parse, the text stays as typed.
		if(dt != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			values[36] = "'" + sdf.format(dt) + "'";
		}
		// 类型
		values[62] = "'0'";
		// 父类
		values[63] = "'" + parentId + "'";
		//Adding current time to MODIFYTIME,CREATETIME and UID of the new contact
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// One timestamp feeds both the modification and creation times. UID takes a second clock
		// reading in hex, so 255 ms would give ff.
		Date date = new Date(System.currentTimeMillis());
		// 修改时间
		values[64] = "'" + df.format(date) + "'";
		// 创建时间
		values[65] = "'" + df.format(date) + "'";
		// UID
		values[66] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";
		return values;
	}
	//收集表单字段值
	public final void collectFields(ViewGroup layout, String[] values) {
		// Walks the view tree depth first. Visible EditTexts are written under their tag's column,
		// while hidden ones keep ''. The Spinner test must come before the ViewGroup test because
		// Spinner is itself a ViewGroup.
		int i;
		if (layout == null) {
			return;
		}
		int fc = layout.getChildCount();
		for (i = 0; i < fc; i++) {
			View v = layout.getChildAt(i);
			if (v instanceof EditText) {
				EditText et = (EditText) v;
				if (et.getVisibility() == View.VISIBLE) {
					int index = indexOfField(et.getTag().toString());
					if (index >= 0) {
						values[index] = "'" + et.getText().toString().replace("'", "''") + "'";
					}
				}
			}
			else if (v instanceof Spinner) {
				// Spinners are saved whether visible or not, so their tag must be in columnNames.
				Spinner st = (Spinner) v;
				values[indexOfField(st.getTag().toString())] = "'" + st.getSelectedItemPosition() + "'";
			}
			else if (v instanceof ViewGroup) {
				collectFields((ViewGroup) v,values);
			}
		}
	}
	//保存联系人
	public void saveContact() {
		//Database field list
		String columnList;
		// Database columns in save order. This list and liststr must have the same count and
		// order, because values[i] goes to the i-th column: 67 entries, namely 42 named, 20 custom
		// and 5 trailing.
		columnList = "Hobby,GoodAt,NickName,PagerNumber,MobileTelephoneNumber,ICQ,EmailAddress,Email2Address,WebPage,";
		columnList += "HomeAddressCountry,HomeAddressState,HomeAddressCity,HomeAddressPostalCode,HomeAddress,HomeTelephoneNumber,HomeTelephone2Number,HomeFaxNumber,";
		columnList += "CompanyName,BusinessAddressCountry,BusinessAddressState,BusinessAddressCity,BusinessAddressPostalCode,BusinessAddress,BusinessTelephoneNumber,BusinessTelephone2Number,BusinessFaxNumber,Department,OfficeLocation,JobTitle,BusinessHomePage,";
		columnList += "Note,FullName,Gender,MobileTelephone2Number,Messenger,QQ,";
		columnList += "Birthday,";
		columnList += "OtherAddressCountry,OtherAddressState,OtherAddressCity,OtherAddressPostalCode,OtherAddress,";
		for (int i = 1; i <= 20; i++) {
			columnList += "CustomField" + i + ",";
		}
		columnList += "Type,Parent,MODIFYTIME,CREATETIME,UID";

		// Generate the list of column name
		String liststr;
		// Localized captions in the same order as columnList. Custom captions come from the
		// database.
		liststr = getString(R.string.usedfields1) + getString(R.string.usedfields2) + getString(R.string.usedfields3) +
		getString(R.string.usedfields4) + getString(R.string.birthdate) + ",";
		// Captions for the same columns: localized resources first, then the custom names, then
		// the trailing technical names unchanged, which no editor uses as a tag.
		liststr += getString(R.string.fieldlist5);
		for (int i = 1; i <= 20; i++) {
			liststr += fieldNames[i] + ",";
		}
		liststr += "Type,Parent,MODIFYTIME,CREATETIME,UID";
		// A limit of -1 keeps empty custom names as slots, so positions still line up with
		// columnList.
		columnNames = liststr.split(",", -1);

		// Collect form values to the array
		String[] values = collectFormValues();
		// FullName
		if (values[31].length() == 2 && values[17].length() == 2) {
			// Saving is refused when both FullName (31) and CompanyName (17) are empty.
			Toast.makeText(getApplicationContext(), getString(R.string.entername), Toast.LENGTH_SHORT).show();
			return;
		}
		// Save
		rowId = database.saveRecord(columnList.split(",", -1), values, rowId);
		// rowId now holds saveRecord's result, and the photo, if the store holds one, is written
		// as Base64 into that row.
		if(database.getPhoto() != null) {
			EventLoader el = new EventLoader(this);
			String encodedImage = el.toBase64(database.getPhoto());
			database.execute("update main set Photo='" + encodedImage + "' where RowID='" + rowId.replace("'", "''") + "'");
		}
		// Update interface
		finishWithResult(false);
	}
	//重置所有表单字段的值
	public final void clearFields(ViewGroup layout) {
		// Empties each EditText and resets each Spinner to its blank option, with Spinner checked
		// before ViewGroup for the same reason as in collectFields. Rows are not removed.
		int i,fc;
		if (layout == null) {
			return;
		}
		fc = layout.getChildCount();
		for (i = 0; i < fc; i++) {
			View v = layout.getChildAt(i);
			if (v instanceof EditText) {
				((EditText)v).setText("");
			}
			else if (v instanceof Spinner) {
				((Spinner)v).setSelection(0);
			}
			else if (v instanceof ViewGroup) {
				clearFields((ViewGroup)v);
			}
		}
	}
    //Finish the activity and return the main activity
	public void finishWithResult(boolean wasDeleted) {
		// Requires the launching intent to carry extras. The caller gets its own parent back as
		// parentnew, newid "1", and deleted "1" after a delete.
		Bundle conData = getIntent().getExtras();
		Intent intent = new Intent();
		intent.putExtra("parentnew", conData.getString("parent"));
		intent.putExtra("newid", "1");
		if (wasDeleted) {
			intent.putExtra("deleted", "1");
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_contact);
		// Without a hardware keyboard, the screen is locked to portrait.
		if(getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		titleView = (TextView)findViewById(R.id.lblTitle);
	    saveView = (TextView)findViewById(R.id.lblSave);  // 保存标签
	    deleteView = (TextView)findViewById(R.id.lblDel); // 删除标签
		phoneLayout = (LinearLayout) findViewById(R.id.linearLayoutPhone); //电话区域
		addPhoneView = (TextView) findViewById(R.id.lblAddPhone); // 添加电话标签
		addressLayout = (LinearLayout) findViewById(R.id.linearLayoutAddress); // 地址区域
		addAddressView = (TextView) findViewById(R.id.lblAddAddress); // 添加地址标签
		netLayout = (LinearLayout) findViewById(R.id.linearLayoutNet); // 网络地址区域
		addNetView = (TextView) findViewById(R.id.lblAddNet); // 添加网络地址标签
		otherLayout = (LinearLayout) findViewById(R.id.linearLayoutOther); // 其它区域
		addOtherView = (TextView) findViewById(R.id.lblAddOther); // 添加其它标签
		jobTitleEdit = (EditText) findViewById(R.id.txtJobTitle); // 职务编辑
		departmentEdit =(EditText) findViewById(R.id.txtDepartment); // 部门编辑
		officeEdit = (EditText) findViewById(R.id.txtOffice); // 办公室编辑
		companyEdit = (EditText) findViewById(R.id.txtCompany); // 公司编辑
		nameEdit = (EditText) findViewById(R.id.txtName); // 姓名编辑
		noteEdit = (EditText) findViewById(R.id.txtNote); // 备注编辑
		nicknameEdit = (EditText) findViewById(R.id.txtNickname); // 昵称编辑
		customLayout = (LinearLayout) findViewById(R.id.linearLayoutCustom); // 自定义区域
		addCustomView = (TextView) findViewById(R.id.lblAddCustom); // 添加自定义标签
		// Listeners are bound only after all views are found, since bindClickListeners uses them.
		bindClickListeners(); // 绑定点击监听
		fieldSeparator = AppUtils.getSeparator(1); // 字段分隔符
		database = new SqliteContactStore(this); // 初始化数据库
		// fieldNames must be loaded before the custom menu or saveContact runs.
		fieldNames = database.getCustomFieldNames(); // 自定义字段名
		Bundle conData = getIntent().getExtras();
		// An id means edit mode; without one, the activity creates a new contact.
		rowId = conData.getString("id"); // 唯一编号
	    if (rowId != null) { // 加载已有
		    loadContact();
		} else { // 数据为空
			// In new mode the delete label becomes the scan trigger; onClick decides by rowId.
			deleteView.setText(getString(R.string.ocr));
			deleteView.setTextColor(getResources().getColor(R.color.hightlight));
		    // A negative parent is clamped to 0.
		    parentId = utils.toInt(conData.getString("parent"));
		    if (parentId < 0) {
			    parentId = 0;
		    }
			utils.configureTextInput(nameEdit);
		    titleView.setText(getString(R.string.newitem));
			// A vcardUri extra pre-fills the new form directly; the form is still blank, so no
			// clearing is needed.
			String vcfUri = conData.getString("vcardUri");
			if(vcfUri != null) {
				String vcardText = utils.readUriText(Uri.parse(vcfUri),this);
				if(vcardText != null) {
					ocrFields = database.parseVCard(vcardText);
					if(ocrFields != null) {
						fillFields(ocrFields);
					}
				}
			}
	    }
	}
	@Override
	public void onClick(View viewClicked) {
		// lblDel starts a scan for a new contact and asks to confirm deletion for a saved one.
		switch (viewClicked.getId()) {
			case R.id.lblAddPhone: {
				showPhoneMenu();
				break;
			}
			case R.id.lblAddAddress: {
				showAddressMenu();
				break;
			}
			case R.id.lblAddNet: {
				showNetMenu();
				break;
			}
			case R.id.lblAddOther: {
				showOtherMenu();
				break;
			}
			case R.id.lblAddCustom: {
				showCustomFieldMenu();
				break;
			}
			case R.id.lblSave: {
				saveContact();
				break;
			}
			case R.id.lblDel: {
				if (rowId == null) {
					takePhotoAction();
				}
				else {
					confirmDelete();
				}
				break;
			}
		}
	}
	public void takePhotoAction() {
		takePhoto();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public final void takePhoto() {
		// From Android 6, permissions are requested one at a time with code 2, and
		// onRequestPermissionsResult calls takePhoto again to reach the next missing one. Storage
		// is needed only below Android 10. Older versions just check and report.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
				return;
			}
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
				return;
			}
		}
		else {
			if (!AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The capture starts only when a camera app can handle the intent; otherwise nothing
		// happens.
		if (intent.resolveActivity(getPackageManager()) != null) {
			ContentValues values = new ContentValues(2);
			String fileName = "winpim_" + System.currentTimeMillis() + ".png";
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
			// The capture target is a new MediaStore entry; photoUri is kept for onActivityResult
			// and the crop.
			photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, 1);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first result is checked. Request 2 retries takePhoto, and any denial shows a
		// toast.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 2: {
					takePhoto();
					break;
				}
			}
		}
		else {
			Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Closes without setResult, so the caller receives RESULT_CANCELED.
	 */
	public void Back(View view) {
		finish();
	}
	/**
	 * Runs ApiClient.recognizeImage off the UI thread and hands the text to onOcrResult. The weak
	 * reference lets the activity be collected while recognition runs, in which case the result is
	 * dropped.
	 */
	public static class ResultParseTask extends AsyncTask<String,Integer,String> {

		public WeakReference<Activity> activityRef;
		public String text;

		public ResultParseTask(Activity activity, String data) {
			activityRef = new WeakReference<>(activity);
			text = data;
		}

		@Override
		public String doInBackground(String... strings) {
			// Uses the path from the constructor; the execute arguments are ignored.
			return ApiClient.recognizeImage(text);
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			// The cast assumes the task was built with a ContactActivity.
			ContactActivity activity = (ContactActivity) activityRef.get();
			if(activity != null){
				activity.onOcrResult(result);
			}
		}
	}
	// 上传名片图片进行识别
	public void uploadForOcr(final String fileName) {
		// Network work runs on a plain thread, and each handled outcome below sends one handler
		// message: 0 with ocrFields filled, or 1 on failure.
		new Thread() {
			public void run() {
				try {
					// The endpoint can be overridden by the ocrurl setting.
					final String urlStr = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("ocrurl", "https://api.ai.qq.com/fcgi-bin/ocr/ocr_bcocr");
					URL url = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					// Format the parameters
					final PrintStream ps = new PrintStream(out);
					String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
					// The nonce is an integer from 1 to 10000, and the timestamp is in seconds.
					String nonceStr = String.valueOf((int)(Math.random() * 10000 + 1));
					byte[] bytes = utils.readFileBytes(fileName);
					// The image is chunked Base64 with line breaks, then URL-encoded. Parameters
					// appear in ascending name order, and the signature covers them plus app_key,
					// which itself is not sent.
					String params = "app_id=YOUR_APP_ID&image=" + URLEncoder.encode(new String(Base64.encodeBase64(bytes,true), StandardCharsets.UTF_8)) + "&nonce_str=" + nonceStr+ "&time_stamp=" + timeStamp;
					String signStr= params + "&app_key=YOUR_APP_KEY";
					params += "&sign=" + utils.computeSign(signStr).toUpperCase();
					ps.print(params);
					ps.close();
					// Reading the status code completes the request.
					int res = conn.getResponseCode();
					if (res == HttpURLConnection.HTTP_OK) {
						InputStream input = conn.getInputStream();
						String resultLine;
						String resultStr = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
						// Lines are joined without separators.
						while((resultLine= reader.readLine()) != null) {
							resultStr += resultLine;
						}
						reader.close();
						try
						{
							JSONObject fromServer = new JSONObject(resultStr);
							// ret 0 marks success, and the item list is mapped into 77 slots, the
							// size fillFields reads.
							if(fromServer.getInt("ret") == 0) {
								ocrFields = parseOcrJson(fromServer,77);
								handler.sendEmptyMessage(0);
							}
							else {
								handler.sendEmptyMessage(1);
							}
						}
						catch(JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
						// Returning here keeps the failure message below from being sent a second
						// time.
						return;
					}
				}catch(MalformedURLException e)
				{
					e.printStackTrace();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
				// Reached on a non-200 status or an I/O or URL error.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
	/**
	 * Maps each recognized item by its Chinese item name into the slot fillFields uses: name 39,
	 * company 22, web address 35, job title 34. Repeated mobile, phone and e-mail items fill a
	 * second slot (43, 29, 8), and a third overwrites it. Addresses go through splitAddress into
	 * the business slots from 24. Unknown names are ignored, and unfilled slots stay null.
	 */
	public final String[] parseOcrJson(JSONObject fromServer, int fieldCount) throws JSONException {
		String ocrFields[] = new String[fieldCount];
		String key,value;
		JSONObject jo;
		JSONObject data = fromServer.getJSONObject("data");
		JSONArray items = data.getJSONArray("item_list");
		for (int i = 0; i < items.length(); i++) {
			jo = items.getJSONObject(i);
			value = jo.getString("itemstring");
			key = jo.getString("item");
			switch(key){
				//FullName
				case "姓名":
					ocrFields[39] = value;
					break;
				//MobileTelephoneNumber
				case "手机":
					if(ocrFields[5] == null)
						ocrFields[5] = value;
					else
						ocrFields[43] = value;
					break;
				//BusinessTelephoneNumber
				case "电话":
					if(ocrFields[28] == null)
						ocrFields[28] = value;
					else
						ocrFields[29] = value;
					break;
				//EmailAddress
				case "邮箱":
					if(ocrFields[7] == null)
						ocrFields[7] = value;
					else
						ocrFields[8] = value;
					break;
				//CompanyName
				case "公司":
					ocrFields[22] = value;
					break;
				//HomePage
				case "网址":
					ocrFields[35] = value;
					break;
				//JobTitle
				case "职位":
					ocrFields[34] = value;
					break;
				//BusinessAddress
				case "地址":
					// Set address
					splitAddress(ocrFields, value, 24);
					break;
			}
		}
		return ocrFields;
	}
	/**
	 * Splits a Chinese address on its province (省), city (市) and district (区) markers, writing
	 * state at i, city at i+1 and the remainder at i+3. A marker counts only after position 0. For
	 * example, 广东省深圳市南山区某路 gives 广东省, 深圳市 and 南山区某路.
	 */
	public final void splitAddress(String[] ocrFields, String value, int i) {
		// Set ordinary address
		if (value.indexOf("省") > 0 || value.indexOf("市") > 0) {
			// Remove province
			if(value.indexOf("省") > 0) {
				ocrFields[i] = value.substring(0, value.indexOf("省") + 1);
				// Remove prefix
				value = value.substring(value.indexOf("省") + 1);
				// Remove city
				if(value.indexOf("市") > 0) {
					ocrFields[i+1] = value.substring(0, value.indexOf("市") + 1);
					// Remove city
					value = value.substring(value.indexOf("市") + 1);
				}
			}// Remove municipality
			else if(value.indexOf("北京市") == 0 || value.indexOf("天津市") == 0 || value.indexOf("上海市") == 0 || value.indexOf("重庆市") == 0) {
				// The four municipalities begin with their city name, which goes to the state
				// slot, and a following district becomes the city: 北京市朝阳区某路 gives 北京市, 朝阳区 and 某路.
				if (value.indexOf("市") > 0) {
					ocrFields[i] = value.substring(0, value.indexOf("市") + 1);
					// Remove city
					value = value.substring(value.indexOf("市") + 1);
					if(value.indexOf("区") > 0) {
						ocrFields[i + 1] = value.substring(0, value.indexOf("区") + 1);
						value = value.substring(value.indexOf("区") + 1);
					}
				}
			} // Remove city
			else if(value.indexOf("市") > 0) {
				ocrFields[i+1] = value.substring(0, value.indexOf("市") + 1);
				// Remove city
				value = value.substring(value.indexOf("市") + 1);
			}
			ocrFields[i+3] = value;
		}
		else {
			// Without any marker, the whole text becomes the street.
			ocrFields[i+3] = value;
		}
	}
	/**
	 * Reparses R.xml.info from the start on every call. Returns the first text after a key start
	 * tag inside a node element. Returns "" if nothing is found or on any error.
	 */
	public final String lookupXmlValue(String node,String key){
		String r = "";
		XmlResourceParser xmlPullParser = null;
		try{
			xmlPullParser = getResources().getXml(R.xml.info);
			boolean foundKey = false;
			boolean inNode = false;
			int eventType = xmlPullParser.getEventType();
			// Check ending of xml
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// inNode stays set for all nested content until the node's end tag, so key
						// may sit at any depth below node.
						if(xmlPullParser.getName().equals(node)) {
							inNode = true;
						}
						if(inNode && xmlPullParser.getName().equals(key)) {
							foundKey = true;
						}
						break;
					case XmlPullParser.TEXT:
						if(foundKey) {
							r = xmlPullParser.getText();
							return r;
						}
						break;
					case XmlPullParser.END_TAG:
						if(xmlPullParser.getName().equals(node)) {
							inNode = false;
						}
						break;
				}
				eventType = xmlPullParser.next();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally {
			// The parser from getXml holds a native parser until closed.
			if (xmlPullParser != null)
				xmlPullParser.close();
		}
		return r;
	}
}
