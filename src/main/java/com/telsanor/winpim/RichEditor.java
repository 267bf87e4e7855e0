package com.telsanor.winpim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.BitmapUtils;

public class RichEditor extends WebView {

	//region - event  interface
	public interface OnInitialLoadListener {

		void onInitialLoad(boolean isReady);
	}
	
	public static enum TextFormat {
		BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, STRIKETHROUGH, UNDERLINE, 
		H1, H2, H3, H4, H5, H6, 
		ORDEREDLIST, UNORDEREDLIST, JUSTIFYCENTER, JUSTIFYFULL, JUSTIFYLEFT, JUSTIFYRIGHT
	}
	
	public interface OnTextChangeListener {
		void onTextChanged(String text);
	}
	
	public interface OnDecorationChangeListener {
		void onDecorationChanged(String text, List<TextFormat> types);
	}
	//endregion

	//region - variables
	public OnTextChangeListener textChangeListener;
	public OnDecorationChangeListener decorationChangeListener;
	public OnInitialLoadListener initialLoadListener;
	/**
	 * Set only by EditorWebViewClient.onPageFinished; while it is false, runScript keeps
	 * rescheduling scripts instead of running them.
	 */
	public boolean ready = false;
	/**
	 * Last known editor content, replaced right away by setHtml and by every re-callback report
	 * from the page.
	 */
	public String html = "";
	//endregion

	//region - constructs
	public RichEditor(Context context) {
		this(context, null);
	}

	public RichEditor(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	/**
	 * The client is installed before loadUrl so the first page load is seen; an overridden
	 * createWebViewClient returning a client that is not an EditorWebViewClient never sets ready,
	 * leaving every runScript call deferred.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		setWebChromeClient(new WebChromeClient());
		setWebViewClient(createWebViewClient());

		loadUrl("file:///android_asset/editor.html");

		applyGravity(context,attrs);
	}




	//endregion

	//region -helper method
	public final void applyGravity(Context context, AttributeSet attrs) {
		// 可通过gravity属性来控制对齐方式
		// <RichEditor ... android:padding="10dp" android:gravity="center"></RichEditor>
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
				android.R.attr.gravity
		});
		
		int gravity = a.getInt(0, -1);
		
		// Only single gravity values match; a combination such as left|top equals none of the
		// cases and sends nothing, as does the unset default of -1. Gravity.CENTER is the vertical
		// and horizontal center bits together, so it sets both alignments.
		switch (gravity) {
			case Gravity.CENTER:
				runScript("javascript:RE.setVerticalAlign(\"middle\")");
				runScript("javascript:RE.setTextAlign(\"center\")");
				break;
			case Gravity.CENTER_VERTICAL:
				runScript("javascript:RE.setVerticalAlign(\"middle\")");
				break;
			case Gravity.CENTER_HORIZONTAL:
				runScript("javascript:RE.setTextAlign(\"center\")");
				break;
			case Gravity.LEFT:
				runScript("javascript:RE.setTextAlign(\"left\")");
				break;
			case Gravity.RIGHT:
				runScript("javascript:RE.setTextAlign(\"right\")");
				break;
			case Gravity.TOP:
				runScript("javascript:RE.setVerticalAlign(\"top\")");
				break;
			case Gravity.BOTTOM:
				runScript("javascript:RE.setVerticalAlign(\"bottom\")");
		}

		a.recycle();
	}
	
	public final void handleCallback(String text) {
		String prefix = "re-callback://";
		html = text.replaceFirst(prefix, "");
		
		if (textChangeListener != null) {
			textChangeListener.onTextChanged(html);
		}
	}
	
	public final void handleState(String text) {
		String prefix = "re-state://";
		// The prefix is removed before upper-casing so the lowercase prefix still matches; the
		// listener later receives this stripped, upper-cased string.
		text = text.replaceFirst(prefix, "").toUpperCase(Locale.ENGLISH);
		List<TextFormat> types = new ArrayList<TextFormat>();
		List<String> items = Arrays.asList(text.split(","));

		for (TextFormat format : TextFormat.values()) {
			if (items.contains(format.name())) {
				types.add(format);
			}
		}

		if (decorationChangeListener != null) {
			decorationChangeListener.onDecorationChanged(text, types);
		}
	}
	
	/**
	 * The mask drops the alpha byte, so a color of 0x80FF0000 gives #FF0000.
	 */
	public final String toHexColor(int color) {
		return String.format("#%06X", (0xFFFFFF & color));
	}

	/** The text escaped to stand between single quotes in a script. */
	public final String toScriptString(String text) {
		// Backslashes are doubled first; doing it after the quote step would also double the
		// backslash just added before each quote, so it's must become it\'s, not it\\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}
	//endregion

	//region -public method
	public String getHtml() {
		return html;
	}
	
	public EditorWebViewClient createWebViewClient() {
		return new EditorWebViewClient();
	}
	
	/**
	 * Scripts sent before the page is ready are retried every 100 ms with no limit, each call on
	 * its own timer, until ready becomes true.
	 */
	public void runScript(final String script) {
		if (ready){
			evaluateScript(script);
		} else {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					runScript(script);
				}
			}, 100);
		}
	}
	
	/**
	 * prepareInsert goes out as a separate script just ahead of the insert; URL and alt text are
	 * escaped for the single-quoted literals, and the flag travels as the string 1 or 0.
	 */
	public void insertImage(String url, String alt, boolean isBase64) {
		runScript("javascript:RE.prepareInsert();");
		runScript("javascript:RE.insertImage('"+ toScriptString(url) +"', '"+ toScriptString(alt) +"', '"+ (isBase64?"1":"0") +"');");
	}
	
	/**
	 * The javascript: prefix every caller adds is what lets loadUrl run the string on older
	 * releases; from KitKat on it is evaluated directly and its result is ignored.
	 */
	public final void evaluateScript(String script) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(script, null);
		} else {
			loadUrl(script);
		}
	}

	public void redo() {
		runScript("javascript:RE.redo();");
	}

	public void undo() {
		runScript("javascript:RE.undo();");
	}

	public void setAlignCenter() {
		runScript("javascript:RE.setJustifyCenter();");
	}
	
	public void setAlignLeft() {
		runScript("javascript:RE.setJustifyLeft();");
	}

	public void setAlignRight() {
		runScript("javascript:RE.setJustifyRight();");
	}
	
	@Override
	public void setBackground(Drawable resource) {
		Bitmap bitmap = BitmapUtils.drawableToBitmap(resource);
		String encodeVal = BitmapUtils.encodeBase64(bitmap);

		// Recycled only after encoding, since a recycled bitmap can no longer be read; the page
		// gets the encoded data as a PNG data URL.
		bitmap.recycle();

		runScript("javascript:RE.setBackgroundImage('url(data:image/png;base64,"+ encodeVal +")');");
	}
	
	public void setBackground(String url) {
		runScript("javascript:RE.setBackgroundImage('url(" + toScriptString(url) + ")');");
	}
	
	@Override
	public void setBackgroundColor(int color){
		super.setBackgroundColor(color);
	}
	
	@Override
	public void setBackgroundResource(int resId) {
		Bitmap bitmap = BitmapUtils.loadBitmapResource(getContext(), resId);
		String encodeVal = BitmapUtils.encodeBase64(bitmap);

		bitmap.recycle();

		runScript("javascript:RE.setBackgroundImage('url(data:image/png;base64,"+ encodeVal +")');");
	}
	
	public void setBlockquote() {
		runScript("javascript:RE.setBlockquote();");
	}

	public void setBold() {
		runScript("javascript:RE.setBold();");
	}

	public void setBullets() {
		runScript("javascript:RE.setBullets();");
	}

	public void setEditorBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setEditorFontColor(int color) {
		runScript("javascript:RE.setBaseTextColor('"+ toHexColor(color) +"');");
	}

	public void setEditorFontSize(int px) {
		runScript("javascript:RE.setBaseFontSize('"+ px + "px');");
	}

	public void setEditorHeight(int heightDp) {
		runScript("javascript:RE.setHeight('"+ heightDp + "px');");
	}

	public void setEditorWidth(int widthDp) {
		runScript("javascript:RE.setWidth('" + widthDp + "px');");
	}

	/**
	 * Set the text size to the given value.  Size must be a value 1 to 7 inclusive
	 * @param size
	 */
	public void setFontSize(int size) {
		if (size > 7 || size < 1) {
			Log.e("RichEditor", "Font size should have a value between 1-7");
		}
		runScript("javascript:RE.setFontSize('"+ size + "');");
	}

	public void setHeading(int heading) {
		runScript("javascript:RE.setHeading('"+ heading +"');");
	}

	public void setHtml(String contents) {
		if (contents == null) {
			contents = "";
		}
		try {
			// URL-encoding leaves only letters, digits, a few symbols, '+' for spaces and
			// %-escapes, so the contents cannot break out of the single-quoted literal.
			runScript("javascript:RE.setHtml('" + URLEncoder.encode(contents, "UTF-8")  + "');");
		} catch (UnsupportedEncodingException e) {
			/* do nothing*/
		}
		// html changes at once even though the script may still be waiting in runScript, so
		// getHtml returns the new contents before the page shows them.
		html = contents;
	}

	public void setIndent() {
		runScript("javascript:RE.setIndent();");
	}
	
	public void setItalic() {
		runScript("javascript:RE.setItalic();");
	}

	public void setNumbers() {
		runScript("javascript:RE.setNumbers();");
	}

	public void setOnDecorationChangeListener(OnDecorationChangeListener listener) {
		decorationChangeListener = listener;
	}

	public void setOnInitialLoadListener(OnInitialLoadListener listener) {
		initialLoadListener = listener;
	}

	public void setOnTextChangeListener(OnTextChangeListener listener) {
		textChangeListener = listener;
	}
	
	public void setOutdent() {
		runScript("javascript:RE.setOutdent();");
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		runScript("javascript:RE.setPadding('"+ left +"px', '"+ top +"px', '"+ right +"px', '"+ bottom +"px');");
	}

	@Override
	public void setPaddingRelative(int start, int top, int end, int bottom) {
		// still not support RTL.
		setPadding(start, top, end, bottom);
	}

	public void setPlaceholder(String placeholder) {
		runScript("javascript:RE.setPlaceholder('"+ toScriptString(placeholder) + "');");
	}

	public void setStrikeThrough() {
		runScript("javascript:RE.setStrikeThrough();");
	}

	public void setSubscript() {
		runScript("javascript:RE.setSubscript();");
	}

	public void setSuperscript() {
		runScript("javascript:RE.setSuperscript();");
	}


	public void setTextBackgroundColor(int color) {
		runScript("javascript:RE.prepareInsert();");
		runScript("javascript:RE.setTextBackgroundColor('"+ toHexColor(color) +"');");
	}

	public void setTextColor(int color) {
		runScript("javascript:RE.prepareInsert();");
		runScript("javascript:RE.setTextColor('"+ toHexColor(color) +"');");
	}

	public void setUnderline() {
		runScript("javascript:RE.setUnderline();");
	}

	//endregion

	//region- Inner instances/class
	public class EditorWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			// Any page other than the bundled editor finishing, such as one reached by a link,
			// sets ready back to false so later scripts wait again; the listener gets the result
			// either way.
			ready = url.equalsIgnoreCase("file:///android_asset/editor.html");
			
			if (initialLoadListener != null) {
				initialLoadListener.onInitialLoad(ready);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String decode;

			try {
				// The whole URL is decoded before dispatch; if decoding fails, returning false
				// lets the WebView load the URL itself.
				decode = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// No handling
				return false;
			}
			
			// The prefix is tested on the raw URL but the handler gets the decoded text; returning
			// true keeps the WebView from navigating to the callback URL.
			if (TextUtils.indexOf(url, "re-callback://") == 0) {
				handleCallback(decode);
				return true;
			}
			
			if (TextUtils.indexOf(url, "re-state://") == 0) {
				handleState(decode);
				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	//endregion
}
