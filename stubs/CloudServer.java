/*
 * Stands for the cloud account's web service that SyncClient calls over HTTP (on loopback), and
 * for the server lookup that ServerConnection asks for an own server's address.
 * Arguments: port, data directory, the own server's host:port, then accounts as name:password, or
 * name:password:expired. Each account has its own SQLite database with the tables Contacts,
 * Calendar, Tasks and Notes in the column order WinPimSync reads ("Select *"); the T-SQL forms
 * GetDate() and getsettings() are functions, "(nolock)" is dropped. getsettings() gives the
 * account's <dir>/<name>.settings.xml. Every account signs in as not a member (4), or expired (3);
 * only grantMembership, called in the same JVM, makes a member.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.sqlite.Function;

public class CloudServer {
	/** name, column count, then name=position; column 0 is GUID and the last NetLastModificationTime. */
	static final String[] TABLES = {
		"Contacts 73 LastModificationTime=64 CreateTime=65 WPID=67 DelTime=68 Parent=70 Type=71",
		"Calendar 22 LastModificationTime=11 CreateTime=13 WPID=15 DelTime=16",
		"Tasks 29 LastModificationTime=16 CreateTime=17 WPID=19 DelTime=21 Parent=25 Type=26",
		"Notes 15 LastModificationTime=2 CreateTime=3 WPID=5 DelTime=6 Parent=8 Type=9"};
	static final Set<String> members = ConcurrentHashMap.newKeySet();
	final HttpServer http;
	final File dir;
	final String ownServer;
	final Map<String, String[]> accounts = new HashMap<>();
	final Map<String, Connection> databases = new HashMap<>();

	public static void grantMembership(String name) {
		members.add(name);
	}

	public CloudServer(int port, File dir, String ownServer, String... accounts) throws IOException {
		this.dir = dir;
		this.ownServer = ownServer;
		dir.mkdirs();
		for (String a : accounts) this.accounts.put(a.split(":")[0], a.split(":"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		new CloudServer(Integer.parseInt(args[0]), new File(args[1]), args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void close() {
		http.stop(0);
	}

	/** The sign-in answer: 0 ok, 1 no such account, 2 wrong password, 3 expired, 4 not a member. */
	int signIn(String name, String password) {
		String[] a = accounts.get(name);
		if (a == null) return 1;
		if (!a[1].equals(password)) return 2;
		if (a.length > 2 && a[2].equals("expired")) return 3;
		return members.contains(name) ? 0 : 4;
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String action = ex.getRequestURI().getPath().substring(ex.getRequestURI().getPath().lastIndexOf('/') + 1);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// the lookup page reads its fields from the query or from a posted form alike
		String fields = (ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()) + (action.equals("serverservice.aspx") ? "&" + body : "");
		for (String p : fields.split("&"))
			q.put(p.split("=", 2)[0], URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
		String[] user = {"", ""};
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		int code = 200;
		String reply = "";
		try {
			if (action.equals("serverservice.aspx")) {
				// the own server lookup: its address for an account that signs in with this password
				int known = signIn(q.get("Mail"), q.get("PWD"));
				reply = known == 1 || known == 2 ? "" : ownServer + "\r";
			} else if (action.equals("login")) {
				reply = "" + signIn(user[0], user[1]);
			} else if (signIn(user[0], user[1]) != 0) {
				code = 403;
			} else if (action.equals("put")) {
				reply = put(database(user[0]), Integer.parseInt(q.get("type")), q.get("guid"), body.split("\u0001", -1), q.get("new").equals("true"));
			} else {
				reply = run(database(user[0]), body.replace("(nolock)", ""));
				if (action.equals("query") && reply == null) code = 204;
			}
		} catch (SQLException e) {
			code = 500;
			reply = e.getMessage();
		}
		byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	Connection database(String name) throws SQLException {
		Connection c = databases.get(name);
		if (c != null) return c;
		c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, name + ".db"));
		Function.create(c, "GetDate", new Function() {
			protected void xFunc() throws SQLException {
				result(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			}
		});
		Function.create(c, "getsettings", new Function() {
			protected void xFunc() throws SQLException {
				try {
					File f = new File(dir, name + ".settings.xml");
					result(f.exists() ? Files.readString(f.toPath()) : "");
				} catch (IOException e) {
					throw new SQLException(e);
				}
			}
		});
		for (String t : TABLES) {
			String[] spec = t.split(" ");
			c.createStatement().execute("create table if not exists " + spec[0] + " (" + String.join(",", columns(t)).replace("Type,", "Type INT,") + ")");
			// every write moves NetLastModificationTime, which is what "changed since" asks about
			for (String when : new String[]{"insert", "update"})
				c.createStatement().execute("create trigger if not exists " + spec[0] + when + " after " + when + " on " + spec[0]
					+ " begin update " + spec[0] + " set NetLastModificationTime=GetDate() where rowid=new.rowid; end");
		}
		databases.put(name, c);
		return c;
	}

	static String[] columns(String table) {
		String[] spec = table.split(" ");
		String[] cols = new String[Integer.parseInt(spec[1])];
		for (int i = 0; i < cols.length; i++) cols[i] = "C" + i;
		cols[0] = "GUID";
		cols[cols.length - 1] = "NetLastModificationTime";
		for (int i = 2; i < spec.length; i++) cols[Integer.parseInt(spec[i].split("=")[1])] = spec[i].split("=")[0];
		return cols;
	}

	/** A record from WinPimSync: values[j] is column j-1, from column 1 on; an empty value is stored as null. */
	String put(Connection c, int type, String guid, String[] values, boolean isNew) throws SQLException {
		String[] cols = columns(TABLES[type - 1]);
		int k = Math.min(values.length, cols.length) - 2;
		String names = "", marks = "";
		for (int i = 1; i <= k; i++) {
			names += cols[i] + (isNew ? "," : "=?,");
			marks += "?,";
		}
		String table = TABLES[type - 1].split(" ")[0];
		PreparedStatement st = c.prepareStatement(isNew ? "insert into " + table + " (" + names + "GUID) values (" + marks + "?)"
			: "update " + table + " set " + names.substring(0, names.length() - 1) + " where GUID=?");
		for (int i = 1; i <= k; i++) st.setString(i, values[i + 1].length() == 0 ? null : values[i + 1]);
		st.setString(k + 1, guid);
		st.executeUpdate();
		return isNew ? guid : "";
	}

	/** Rows joined by char 0, fields by char 1; null when a query has no rows; the update count otherwise. */
	static String run(Connection c, String sql) throws SQLException {
		PreparedStatement st = c.prepareStatement(sql);
		if (!st.execute()) return "" + st.getUpdateCount();
		StringBuilder text = null;
		ResultSet rs = st.getResultSet();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			text = text == null ? new StringBuilder() : text.append('\u0000');
			for (int i = 1; i <= n; i++) {
				if (i > 1) text.append('\u0001');
				if (rs.getString(i) != null) text.append(rs.getString(i));
			}
		}
		return text == null ? null : text.toString();
	}
}
