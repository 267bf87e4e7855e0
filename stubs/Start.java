/*
 * The start: runs the app under Robolectric as its host. Starts the stand-ins of stubs/ on
 * loopback (own server, cloud with its server lookup, update server, card OCR), points the app's settings
 * at them, starts the launcher activity that the manifest names, prints the first screen's views
 * with their ids and texts, and writes that screen to target/start.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		File data = Files.createTempDirectory("stubs").toFile();
		OwnServer own = new OwnServer(0, new File(data, "own"), "demo:demo");
		new Thread(own).start();
		CloudServer cloud = new CloudServer(0, new File(data, "cloud"), "127.0.0.1:" + own.port(), "demo@home.example:demo");
		int update = UpdateServer.start(0, 1, "1.0", "").getAddress().getPort();
		int ocr = OcrServer.start(0, "YOUR_APP_KEY").getAddress().getPort();
		String cloudUrl = "http://127.0.0.1:" + cloud.port();
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString("cloudurl", cloudUrl).putString("lookupurl", cloudUrl + "/serverservice.aspx")
				.putString("updateurl", "http://127.0.0.1:" + update + "/version.json")
				.putString("ocrurl", "http://127.0.0.1:" + ocr + "/fcgi-bin/ocr/ocr_bcocr").commit();
		System.out.println("stand-ins: own server 127.0.0.1:" + own.port() + " (user demo, password demo), cloud and lookup " + cloudUrl + ", update 127.0.0.1:" + update + ", OCR 127.0.0.1:" + ocr);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(activity.findViewById(android.R.id.content), "");
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
		cloud.close();
		own.close();
	}

	static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (view.getVisibility() == View.VISIBLE) System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
