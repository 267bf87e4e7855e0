/*
 * Talks to the service with HTTP POSTs to url/action through one private helper, which returns the
 * reply body on status 200 and null otherwise. login must run first: it stores the Basic
 * Authorization header that every later request sends, and until then that header is empty.
 * Numeric replies are parsed as integers.
 */
package unnamed;

import android.util.Base64;

import com.telsanor.winpim.MyApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The cloud account's web service, at the address in setting "cloudurl". Every request after
 * login carries the account name and password.
 */
public class SyncClient {
	/**
	 * Read once when the object is made; a changed setting needs a new SyncClient.
	 */
	public String url = MyApplication.getContext().getSharedPreferences("settings", 0).getString("cloudurl", "http://www.organizer.example");
	public String account = "";

	/** -1 network error, 0 ok, 1 no such account, 2 wrong password, 3 expired, 4 member only. */
	public int login(String name, String password) {
		account = "Basic " + Base64.encodeToString((name + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		byte[] reply = post("login", new byte[0]);
		// A reply that is not a number throws NumberFormatException instead of returning a code.
		return reply == null ? -1 : Integer.parseInt(new String(reply, StandardCharsets.UTF_8).trim());
	}

	/** Rows joined by separator 0, fields by separator 1 (UTF-8); null for no rows or a failure. */
	public byte[] queryBytes(String sql) {
		return post("query", sql.getBytes(StandardCharsets.UTF_8));
	}

	/** Stores a record of entity type 1-4; for a new one the reply is its GUID. Null on failure. */
	public String putRecord(int entityType, String guid, byte[] record, boolean isNew) {
		// E.g. type 2, guid G and isNew true post to url/put?type=2&guid=G&new=true.
		byte[] reply = post("put?type=" + entityType + "&guid=" + guid + "&new=" + isNew, record);
		return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
	}

	/** The number of rows changed, or -1 on failure. */
	public int execute(String sql) {
		byte[] reply = post("execute", sql.getBytes(StandardCharsets.UTF_8));
		return reply == null ? -1 : Integer.parseInt(new String(reply, StandardCharsets.UTF_8).trim());
	}

	/** The reply body when the status is 200, otherwise null. */
	private byte[] post(String action, byte[] body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + action).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", account);
			connection.setDoOutput(true);
			connection.getOutputStream().write(body);
			if (connection.getResponseCode() != 200) return null;
			// Any IOException, including a refused connection, yields null just like a non-200
			// status.
			return connection.getInputStream().readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
