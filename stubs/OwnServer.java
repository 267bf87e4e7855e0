/*
 * Stands for the user's own sync server that ServerConnection (driven by SyncManager) talks to:
 * the framed TCP protocol on loopback, port from the first argument (default 6512), data in the
 * directory of the second (default "ownserver"); its users follow as name:password, their ids
 * being their places in the list from 1, and its one folder is the data directory's name. Each
 * sync mode has its own SQLite table "main" (modes 1 contacts, 2 calendar, 5 tasks, 19 notes, 20
 * note bodies, 18 files) and runs the SQL it receives; a column the SQL names but the table lacks
 * is added as TEXT. settings.xml in the data directory answers command 33 type 2; files of the
 * other types live in files/.
 */
package stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OwnServer implements Runnable {
	static final Pattern MISSING = Pattern.compile("no such column: (\\w+)|has no column named (\\w+)");
	final ServerSocket socket;
	final File dir;
	final Map<Integer, Connection> tables = new HashMap<>();
	final String[] users;

	public OwnServer(int port, File dir, String... users) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.dir = dir;
		this.users = users;
		new File(dir, "files").mkdirs();
	}

	public static void main(String[] args) throws IOException {
		new OwnServer(args.length > 0 ? Integer.parseInt(args[0]) : 6512, new File(args.length > 1 ? args[1] : "ownserver"),
				java.util.Arrays.copyOfRange(args, Math.min(2, args.length), args.length)).run();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] h = new byte[4];
				in.readFully(h);
				byte[] body = new byte[(h[1] & 255) | (h[2] & 255) << 8 | (h[3] & 255) << 16 | (h[0] & 255) >> 4 << 24];
				in.readFully(body);
				byte[] reply;
				try {
					reply = answer(body);
				} catch (Exception e) {
					reply = null; // an error frame (type 2)
				}
				int n = reply == null ? 0 : reply.length;
				OutputStream out = s.getOutputStream();
				out.write(new byte[]{(byte) ((reply == null ? 2 : 1) + (n >> 24 << 4)), (byte) n, (byte) (n >> 8), (byte) (n >> 16)});
				if (reply != null) out.write(reply);
			} catch (IOException e) {
				// the client went away; the next one is served
			}
		}
	}

	byte[] answer(byte[] b) throws Exception {
		switch (b[0]) {
			case 63: // login: one field, so every sync type is allowed
				return "1".getBytes(StandardCharsets.UTF_8);
			case 28: // query: [28, mode, sql, user id (4 bytes)]
			case 45: // command, same layout
				return run(b[1], new String(b, 2, b.length - 6, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			case 47: { // note body: rowId, new flag and body, split by char 1
				String[] f = new String(b, 2, b.length - 6, StandardCharsets.UTF_8).split("\u0001", 3);
				run(b[1], "insert or replace into main (ROWID, Body) values (?, ?)", f[0], f[2]);
				return new byte[0];
			}
			case 54: { // user check: [54, mode, name sep9 password]; refused with one byte, else users sep0 folders
				String given = new String(b, 2, b.length - 2, StandardCharsets.UTF_8);
				for (String user : users)
					if (user.replaceFirst(":", "\t").equals(given)) {
						StringBuilder list = new StringBuilder();
						for (int i = 0; i < users.length; i++)
							list.append(i > 0 ? "\r" : "").append(i + 1).append('\t').append(users[i].split(":")[0]);
						return (list + "\u0000" + dir.getName()).getBytes(StandardCharsets.UTF_8);
					}
				return new byte[1];
			}
			case 33: { // file request: [33, type, name length, name]
				String name = new File(new String(b, 3, b[2] & 255, StandardCharsets.UTF_8)).getName();
				File f = b[1] == 2 ? new File(dir, name) : new File(dir, "files/" + name);
				return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
			}
			case 50: { // attachment: [50, mode, id (4), length of "path sep9 table" (4), that text, content]
				int len = (b[6] & 255) | (b[7] & 255) << 8 | (b[8] & 255) << 16 | (b[9] & 255) << 24;
				String path = new String(b, 10, len, StandardCharsets.UTF_8).split("\t")[0];
				Files.write(new File(dir, "files/" + new File(path).getName()).toPath(), java.util.Arrays.copyOfRange(b, 10 + len, b.length));
				return new byte[0];
			}
		}
		throw new IOException("unknown command " + b[0]);
	}

	/** Rows joined by char 0, fields by char 1; "" for a statement without rows. */
	String run(int mode, String sql, String... params) throws SQLException {
		Connection c = tables.get(mode);
		if (c == null) {
			c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "mode" + mode + ".db"));
			c.createStatement().execute("create table if not exists main (ROWID INTEGER PRIMARY KEY)");
			tables.put(mode, c);
		}
		while (true) {
			try (PreparedStatement st = c.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) st.setString(i + 1, params[i]);
				if (!st.execute()) return "";
				StringBuilder text = new StringBuilder();
				ResultSet rs = st.getResultSet();
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					if (text.length() > 0) text.append('\u0000');
					for (int i = 1; i <= n; i++) {
						if (i > 1) text.append('\u0001');
						if (rs.getString(i) != null) text.append(rs.getString(i));
					}
				}
				return text.toString();
			} catch (SQLException e) {
				Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
				if (!m.find()) throw e;
				c.createStatement().execute("alter table main add " + (m.group(1) != null ? m.group(1) : m.group(2)) + " TEXT");
			}
		}
	}
}
