package com.telsanor.winpim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CalendarFields;
import unnamed.EventListAdapter;
import unnamed.NoteDatabase;
import unnamed.TaskDatabase;
import unnamed.ApiClient;
import unnamed.PermissionHelper;
import unnamed.EventLoader;
import unnamed.CalendarStore;
import unnamed.AppUtils;
import unnamed.SqliteContactStore;

public class ContactReadActivity extends BaseActivity {
	public SqliteContactStore dbHelper;
	public EventLoader mediaHelper;
	public CalendarStore contactTable;
	public TaskDatabase eventTable;
	public NoteDatabase taskTable;
	public String contactId;
	public AppUtils utils = new AppUtils();
	public String fieldSeparator;
	public TextView editButton;
	public TextView nameView;
	public TextView jobView;
	public TextView companyView;
	public TextView nicknameView;
	public ImageView photoView;
	public TextView noteView;
	public LinearLayout addressLayout;
	public LinearLayout otherLayout;
	public LinearLayout customLayout;
	public LinearLayout phoneLayout;
	public LinearLayout netLayout;
	public LinearLayout linksLayout;
	public int parentId = 0;
	public List<Map<String, Object>> linkItems = new ArrayList<Map<String, Object>>();
	public ListView linksList;
	public String photoPaths = "";
	public String sortKey = "";
	public ScrollView scrollView;
	public Menu menu;
	public PopupMenu popupMenu;
	public String selectedValue = "";
	public String phoneNumber = "";
	public boolean createdNew = false;

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void Back(View view) {
		// createdNew is set after an edit returned "newid", so the parent is sent a result instead
		// of just finishing.
		if (createdNew)
			returnToParent();
		else
			finish();
	}

	/**
	 * 分享
	 * 
	 * @param view
	 */
	public void PopupMenu(View view) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.share)));
	}

	/**
	 * 显示二维码
	 * 
	 * @param view
	 */
	public void PopupQRCode(View view) {
		AlertDialog.Builder formBuilder = new AlertDialog.Builder(this);
		final View viewDlg = View.inflate(this, R.layout.dialog_qrcode, null);
		ImageView imgItem = (ImageView) viewDlg.findViewById(R.id.imgQRCode);

		// The QR code encodes the contact's vCard and is sized to half the display width.
		String code = dbHelper.exportVCard(contactId);
		final Bitmap qrBitmap = ApiClient.createQrBitmap(code, getWindowManager()
				.getDefaultDisplay().getWidth() / 2);
		imgItem.setImageBitmap(qrBitmap);
		Log.d("winpim", code);
		TextView cmdShare = (TextView) viewDlg.findViewById(R.id.cmdShare);
		formBuilder.setView(viewDlg).create();
		// show() returns the dialog, which is kept so the share click can dismiss it.
		final AlertDialog alertDlg = formBuilder.show();
		cmdShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 把二维码bitmap保存成图片文件，发送
				File bitmapFile = createImageFile();
				// 保存bitmap到本地
				FileOutputStream fosBitmap = null;
				try {
					fosBitmap = new FileOutputStream(bitmapFile);
					// PNG is lossless, so the quality argument is ignored.
					qrBitmap.compress(Bitmap.CompressFormat.PNG, 0, fosBitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (fosBitmap != null) {
						try {
							fosBitmap.flush();
							fosBitmap.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// 分享
				Uri dataUri = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					dataUri = FileProvider.getUriForFile(ContactReadActivity.this.getApplicationContext(),
							"com.telsanor.winpim.fileProvider", bitmapFile);
				else
					dataUri = Uri.fromFile(bitmapFile);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, dataUri);
				intent.setType("image/*");
				startActivity(Intent.createChooser(intent,
						getString(R.string.shareto)));

				alertDlg.dismiss();

			}
		});
	}

	/**
	 * 显示照片
	 * 
	 * @param view
	 */
	public void ViewPhoto(View view) {
		Intent photoIntent = new Intent(this, PhotoesActivity.class);
		Bundle bundle = new Bundle();
		String PlusName = "";
		if (photoPaths.length() > 0) {
			// Parts are split on "?" and only the even-indexed ones are read, as comma records
			// with at least three items. items[0], items[2] and items[1] (parsed) are turned into
			// a file path. With "x,1,y?z", only "x,1,y" is used. The -1 limit keeps empty trailing
			// parts.
			String[] photos = photoPaths.split("[?]", -1);
			for (int i = 0; i < photos.length; i = i + 2) {
				String[] items = photos[i].split(",");
				if (PlusName.length() > 0)
					PlusName += ",";
				PlusName += mediaHelper.getFilePath(items[0], items[2],
						utils.toInt(items[1]));
			}
		}
		bundle.putString("photo", PlusName);
		photoIntent.putExtras(bundle);
		startActivityForResult(photoIntent, 0);
	}

	/**
	 * 添加地址
	 * 
	 * @param fields
	 * @param startIndex
	 * @param tag
	 */
	public final void addAddressSection(String[] fields, int startIndex, String tag) {
		String[] address = sliceFields(fields, startIndex);

		if (hasAnyValue(address))
			addAddressView(tag, address);
	}

	/**
	 * 添加地址显示
	 * 
	 * @param tag
	 * @param address
	 */
	public final void addAddressView(String tag, String[] address) {
		String addrText = "";
		if (utils.isChineseLocale()) {
			// For fields ["A","B","C","D","E"], the Chinese order gives "ABCE, D", and the other
			// order gives "E\nC, B D A".
			addrText = address[0] + address[1] + address[2] + address[4];
			if (address[3].length() > 0)
				addrText += ", " + address[3];
		} else {
			addrText = address[4] + "\n" + address[2] + ", " + address[1];
			if (address[3].length() > 0)
				addrText += " " + address[3];
			if (address[0].length() > 0)
				addrText += " " + address[0];
		}

		TextView txtView = (TextView) addRow(tag, addressLayout, tag, addrText);
		txtView.setTextColor(Color.parseColor("#0687D9"));
		txtView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView textView = (TextView) v;
				if (ContactReadActivity.this.utils.isChineseLocale()) {
					try {
						Intent i;
						if (ContactReadActivity.this.isPackageInstalled("com.autonavi.minimap")) {
							// The map apps are tried in order, and nothing happens if none is
							// installed. Intent.getIntent parses the URI string and may throw
							// URISyntaxException.
							String uri = "androidamap://poi?sourceApplication=WinPIM" + "&dev=0&keywords="
									+ textView.getText().toString();
							i = Intent.getIntent(uri);
							ContactReadActivity.this.startActivity(i);
						} else if (ContactReadActivity.this.isPackageInstalled("com.baidu.BaiduMap")) {
							i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(
									"baidumap://map/geocoder?src=openApiDemo&address=" + textView.getText().toString()));
							i.setPackage("com.baidu.BaiduMap");
							ContactReadActivity.this.startActivity(i);
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				} else {
					if (ContactReadActivity.this.isPackageInstalled("com.google.android.apps.maps")) {
						Uri uriVal = Uri.parse("google.navigation:q=" + textView.getText().toString());
						Intent it = new Intent(Intent.ACTION_VIEW, uriVal);
						it.setPackage("com.google.android.apps.maps");
						ContactReadActivity.this.startActivity(it);
					}
				}
			}
		});
	}

	/**
	 * 添加行
	 * 
	 * @param label
	 * @param parent
	 * @param tag
	 * @param value
	 * @return
	 */
	@SuppressLint("ResourceType")
	public final TextView addRow(final String label, final LinearLayout parent,
			String tag, String value) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setTag(label);
		layout.setPadding(0, 20, 0, 0);

		// An empty tag falls back to the label. The row is tagged with the label and the value
		// view with the tag.
		if (tag.length() == 0)
			tag = label;

		TextView tv = new TextView(this);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		tv.setText(label);
		tv.setTextColor(Color.GRAY);
		tv.setPadding(0, 20, 0, 20);
		// Both children ask for full width, so the weights split the shortfall. The label gets 1/3
		// of the row and the value gets 2/3.
		layout.addView(tv, new LinearLayout.LayoutParams(-1, -1, 2.0f));

		TextView valuetv = new TextView(this);
		valuetv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		valuetv.setTag(tag);
		valuetv.setBackground(null);
		valuetv.setPadding(0, 20, 0, 20);
		valuetv.setText(value);
		valuetv.setLongClickable(true);
		layout.addView(valuetv, new LinearLayout.LayoutParams(-1, -1, 1.0f));

		// The birthdate is reformatted. In a Chinese locale the CalendarFields label for that date
		// is appended.
		if (label.equals(getString(R.string.birthdate)) && value.length() > 0) {
			Date cDate = utils.parseDate(value);
			valuetv.setText(utils.formatDate(cDate,
					getString(R.string.shortday)));
			if (utils.isChineseLocale()) {
				CalendarFields b = new CalendarFields();
				b.setDate(cDate);
				valuetv.setText(valuetv.getText() + " " + b.getLunarText());
			}
		}

		if (label.equals(getString(R.string.sex))) {
			// Other values are shown as stored.
			if (value.equals("1")) {
				valuetv.setText(getString(R.string.female));
			} else if (value.equals("2")) {
				valuetv.setText(getString(R.string.male));
			}
		}

		valuetv.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Only rows in the phone layout get the SMS item.
				showCopyMenu((TextView) v, (parent.getId() == R.id.linearLayoutPhone));
				popupMenu.show();
				// Returning true consumes the long click, so lifting the finger does not also click.
				return true;
			}
		});
		parent.addView(layout);

		return valuetv;
	}

	/**
	 * 弹出菜单
	 * 
	 * @param textView
	 * @param showSMS
	 */
	public final void showCopyMenu(TextView textView, boolean showSMS) {
		selectedValue = textView.getText().toString();

		// A new menu is built per long click. selectedValue is read when an item is picked.
		popupMenu = new PopupMenu(this, textView);
		menu = popupMenu.getMenu();
		if (showSMS)
			menu.add(Menu.NONE, 4, 3, getString(R.string.text));
		menu.add(Menu.NONE, 5, 4, getString(R.string.copy));
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == 4) {
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
					smsIntent.setData(Uri.parse("smsto:" + selectedValue));
					startActivity(smsIntent);
					return true;
				} else if (itemId == 5) {
					ClipData data = ClipData.newPlainText("text", selectedValue);
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setPrimaryClip(data);
					return true;
				}
				return false;
			}
		});
	}

	@TargetApi(23)
	public final void dialPhone(boolean unauthorized) {
		Intent dialIntent;
		// From API 23, CALL_PHONE is granted at runtime. When it is missing, the request returns
		// here, and onRequestPermissionsResult calls back with the outcome; phoneNumber holds the
		// number meanwhile. The dial pad needs no permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (unauthorized) {
				dialIntent = new Intent(Intent.ACTION_DIAL);
			} else {
				if (this.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 1);
					return;
				} else {
					dialIntent = new Intent(Intent.ACTION_CALL);
				}
			}
		} else {
			if (AppUtils.hasPermission(this, Manifest.permission.CALL_PHONE))
				dialIntent = new Intent(Intent.ACTION_CALL);
			else
				dialIntent = new Intent(Intent.ACTION_DIAL);
		}
		dialIntent.setData(Uri.parse("tel:" + phoneNumber));
		startActivity(dialIntent);
	}

	/**
	 * 获取字段
	 * 
	 * @param fields
	 * @param offset
	 * @return
	 */
	public final String[] sliceFields(String[] fields, int offset) {
		// This always copies five consecutive fields, so fields must hold at least offset+5
		// entries or arraycopy throws.
		String[] subset = new String[5];
		System.arraycopy(fields, offset, subset, 0, subset.length);
		return subset;
	}

	/**
	 * 打开联系人
	 * 
	 * @param key
	 * @param tag
	 * @param parent
	 * @param parentTag
	 */
	public final void openContact(String key, final String tag, String parent, String parentTag) {
		// An empty id opens nothing.
		if ((key.equals("id")) && (tag.length() == 0))
			return;
		Intent intent = new Intent(this, ContactActivity.class);
		Bundle b = new Bundle();
		if (key != null) {
			b.putString(key, tag);
		}
		if (parent != null) {
			b.putString(parent, parentTag);
		}
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	/**
	 * 加载关联记录
	 * 
	 * @param contact
	 */
	public final void loadLinkedContacts(String contact) {
		linkItems.clear();
		// sqlEscapeString quotes the value and doubles single quotes. The surrounding % makes it a
		// substring match, and a % or _ inside the value still acts as a wildcard.
		String contactPattern = DatabaseUtils.sqlEscapeString("%" + contact + "%");
		contactTable
				.fillEventList(linkItems, "Contacts like " + contactPattern);

		String sql = "Contacts like " + contactPattern + " and "
				+ "Parent"
				+ " in (" + utils.getParentIds(eventTable, 0, false)
				+ ")";
		// Tasks and notes are limited to those whose Parent is among the ids returned by
		// getParentIds.
		eventTable.appendActiveTasks(linkItems, sql);

		sql = "Contacts like " + contactPattern + " and "
				+ "Parent" + " in (" + utils.getParentIds(taskTable, 0, false) + ")";
		taskTable.fillNoteList(linkItems, sql);

		mediaHelper.loadItems(linkItems, sortKey, false);

		// "id" has no matching view. It stays in each item for the click listener.
		String[] from = { "icon", "subject",
				"time_loc", "id" };
		int[] to = { R.id.imgIcon, R.id.txtTitle, R.id.txtDesc, };
		EventListAdapter listAdapter = new EventListAdapter(this, linkItems,
				R.layout.list_item, from, to);

		linksList.setAdapter(listAdapter);

		utils.setListViewHeight(linksList, 0);
	}

	/**
	 * 更新联系人
	 * 
	 */
	public final void loadContact() {
		// loadContact runs again after an edit, so old rows are removed first.
		addressLayout.removeAllViews();
		otherLayout.removeAllViews();
		customLayout.removeAllViews();
		phoneLayout.removeAllViews();
		netLayout.removeAllViews();

		String sql = "select * from main where rowid=" + DatabaseUtils.sqlEscapeString(contactId);
		String contact = dbHelper.queryToText(sql);

		// The -1 limit keeps trailing empty fields, so fixed indexes up to 86 stay in range. The
		// separator is used as a regex.
		String[] fields = contact.split(fieldSeparator, -1);

		// Field 39 is the name. Field 22 is shown instead when the name is empty; it is also the
		// company line.
		String name = fields[39];
		if(name.length()>0) {
			nameView.setText(name);
			nameView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					showCopyMenu((TextView) v, false);
					popupMenu.show();
					return false;
				}
			});
		} else {
		    nameView.setText(fields[22]);
		}
		
		if (fields[3].length() > 0)
			setOptionalText(nicknameView,
					"'" + fields[3] + "'", "");
		else
			nicknameView.setVisibility(View.GONE);
		setOptionalText(jobView, fields[34],
				fields[31]);
		setOptionalText(companyView, fields[22],
				fields[32]);
		setOptionalText(noteView, fields[37], "");

		// Address
		addAddressSection(fields, 11,
				getString(R.string.home));
		addAddressSection(fields, 23,
				getString(R.string.company));
		addAddressSection(fields, 55, getString(R.string.other));

		String[] vals = dbHelper.getFieldLabels();
		// Index 0 is never shown. Fields not listed in the switch (such as 37 and 39) are skipped
		// here because they are shown elsewhere. vals is indexed like fields.
		for (int i = 1; i < fields.length; i++) {
			if (fields[i] != null && fields[i].length() > 0) {
				// 按字段序号分组显示，未列出的字段不显示
				switch (i) {
				case 1:
				case 2:
				case 51:
					addRow(vals[i], otherLayout, "", fields[i]);
					break;
				case 40:
					// parseInt throws on non-numeric text, and only positive values are shown.
					// addRow maps "1" and "2" to the female and male strings when the label is the
					// sex label.
					if (Integer.parseInt(fields[i]) > 0)
						addRow(vals[i], otherLayout, "", fields[i]);
					break;
				case 4:
				case 5:
				case 16:
				case 17:
				case 18:
				case 28:
				case 29:
				case 30:
				case 43:
					TextView lblPhone = (TextView) addRow(vals[i], phoneLayout, "",
							fields[i]);
					lblPhone.setTextColor(Color.parseColor("#0687D9"));
					lblPhone.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TextView textView = (TextView) v;
							phoneNumber = textView.getText().toString();
							dialPhone(false);
						}
					});
					break;
				case 6:
				case 7:
				case 8:
				case 10:
				case 35:
				case 44:
				case 45:
					TextView lblUrl = (TextView) addRow(vals[i], netLayout, "", fields[i]);
					// 只有邮件和网页字段可点击
					if (i == 7 || i == 8 || i == 10 || i == 35) {
						lblUrl.setTextColor(Color.parseColor("#0687D9"));
						lblUrl.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String url = ((TextView) v).getText().toString();
								Intent intentUrl;
								if (url.indexOf("@") > 0) {
									intentUrl = new Intent(Intent.ACTION_SENDTO); // "android.intent.action.SENDTO"
									url = "mailto:" + url;
								} else {
									intentUrl = new Intent(Intent.ACTION_VIEW);
									if (!url.toLowerCase().contains("http")) {
										url = "http://" + url;
									}
								}
								intentUrl.setData(Uri.parse(url));
								startActivity(intentUrl);
							}
						});
					}
					break;
				case 38:
					photoPaths = fields[i];
					loadPhoto();
					break;
				case 9:
				case 20:
				case 33:
				case 46:
				case 47:
				case 48:
				case 49:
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
					addRow(vals[i], customLayout, "", fields[i]);
					break;
				}// end switch
			}
		} // end for

		// sortKey must be set before loadLinkedContacts, which passes it to loadItems.
		sortKey = fields[42];

		loadLinkedContacts(fields[86]);

		addressLayout.setVisibility(addressLayout.getChildCount() > 0 ? View.VISIBLE
				: View.GONE);
		otherLayout.setVisibility(otherLayout.getChildCount() > 0 ? View.VISIBLE
				: View.GONE);
		customLayout.setVisibility(customLayout.getChildCount() > 0 ? View.VISIBLE
				: View.GONE);
		phoneLayout.setVisibility(phoneLayout.getChildCount() > 0 ? View.VISIBLE
				: View.GONE);
		netLayout.setVisibility(netLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		// This must run after loadLinkedContacts has set the adapter, or getAdapter returns null.
		linksLayout.setVisibility(linksList.getAdapter().getCount() > 0 ? View.VISIBLE
				: View.GONE);

		// scrollview置顶
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});

	}

	public final void setOptionalText(TextView textView, String primaryValue,
			String secondaryValue) {
		String text;
		// If primary is empty, secondary is shown alone; if both are set, "Engineer" and "Sales"
		// give "Engineer - Sales"; if neither is set, the view is hidden.
		if (primaryValue.length() == 0) {
			text = secondaryValue;
		} else {
			text = primaryValue;
			if (secondaryValue.length() > 0)
				text = text + " - " + secondaryValue;
		}
		if (text.length() > 0) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
			textView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					showCopyMenu((TextView) view, false);
					popupMenu.show();

					return false;
				}
			});
			return;
		}
		textView.setVisibility(View.GONE);
	}

	public final boolean hasAnyValue(String[] values) {
		boolean hasValue = false;
		for (int i = 0; i < values.length; i++) {
			if ((values[i] != null) && (values[i].length() > 0)) {
				hasValue = true;
				break;
			}
		}
		return hasValue;
	}

	public final boolean isPackageInstalled(String packagename) {
		ApplicationInfo packageInfo;
		try {
			packageInfo = getPackageManager().getApplicationInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 加载照片
	 * 
	 */
	public final void loadPhoto() {
		if (photoPaths.length() == 0) {
			photoView.setImageResource(R.drawable.nophoto);
		} else {
			String[] items = photoPaths.split("[?]", -1);
			items = items[0].split(",");
			// Only the first photo entry is shown, and only when its first item starts with "/".
			// Otherwise the current image stays.
			if (items[0].startsWith("/")) {
				String filename = mediaHelper.getFilePath(items[0],
						items[2], utils.toInt(items[1]));
				photoView.setImageURI(Uri.fromFile(new File(filename)));
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (resultCode == RESULT_OK) {
			// Extras keys are checked in this order, and only the first match acts. The request
			// code is not used.
			if (data.getExtras().containsKey("deleted")) {
				returnToParent();
			} else if (data.getExtras().containsKey("newid")) {
				createdNew = true;
				loadContact();
			} else if (data.getExtras().containsKey("edit")) {
				loadContact();
			} else if (data.getExtras().containsKey("photo")) {
				Map<String, String> values = new HashMap<String, String>();
				if (photoPaths.length() > 0) {
					String[] photos = photoPaths.split("[?]", -1);
					// Each even part is rejoined with the odd part after it, so existing entries
					// are stored back unchanged under their resolved path.
					for (int i = 0; i < photos.length; i = i + 2) {
						String[] items = photos[i].split(",");
						values.put(
								mediaHelper.getFilePath(items[0],
										items[2], utils.toInt(items[1])),
								photos[i] + "?" + photos[i + 1]);
					}
				}
				photoPaths = "";
				String[] filenames = data.getExtras().getString("photo")
						.split(",");
				// The result is a comma list of paths, and its order becomes the new photo order.
				// A known path reuses its stored entry and any other path goes through importFile.
				// Empty names are dropped and entries are rejoined with "?".
				for (int i = 0; i < filenames.length; i++) {
					if (filenames[i].length() > 0) {
						if (photoPaths.length() > 0)
							photoPaths += "?";
						if (values.containsKey(filenames[i]))
							photoPaths += values.get(filenames[i]);
						else
							photoPaths += mediaHelper
									.importFile(filenames[i]);
					}
				}
				// The new value is saved before loadPhoto, so the database and the image agree.
				dbHelper.execute("update main set Photo="
						+ DatabaseUtils.sqlEscapeString(photoPaths)
						+ " where RowID=" + DatabaseUtils.sqlEscapeString(contactId));
				loadPhoto();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_read);

		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		editButton = (TextView) findViewById(R.id.lblEdit);
		nameView = (TextView) findViewById(R.id.lblName);
		jobView = (TextView) findViewById(R.id.lblJob);
		companyView = (TextView) findViewById(R.id.lblCompany);
		nicknameView = (TextView) findViewById(R.id.lblNickname);
		noteView = (TextView) findViewById(R.id.lblNote);
		photoView = (ImageView) findViewById(R.id.imgPhoto);
		addressLayout = (LinearLayout) findViewById(R.id.linearLayoutAddress);
		otherLayout = (LinearLayout) findViewById(R.id.linearLayoutOther);
		customLayout = (LinearLayout) findViewById(R.id.linearLayoutCustom);
		phoneLayout = (LinearLayout) findViewById(R.id.linearLayoutPhone);
		netLayout = (LinearLayout) findViewById(R.id.linearLayoutNet);
		linksLayout = (LinearLayout) findViewById(R.id.linearLayoutLinks);

		dbHelper = new SqliteContactStore(this);

		contactTable = new CalendarStore(this);
		eventTable = new TaskDatabase(this);
		taskTable = new NoteDatabase(this);
		mediaHelper = new EventLoader(this);
		// Tables are created before any query in this activity.
		contactTable.createTable();
		eventTable.createTable();
		taskTable.createTable();
		mediaHelper.createTable();

		fieldSeparator = AppUtils.getSeparator(1);

		linksList = (ListView) findViewById(R.id.lvLinks);
		linksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Link ids carry a two-character type prefix that openRecord dispatches on and
				// strips. For example, "t_12" opens TaskActivity with id "12".
				String strVal = linkItems.get(position).get("id").toString();
				openRecord("id", strVal);
			}
		});

		Bundle b = this.getIntent().getExtras();
		contactId = b.getString("id");
		parentId = utils.toInt(b.getString("parent"));

		// With no id, nothing is loaded.
		if (contactId != null)
			loadContact();

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContact("id", contactId, "parent",
						"" + parentId);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		boolean unauthorized;
		// An empty result, from a cancelled request, counts as denied and falls back to the dial
		// pad. Every result leads to dialing, since request code 1 is the only one issued.
		if (grantResults.length > 0) {
			unauthorized = (grantResults[0] != PackageManager.PERMISSION_GRANTED);
		} else {
			unauthorized = true;
		}
		dialPhone(unauthorized);
	}

	public final void openRecord(final String key, final String value) {
		if ((key.equals("id")) && (value.length() == 0))
			return;
		Intent intent = null;
		// Only these four prefixes are handled. "f_" opens the attachment directly and returns
		// before any intent is built.
		if (value.indexOf("t_") == 0) { // 待办
			intent = new Intent(this, TaskActivity.class);
		} else if (value.indexOf("a_") == 0) { // 日程
			intent = new Intent(this, EventActivity.class);
		} else if (value.indexOf("n_") == 0) { // 笔记
			intent = new Intent(this, NoteReadActivity.class);
		} else if (value.indexOf("f_") == 0) { // 附件
			utils.openAttachment(
					this,
					mediaHelper,
					value.substring(2));
			return;
		}
		Bundle b = new Bundle();
		b.putString(key, value.substring(2));
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	public void returnToParent() {
		Bundle b = getIntent().getExtras();

		Intent i = new Intent();
		// The parent passed in is handed back as "parentnew".
		i.putExtra("parentnew", b.getString("parent"));

		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * The file goes in the app's external Pictures directory, named with a yyyyMMdd_HHmmss stamp
	 * plus random digits before ".png". It is null if creation fails.
	 */
	public final File createImageFile() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date()/* 创建图片时间戳 */);
		String imageFileName = "WinPIM_" + "PNG" + "_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File imageFile = null;
		try {
			imageFile = File.createTempFile(imageFileName, ".png", storageDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageFile;
	}

	/**
	 * Builds "label: value" lines. The name line is moved to the front and the note goes last. Sex
	 * appears only for "1" or "2", and fields with an empty label are skipped.
	 */
	public final String buildShareText() {
		String sql = "select * from main where rowid=" + DatabaseUtils.sqlEscapeString(contactId);
		String contact = dbHelper.queryToText(sql);

		String[] fields = contact.split(fieldSeparator, -1);
		String[] labels = dbHelper.getFieldLabels();

		String noteText = "";

		String dataText_zh = "";
		// The loop is bounded by labels, so fields needs at least as many entries.
		for (int i = 1; i < labels.length; i++) {
			if (fields[i] != null && fields[i].length() > 0
					&& labels[i].length() > 0) {
				switch (i) {
				case 37: // 备注
					noteText = fields[i];
					break;
				case 39: // 姓名
					dataText_zh = labels[i] + ": " + fields[i] + dataText_zh;
					break;
				case 40: // 性别
					switch (fields[i]) {
					case "1":
						dataText_zh += "\n" + labels[i] + ": "
								+ getString(R.string.female);
						break;
					case "2":
						dataText_zh += "\n" + labels[i] + ": "
								+ getString(R.string.male);
						break;
					}
					break;
				default:
					dataText_zh += "\n" + labels[i] + ": " + fields[i];
					break;
				}
			}
		}

		if (noteText != "")
			dataText_zh += "\n" + getString(R.string.note) + ": "
					+ noteText;

		return dataText_zh;
	}
}
