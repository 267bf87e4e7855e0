package com.telsanor.winpim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.CalendarFields;
import unnamed.EventListAdapter;
import unnamed.EventLoader;
import unnamed.NoteDatabase;
import unnamed.SqliteContactStore;

/**
 * Read-only view of one note: subject, tags, diary date, linked contacts, attachments and the HTML
 * body. Edits and deletes made from here are reported back to the caller through the activity
 * result.
 */
public class NoteReadActivity extends BaseActivity {

    public AppUtils utils = new AppUtils();
    public CalendarFields lunar = new CalendarFields();
    public TextView editLabel;
    public ImageView deleteIcon;
    public ImageView shareIcon;
    public TextView subject;
    public TextView tags;
    public TextView diary;
    public TextView contacts;
    public EditText findBox;
    public NoteDatabase db;
    public String noteId;
    public String findText;
    public EventLoader itemLoader;
    public int parentId = 0;
    public ListView linkList;
    public String[] links;
    public List<Map<String, Object>> linkItems = new ArrayList<>();
    public String attachments = "";
    public WebView webView;
    public boolean edited = false;
    public String splitter;
    public SqliteContactStore contactStore;
	
    //关闭
    public void Back(View v){
        // Attachments are deleted on both exit paths. returnResult deletes them again before
        // finishing.
        db.deleteAttachments();
        // A result is set only after an edit or delete. Otherwise the caller sees no RESULT_OK.
        if(edited)
            returnResult();
        else
            finish();
    }

    //删除
    public void Delete(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(getString(R.string.delitem))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    db.markDeleted(noteId);
                    // Setting the flag before returnResult makes the caller receive the "edit"
                    // extra for the deleted note.
                    edited = true;
                    returnResult();
                }})
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    //共享
    public void PopupMenu(View v){
        String bodyText = db.queryToText("select BodyText from main where ROWID="+utils.toInt(noteId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
	
    //打开链接子菜单
    public final void showLinkMenu(String fileIds){
        PopupMenu popupMenu = new PopupMenu(this, linkList);
        Menu menu = popupMenu.getMenu();
        // fileIds is a list separated by '?'. Each entry is comma-separated, with the file name
        // first and its size in bytes second.
        links = fileIds.split("[?]");
        String[] fileInfo;
        String fileName;
        for(int i=0; i<links.length; i++){
            // The -1 limit keeps empty fields. Every entry must still have a numeric second field,
            // or parseInt throws.
            fileInfo = links[i].split(",",-1);
            fileName = fileInfo[0];
            if(fileInfo[0].startsWith("/"))
                fileName = fileInfo[0].substring(1);
            // Item id and order equal the index into links, which the click listener uses. Integer
            // division makes 2048 show as "2 K" and anything under 1024 as "0 K".
            menu.add(0, i, i, fileName+" ("+(Integer.parseInt(fileInfo[1])/1024)+" K)");
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                utils.openAttachment(NoteReadActivity.this, itemLoader, links[item.getItemId()]);
                return false;
            }
        });
        popupMenu.show();
    }

    //刷新链接显示
    public final void refreshLinks(){
        // Cleared first so a reload after an edit does not append to the old rows.
        linkItems.clear();
        itemLoader.loadItems(linkItems, attachments, true);
        String[] from = {"icon", "subject", "time_loc", "id"};
        // The "id" value is read by the item click listener in onCreate to open the entry.
        int[] to = {R.id.imgIcon,R.id.txtTitle,R.id.txtDesc};
        EventListAdapter adapter = new EventListAdapter(this, linkItems, R.layout.list_item, from, to);
        linkList.setAdapter(adapter);
        utils.setListViewHeight(linkList, 40); //1.618*25
    }

    //打开条目
    public static void openEntryFrom(NoteReadActivity view, String name1, String value1, String name2, String value2) {
        view.openEntry(name1, value1, name2, value2);
    }
    public final void openEntry(String name1, String value1, String name2, String value2){
        // An empty id opens nothing.
        if(name1.equals("id") && value1.length()==0)
            return;
        // Prefixes route the value: "f_" opens a file, "l_" shows the link menu, and anything else
        // opens NoteActivity with request code 0.
        if(value1.indexOf("f_")==0){ //打开文件
            utils.openAttachment(this, itemLoader, value1.substring(2));
            return;
        }
        if(value1.indexOf("l_")==0){ //打开文件链接
            showLinkMenu(value1.substring(2));
            return;
        }

        Intent intent = new Intent(this, NoteActivity.class);
        Bundle bundle = new Bundle();
        if(name1!=null)
            bundle.putString(name1, value1); // id
        if(name2!=null)
            bundle.putString(name2, value2); // parent
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    public void returnResult(){
        Bundle extras = getIntent().getExtras();
        // Assumes the starting intent carried extras; onCreate relies on the same. The parent is
        // returned unchanged as "parentnew".
        String parent = extras.getString("parent");

        Intent intent = new Intent();
        intent.putExtra("parentnew", parent);
        if(edited) {
            intent.putExtra("edit", "1");
            // The diary date is sent only while it is shown. Its tag holds the Date stored by
            // showDiaryDate.
            if (diary.getVisibility() == View.VISIBLE)
                intent.putExtra("diary_date", utils.formatDate((Date) diary.getTag(), "yyyy-MM-dd"));
        }
        setResult(RESULT_OK, intent);
        db.deleteAttachments();
        finish();
    }

    public final void loadNote(){

        String tmpStr = db.queryToText("select Subject,Parent,Tag,Date,Contacts,Attachments from main where ROWID="+utils.toInt(noteId));
        // Indices 0 to 5 follow the column order of the select. The -1 limit keeps trailing empty
        // columns, so Attachments is present even when blank.
        String[] arr = tmpStr.split(splitter, -1);
        if(arr[0].length()>0){ //主题
            subject.setText(arr[0]);
            subject.setVisibility(View.VISIBLE);
        }else
            subject.setVisibility(View.GONE);
        if(arr[2].length()>0){ //标签
            // One leading and one trailing comma are stripped, so ",work,home," displays as
            // "work,home".
            if(arr[2].startsWith(","))
                arr[2] = arr[2].substring(1);
            if(arr[2].endsWith(","))
                arr[2] = arr[2].substring(0, arr[2].length()-1);
            tags.setText(arr[2]);
            tags.setVisibility(View.VISIBLE);
        }else
            tags.setVisibility(View.GONE);
        if(arr[3].length()>0){  //日记
            // A date that fails to parse leaves the diary view in whatever state it already had.
            Date diaryDate = utils.parseDate(arr[3]);
            if(diaryDate!=null)
                showDiaryDate(diaryDate);
        }else
            diary.setVisibility(View.GONE);
        //联系人
        String contactList = contactStore.buildLinksHtml(arr[4]);

        if(contactList.length()>0){
            contacts.setText(linkifyText(contactList));
            contacts.setVisibility(View.VISIBLE);
            contacts.setMovementMethod(LinkMovementMethod.getInstance());
        }else
            contacts.setVisibility(View.GONE);
        // Passed as "parent" when the edit label opens this note.
        parentId = utils.toInt(arr[1]);
        //链接
        attachments = arr[5];
        // Runs even with no attachments so a reload clears rows left from before.
        refreshLinks();
        if(arr[5].length()>0)
            linkList.setVisibility(View.VISIBLE);
        else
            linkList.setVisibility(View.GONE);
        //文本
        String bodyText = db.readBody(noteId);
        String html = db.parseBody(bodyText, false);
        webView.loadDataWithBaseURL("file:///", html, "text/html", db.getCharset(), "");
        if(findText!=null){
            // The find text is applied only when loading reaches 100%. Setting it triggers the
            // text watcher, which then searches the loaded page.
            webView.setWebChromeClient(new WebChromeClient(){
                public void onProgressChanged(WebView view, int newProgress) {
                    if(newProgress==100){
                        findBox.setText(findText);
                    }
                }
            });
        }
    }

    public final void openContact(String id, String parent){
        Intent intent = new Intent(this, ContactReadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("parent", parent);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * Stores the Date in the tag for returnResult. When enabled, the lunar text is appended after
     * the formatted day.
     */
    public final void showDiaryDate(Date aDate){
        diary.setTag(aDate);
        String tmpStr = utils.formatDate(aDate, getString(R.string.fullday));
        diary.setText(tmpStr);
        if(utils.isLunarEnabled()){// 显示农历
            lunar.setDate(aDate);
            tmpStr = diary.getText().toString();
            tmpStr += " " + lunar.getLunarText();
            diary.setText(tmpStr);
        }
        diary.setVisibility(View.VISIBLE);
    }

    /**
     * Used for ids ending in ".htm". It hides every note field and control, so editing, deleting,
     * sharing and finding are unavailable.
     */
    public final void showHtmlPage(String htmlData){
        subject.setVisibility(View.GONE);
        tags.setVisibility(View.GONE);
        diary.setVisibility(View.GONE);
        contacts.setVisibility(View.GONE);
        linkList.setVisibility(View.GONE);
        editLabel.setVisibility(View.GONE);
        findBox.setVisibility(View.GONE);
        deleteIcon.setVisibility(View.GONE);
        shareIcon.setVisibility(View.GONE);
        webView.loadData(htmlData, "text/html", "utf-8");
    }

    //自动识别链接
    public final CharSequence linkifyText(String text) {
        Spanned spanned = Html.fromHtml(text);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // Spans are collected before any new ones are added, so the loop only sees the original
        // links; each is replaced by one that opens the contact.
        URLSpan[] urlSpanArray = builder.getSpans(0, spanned.length(), URLSpan.class); // get the urls first
        for (URLSpan span : urlSpanArray)
            linkifySpan(builder, span);
        return builder;
    }

    public final void linkifySpan(SpannableStringBuilder builder, final URLSpan span) {
        int spanStart = builder.getSpanStart(span);
        int spanEnd = builder.getSpanEnd(span);
        int spanFlags = builder.getSpanFlags(span);
		
        builder.setSpan(new ClickableSpan(){
            public void onClick(View view){
                String s = span.getURL();
                // The URL must contain a '/', because both p[0] and p[1] are read.
                String[] p = s.split("/"); //_id/parent
                openContactFrom(NoteReadActivity.this, p[0], p[1]);
            }
        }, spanStart, spanEnd, spanFlags);
        builder.removeSpan(span);
    }

    public static void openContactFrom(NoteReadActivity view, String contactid, String parentid) {
        view.openContact(contactid, parentid);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result carrying "newid" counts as an edit. On RESULT_OK, data and its extras must
        // be present.
        if(resultCode ==RESULT_OK && data.getExtras().containsKey("newid")) {
            edited = true;
            loadNote();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_read);
	
        findBox = findViewById(R.id.txtFind);
        editLabel = findViewById(R.id.lblEdit);
        deleteIcon = findViewById(R.id.imgDel);
        shareIcon = findViewById(R.id.imgShare);
        subject = findViewById(R.id.txtSubject);
        tags = findViewById(R.id.txtTags);
        diary = findViewById(R.id.txtDiary);
        contacts = findViewById(R.id.txtContacts);
        db = new NoteDatabase(this);  //注意一下是否同一个数据库
        contactStore = new SqliteContactStore(this);
        itemLoader = new EventLoader(this);
        itemLoader.createTable();
        webView = findViewById(R.id.webview);
        //分隔符
        splitter = AppUtils.getSeparator(1);
        //附件
        linkList = findViewById(R.id.lvLinks);
        linkList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String id = linkItems.get(arg2).get("id").toString();
                openEntryFrom(NoteReadActivity.this, "id", id, null, null);
            }
        });
	
        //从上一个view获取参数
        Bundle extras = getIntent().getExtras();
        noteId = extras.getString("id");
        findText = extras.getString("find");
	
        if(noteId!=null){
            // An id ending in ".htm" names a file read as raw bytes and decoded with the platform
            // default charset. Any other non-null id is a database row.
            if(noteId.endsWith(".htm")){
                byte[] bb = utils.readFileBytes(this, noteId);
                String htmlData = new String(bb);
                showHtmlPage(htmlData);
            }else
                loadNote();
        }
		
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);	
        webView.getSettings().setDisplayZoomControls(false);
	
        //编辑
        editLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // parentId keeps its initial 0 when no note row has been loaded.
                openEntryFrom(NoteReadActivity.this, "id", noteId, "parent", ""+parentId);
            }
        });
        //查找
        findBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                webView.findAllAsync(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
}
