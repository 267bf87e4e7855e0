/*
 * Runs a two-way sync between four local record stores and matching server tables. trySync logs in
 * and calls saveSyncState, which runs each enabled type. Each per-type sync first indexes server
 * rows into remoteRecords (keyed by WPID) and pendingGuids (rows changed since the stored time).
 * It then scans local rows, and compareState decides for each one whether to upload it, skip it or
 * delete it. Remaining pending server rows are then pulled into the local store in batches of 100,
 * and for contacts, tasks and notes the parent links are rewritten on both sides. The shared maps,
 * columnMap, changedRecords and parentUpdates are rebuilt by the sync methods, so the steps rely
 * on running in the order those methods call them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Synchronizes the local contacts, calendar, tasks and notes stores with the server.
 * authenticate checks the user credentials before any data is exchanged.
 */
public class WinPimSync {
	public Context context;
	public AppUtils helper = new AppUtils();
	/**
	 * Carries all server traffic used here: login, raw queries, SQL statements and record uploads.
	 */
	public SyncClient client=new SyncClient();

	public SqliteContactStore contactsDb;
	public CalendarStore calendarDb;
	public TaskDatabase tasksDb;
	public NoteDatabase notesDb;
	/**
	 * Keyed by server WPID; each value is "GUID, DelTime, LastModificationTime" joined with
	 * fieldSeparator. loadRemoteState rebuilds it for each type, and compareState and the apply
	 * methods read it.
	 */
	public Map remoteRecords = new HashMap();
	/**
	 * Server GUID to WPID for rows changed since the sync time. Entries go when a local row
	 * matches or has been sent, and fetchPendingBatch drains the rest. ConcurrentHashMap lets
	 * removePending and fetchPendingBatch remove entries while iterating over its views.
	 */
	public Map pendingGuids = new ConcurrentHashMap();
	/**
	 * Filled by loadWpidMap and searched in both directions by findGuidByWpid and findWpidByGuid.
	 */
	public Map guidToWpid = new HashMap();
	/**
	 * Contacts GUID to WPID, built on first use by guidsToWpids and set to null by authenticate so
	 * it is reloaded after each login.
	 */
	public Map guidCache;
	/**
	 * Comma list of pairs "saved local row id, server parent GUID", appended by the push methods
	 * and consumed by updateParentIds. It must be a non-null string before those run.
	 */
	public String parentUpdates;
	/**
	 * Comma list of pairs "server GUID, local parent value", appended by sendRecord, storeRecord
	 * and resolveParents. resolveParents looks the second member of each pair up as a local ROWID.
	 */
	public String changedRecords;
	/**
	 * Set whenever a local row is written or marked deleted; trySync clears it before each run.
	 */
	public boolean dirty;

	/**
	 * The switches in this class match the literals 1 to 4 as well as these fields, so the values
	 * have to stay in step with those cases.
	 */
	public int contactsType = 1;
	public int calendarType = 2;
	public int tasksType = 3;
	public int notesType = 4;

	/**
	 * The index is a 1-based server field position (arrRec in push, values in apply), and the
	 * value is a local column index; 0 marks an unmapped slot. Each sync method allocates it at
	 * the size its map method fills.
	 */
	public int[] columnMap;
	/**
	 * Set by saveSyncState before every sync call; null makes loadRemoteState treat every server
	 * row as pending.
	 */
	public Date syncTime;
	/**
	 * Local column names by local column index, built on the first push of each type; empty names
	 * sit at unused positions.
	 */
	public String[] calendarColumns ;
	public String[] contactsColumns ;
	public String[] tasksColumns ;
	public String[] notesColumns ;

	/**
	 * fieldSeparator splits remoteRecords values; rowSeparator and columnSeparator split query
	 * payloads.
	 */
	public String fieldSeparator = AppUtils.getSeparator(9);
	public String rowSeparator = AppUtils.getSeparator(0);
	public String columnSeparator = AppUtils.getSeparator(1);

	/**
	 * Creates the calendar, tasks and notes tables; the contacts store gets no createTable call
	 * here.
	 */
	public WinPimSync(Context context) {
		contactsDb = new SqliteContactStore(context);
		calendarDb = new CalendarStore(context);
		tasksDb = new TaskDatabase(context);
		notesDb = new NoteDatabase(context);
		calendarDb.createTable();
		tasksDb.createTable();
		notesDb.createTable();
		this.context = context;
	}

	/**
	 * Converts hexadecimal string to a Java long value.
	 * 
	 * @param hex Hex number represented as a string.
	 * @return Corresponding Java long value, or 0 for more than 8 digits or a character that is not
	 *         a hex digit.
	 */
	public static long hexToLong(String hex) {
		// Trimmed and upper-cased first, so "1a" and " 1A" both give 1*16 + 10 = 26. More than 8
		// digits, or a character that is not a hex digit, returns 0, and normalizeId treats 0 as
		// "no conversion".
		hex = hex.trim().toUpperCase();
		long result = 0;
		if (hex.length() > 8) {
			return 0;
		}
		String hexchars = "0123456789ABCDEF";
		for (int i = 0, j = hex.length(); i < j; i++) {
			int digit = hexchars.indexOf(hex.charAt(i));
			if (digit < 0) {
				return 0;
			}
			// Each digit is shifted 4 bits per position to its right, so "FF" gives 15<<4 + 15 =
			// 255. The 8-digit cap keeps results at or below 0xFFFFFFFF.
			result += (long) digit << (((hex.length() - i) - 1) * 4);
		}
		return result;
	}

	/**
	 * Doubles each single quote and wraps the value in quotes, so O'Neil becomes 'O''Neil' inside
	 * the SQL strings built here.
	 */
	private static String sqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Needs the 73-slot array allocated by syncContacts; the highest index written is 72. Slots 0,
	 * 1, 67, 69 and 70 stay 0, so pushContacts skips them.
	 */
	public final void mapContactsColumns() {
		columnMap[2] = 39;
		columnMap[3] = 22;
		columnMap[4] = 34;
		columnMap[5] = 44;
		columnMap[6] = 6;
		columnMap[7] = 45;
		columnMap[8] = 7;
		columnMap[9] = 8;
		columnMap[10] = 10;
		columnMap[11] = 35;
		columnMap[12] = 28;
		columnMap[13] = 29;
		columnMap[14] = 30;
		columnMap[15] = 16;
		columnMap[16] = 17;
		columnMap[17] = 18;
		columnMap[18] = 5;
		columnMap[19] = 43;
		columnMap[20] = 4;
		columnMap[21] = 27;
		columnMap[22] = 25;
		columnMap[23] = 23;
		columnMap[24] = 26;
		columnMap[25] = 24;
		columnMap[26] = 15;
		columnMap[27] = 13;
		columnMap[28] = 11;
		columnMap[29] = 14;
		columnMap[30] = 12;
		columnMap[31] = 59;
		columnMap[32] = 57;
		columnMap[33] = 55;
		columnMap[34] = 58;
		columnMap[35] = 56;
		columnMap[36] = 31;
		columnMap[37] = 32;
		columnMap[38] = 3;
		columnMap[39] = 1;
		columnMap[40] = 2;

		columnMap[41] = 46;
		columnMap[42] = 33;
		columnMap[43] = 9;

		columnMap[44] = 20;
		// i=5 sets columnMap[45]=47, through i=7 setting columnMap[47]=49.
		for (int i = 5; i <= 7; i++) {
			columnMap[i + 40] = 47 + (i - 5);
		}
		// i=8 sets columnMap[48]=60, through i=20 setting columnMap[60]=72: thirteen consecutive
		// local columns.
		for (int i = 8; i <= 20; i++) {
			columnMap[i + 40] = 60 + (i - 8);
		}
		columnMap[61] = 78;
		columnMap[62] = 37;
		columnMap[63] = 51;
		columnMap[64] = 40;
		columnMap[65] = 80;
		columnMap[66] = 81;

		columnMap[68] = 86;

		columnMap[71] = 76;

		columnMap[72] = 75;
}

	/**
	 * Fills the 15 slots allocated by syncNotes; slots 5, 7 and 8 are left 0.
	 */
	public final void mapNotesColumns() {
		columnMap[2] = 11;
		columnMap[3] = 13;
		columnMap[4] = 14;
		columnMap[6] = 19;
		columnMap[9] = 9;
		columnMap[10] = 8;
		columnMap[11] = 1;
		columnMap[12] = 21;
		columnMap[13] = 20;
		columnMap[14] = 2;
	}

	/**
	 * The syncTime parameter shadows the field, so clearing it below affects only the pending
	 * query in this call.
	 */
	public final void loadRemoteState(Date syncTime, int entityType) {
		String table = tableName(entityType);
		// The count is a single cell; a null reply leaves syncTime as passed.
		String[] current = queryRows("Select count(*) from " + table);
		if (current != null && helper.toInt(current[0]) == 0) {
			syncTime = null;
		}
		remoteRecords.clear();
		String toClear = "";
		// index server records by WPID; duplicates get their WPID cleared
		String[] oaRecords = queryRows("Select GUID,DelTime,LastModificationTime,WPID from " + tableName(entityType) + " where WPID<>''");
		if (oaRecords != null)
			for (int i = 0; i < oaRecords.length; i += 4) {
				// Rows come flattened four cells at a time. The first GUID seen for a WPID is
				// kept; for example, a second row with WPID 26 has its GUID queued in toClear.
				if (remoteRecords.containsKey(oaRecords[i + 3])) {
					toClear = helper.appendItem(toClear, sqlLiteral(oaRecords[i]), ",");
				} else {
					remoteRecords.put(oaRecords[i + 3], oaRecords[i] + fieldSeparator + oaRecords[i + 1] + fieldSeparator + oaRecords[i + 2]);
				}
			}
		if (toClear.length() > 0) {
			// Cleared duplicates also get a fresh NetLastModificationTime. Because this runs
			// before the pending query below, which compares that time, they come back as pending
			// rows.
			executeUpdate("UPDATE " + tableName(entityType) + " SET WPID=null,NetLastModificationTime= GetDate() WHERE GUID in (" + toClear + ")");
		}
		pendingGuids.clear();
		// The time is formatted as yyyy-MM-dd HH:mm:ss inside the SQL; each returned pair becomes
		// a GUID to WPID entry.
		String[] arr = queryRows("SELECT GUID,WPID from " + tableName(entityType) + (syncTime != null ? (" where NetLastModificationTime>'" + helper.formatDate(syncTime, "yyyy-MM-dd HH:mm:ss") + "'") : ""));
		if (arr != null)
			for (int i = 0; i < arr.length; i += 2) {
				pendingGuids.put(arr[i], arr[i + 1]);
			}
	}

	/**
	 * Fills the 29 slots allocated by syncTasks. For example, columnMap[3]=1 and columnMap[4]=2
	 * point at Start and End in tasksColumns; slots 19, 21, 22 and 23 stay 0.
	 */
	public final void mapTasksColumns() {
		columnMap[2] = 4;
		columnMap[3] = 1;
		columnMap[4] = 2;

		columnMap[5] = 9;
		columnMap[6] = 10;
		columnMap[7] = 11;

		columnMap[8] = 7;
		columnMap[9] = 12;
		columnMap[10] = 8;

		columnMap[11] = 15;
		columnMap[12] = 16;
		columnMap[13] = 17;
		columnMap[14] = 18;
		columnMap[15] = 19;

		columnMap[16] = 22;

		columnMap[17] = 24;
		columnMap[18] = 25;

		columnMap[20] = 30;

		columnMap[24] = 3;
		columnMap[25] = 14;
		columnMap[26] = 21;
		columnMap[27] = 20;
		columnMap[28] = 13;
	}

	/**
	 * Check user name and password and initialize synchronization state.
	 */
	public int authenticate(String name, String password) {
		int accessLevel = client.login(name, password);
		// Makes the next guidsToWpids call reload contact ids under this login.
		guidCache = null;
		return accessLevel;
	}

	/**
	 * The regex alternation splits on either separator, so every row and column ends up in one
	 * flat array. Callers step through it by their column count: three rows of a two-column query
	 * give six cells, read as i, i+1 with i += 2. The -1 limit keeps trailing empty cells aligned.
	 * Returns null when the client returns no data.
	 */
	public final String[] queryRows(String sql) {
		byte[] data = client.queryBytes(sql);
		if (data == null) {
			return null;
		}
		return new String(data, StandardCharsets.UTF_8).split(rowSeparator + "|" + columnSeparator, -1);
	}

	/**
	 * Returns the whole reply as UTF-8 text, for single values such as counts and settings; null
	 * when there is no data.
	 */
	public final String queryString(String sql) {
		byte[] data = client.queryBytes(sql);
		if (data == null) {
			return null;
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Removes only the first entry whose WPID equals wpid and then stops, even if several GUIDs
	 * carry it.
	 */
	public final void removePending(String wpid) {
		for (Object entry : pendingGuids.entrySet()) {
			Map.Entry kv = (Map.Entry) entry;
			if (kv.getValue().equals(wpid)) {
				pendingGuids.remove(kv.getKey());
				break;
			}
		}
	}

	/**
	 * Reverses normalizeId for decimal ids: "26" becomes "1a", since Long.toHexString is
	 * lowercase. Empty input stays empty, and non-numeric input is returned unchanged.
	 */
	public final String toHexId(String val) {
		if (val.length() == 0) {
			return "";
		}
		if (helper.isNumeric(val)) {
			return Long.toHexString(Long.parseLong(val));
		}
		return val;
	}

	/**
	 * Reads the first cell of the server's getdate(); saveSyncState stores it so later time
	 * comparisons use the server clock.
	 */
	public final String getServerDate() {
		return queryRows("select getdate()")[0];
	}

	public final void resolveParents(int entityType) {
		String tableName = "";
		switch (entityType) {
		case 1:
			tableName = "Contacts";
			break;
		case 3:
			tableName = "Tasks";
			break;
		case 4:
			tableName = "Notes";
			break;
		}
		// filter items with local parent only
		Map parents = new HashMap();
		// Server rows with no Parent but with a WPID. The WPIDs are quoted into filtered, and a
		// WPID to GUID map keeps the first GUID for each WPID.
		String[] rows = queryRows("select GUID,WPID from " + tableName + " where Parent is null and WPID<>''");
		String filtered = "";
		if (rows != null) {
			for (int i = 0; i < rows.length; i = i + 2) {
				filtered = helper.appendItem(filtered, sqlLiteral(rows[i + 1]), ",");
				if (!parents.containsKey(rows[i + 1])) {
					parents.put(rows[i + 1], rows[i]);
				}
			}
		}
		String query = "";
		switch (entityType) {
		case 1:
			// Local rows whose UID equals one of those WPIDs and whose local Parent is above 1.
			query = contactsDb.queryToText("select UID,Parent from main where UID in (" + filtered + ") and Parent>1");
			break;
		case 3:
			query = tasksDb.queryToText("select UID,Parent from main where UID in (" + filtered + ") and Parent>1");
			break;
		case 4:
			query = notesDb.queryToText("select UID,Parent from main where UID in (" + filtered + ") and Parent>1");
			break;
		}
		if (query.length() > 0) {
			// Each local hit is added to changedRecords as "GUID,Parent" unless the GUID already
			// occurs somewhere in that string.
			String[] parentsRows = query.split(rowSeparator, -1);
			for (int i = 0; i < parentsRows.length; i++) {
				String[] record = parentsRows[i].split(columnSeparator, -1);
				String guid = (String) parents.get(record[0]);
				if (!changedRecords.contains(guid)) {
					if (changedRecords.length() > 0) {
						changedRecords += ",";
					}
					changedRecords += guid + "," + record[1];
				}
			}
		} // resolve changed parent-children mapping only
		// Every pair in changedRecords, whether from uploads or from above, now has its server
		// Parent rewritten. loadWpidMap runs first because findGuidByWpid reads its map.
		if (changedRecords.length() > 0) {
			loadWpidMap(entityType);
			String[] changed = changedRecords.split(",", -1);
			filtered = "";
			// Collects the distinct, non-empty second members, which are local parent ROWIDs, as
			// quoted literals.
			for (int i = 0; i < changed.length; i = i + 2) {
				if (changed[i + 1].length() > 0) {
					if (!filtered.contains(sqlLiteral(changed[i + 1]))) {
						if (filtered.length() > 0) {
							filtered += ",";
						}
						filtered += sqlLiteral(changed[i + 1]);
					}
				}
			}
			String parentRecords = "";
			switch (entityType) {
			case 1:
				parentRecords = contactsDb.queryToText("select UID,ROWID from main where ROWID in (" + filtered + ")");
				break;
			case 3:
				parentRecords = tasksDb.queryToText("select UID,ROWID from main where ROWID in (" + filtered + ")");
				break;
			case 4:
				parentRecords = notesDb.queryToText("select UID,ROWID from main where ROWID in (" + filtered + ")");
				break;
			}
			Map map = new HashMap();
			if (parentRecords.length() > 0) {
				// The flat reply is read in pairs into a ROWID to UID map; the first UID for a
				// ROWID wins.
				String[] arrRec = parentRecords.split(rowSeparator + "|" + columnSeparator, -1);
				for (int i = 0; i < arrRec.length; i = i + 2) {
					if (!map.containsKey(arrRec[i + 1])) {
						map.put(arrRec[i + 1], arrRec[i]);
					}
				}
			}
			// A single CASE statement sets each GUID's Parent to the server GUID whose WPID equals
			// the parent's local UID, or to null when there is no parent or no match.
			String sql = "UPDATE " + tableName + " SET Parent = case GUID ";
			String filter = "";
			String parentGuids = "";
			for (int i = 0; i < changed.length; i = i + 2) {
				String parentGuid = "";
				if (changed[i + 1].length() > 0) {
					if (map.containsKey(changed[i + 1])) {
						parentGuid = findGuidByWpid((String) map.get(changed[i + 1]));
					}
				}
				if (parentGuid.length() > 0) {
					sql = sql + " when " + sqlLiteral(changed[i]) + " then " + sqlLiteral(parentGuid);
					if (parentGuids.length() > 0) {
						parentGuids += ",";
					}
					parentGuids += sqlLiteral(parentGuid);
				} else {
					sql = sql + " when " + sqlLiteral(changed[i]) + " then null ";
				}
				if (filter.length() > 0) {
					filter += ",";
				}
				filter += sqlLiteral(changed[i]);
				// i steps by 2, so the first flush happens at i=1000 after 501 pairs, and later
				// flushes follow every 500 pairs.
				if (i % 1000 == 0 && i > 0) {
					executeUpdate(sql + " end where GUID in (" + filter + ")");
					sql = "UPDATE " + tableName + " SET Parent = case GUID ";
					filter = "";
				}
			}
			// Writes the pairs left after the last flush.
			executeUpdate(sql + " end where GUID in (" + filter + ")");
			// Tasks that serve as parents get Type 9 on the server, the Type value that
			// loadWpidMap filters contacts and notes by.
			if (entityType == tasksType) {
				if (parentGuids.length() > 0) {
					executeUpdate("update tasks set type=9 where guid in (" + parentGuids + ")");
				}
			}
		}
	}

	/**
	 * Resolves server parent GUIDs back to local ROWIDs for the rows saved by push; returns at
	 * once when there is nothing to do.
	 */
	public final void updateParentIds(int entityType) {
		if (parentUpdates.length() == 0)
			return;
		loadWpidMap(entityType);
		String[] parentRows = parentUpdates.split(",", -1);
		String rowIds = "";
		String ids = "";
		// Each parent GUID is turned into a WPID through guidToWpid, which for contacts and notes
		// holds only Type 9 rows. Distinct WPIDs are quoted into ids.
		for (int i = 0; i < parentRows.length; i = i + 2) {
			if (parentRows[i + 1].length() > 0) {
				String wpid = findWpidByGuid(parentRows[i + 1]);
				if (!ids.contains(sqlLiteral(wpid))) {
					if (ids.length() > 0) {
						ids += ",";
					}
					ids += sqlLiteral(wpid);
				}
			}
		}
		String parentRecords = "";
		switch (entityType) {
		case 1:
			// Local rows whose UID equals those WPIDs, returned as ROWID,UID pairs.
			parentRecords = contactsDb.queryToText("select ROWID,UID from main where UID in (" + ids + ")");
			break;
		case 3:
			parentRecords = tasksDb.queryToText("select ROWID,UID from main where UID in (" + ids + ")");
			break;
		case 4:
			parentRecords = notesDb.queryToText("select ROWID,UID from main where UID in (" + ids + ")");
			break;
		}
		Map mapRec = new HashMap();
		if (parentRecords.length() > 0) {
			String[] rowsRec=parentRecords.split(rowSeparator + "|" + columnSeparator, -1); 
			for (int i = 0; i < rowsRec.length; i = i + 2) {
				if (!mapRec.containsKey(rowsRec[i + 1])) {
					mapRec.put(rowsRec[i + 1], rowsRec[i]);
				}
			}
		}
		// Each saved row's Parent becomes the parent's local ROWID, or 0 when it has none or it
		// cannot be resolved. For example, pair "12,g7" with g7 mapped to WPID "1a" and a local
		// UID "1a" at ROWID 5 gives row 12 Parent '5'.
		String sql = "UPDATE Main SET Parent = case ROWID ";
		for (int i = 0; i < parentRows.length; i = i + 2) {
			int parent = 0;
			if (parentRows[i + 1].length() > 0) {
				String wpid = findWpidByGuid(parentRows[i + 1]);
				if (mapRec.containsKey(wpid)) {
					parent = helper.toInt((String) mapRec.get(wpid));
				}
			}
			sql = sql + " when " + sqlLiteral(parentRows[i]) + " then '" + parent + "'";
			if (rowIds.length() > 0) {
				rowIds += ",";
			}
			rowIds += sqlLiteral(parentRows[i]);
		}
		// Only the store matching the entity type runs the statement.
		if (entityType==contactsType) contactsDb.execute( sql + " end where ROWID in (" + rowIds + ")");
		if (entityType==tasksType) tasksDb.execute(sql + " end where ROWID in (" + rowIds + ")");
		if (entityType==notesType) notesDb.execute(sql + " end where ROWID in (" + rowIds + ")");
}

	/**
	 * Synchronize all enabled application data
	 * 
	 * @return False if the credentials are missing or rejected, or a type failed to sync
	 */
	public boolean trySync() {
		SharedPreferences sp = context.getSharedPreferences("winpim.net", 0);
		// One enabled flag is enough, and absent flags count as enabled. The key spelling
		// "SyncCalenar" must match the one saveSyncState reads.
		boolean all = (sp.getBoolean("SyncContacts", true) || sp.getBoolean("SyncCalenar", true) || sp.getBoolean("SyncTasks", true) || sp.getBoolean("SyncNotes", true)) ;
		if (all) // check if there is something to synchronize
		{
			String u = sp.getString("name", "");
			// The password is read from "pwd2" and hashed with the helper key before login; an
			// empty name or password returns false without contacting the server.
			String pField = sp.getString("pwd2", "");
			if (u.length() == 0 || pField.length() == 0) {
				return false;
			}
			int accessLevel = authenticate(u, helper.hashPassword(helper.getKey(),pField));
			// Only access level 0 lets the sync continue.
			if (accessLevel != 0) {
				return false;
			}
			dirty = false;
			return saveSyncState();
		}
		// With nothing enabled, returns true without contacting the server.
		return true;
	}

	/**
	 * A value whose time is 00:00:00 is written as yyyy-MM-dd, while 09:30:00 keeps the full
	 * timestamp. Unparsable input gives "". The Date getters use the default time zone.
	 */
	public final String formatDate(String val) {
		Date d = helper.parseDate(val);
		if (d == null) {
			return "";
		}
		if ((d.getHours() == 0) && (d.getMinutes() == 0) && (d.getSeconds() == 0)) {
			return helper.formatDate(d, "yyyy-MM-dd");
		} else {
			return helper.formatDate(d, "yyyy-MM-dd HH:mm:ss");
		}
	}

	/**
	 * Each enabled type syncs from its stored time. If the local and server row counts then
	 * differ, it runs again with syncTime null, which is a full sync. The server clock is stored
	 * as the next sync time of each type whose last run went through, so later
	 * NetLastModificationTime comparisons use a single clock; a type that failed keeps its old
	 * time, and the result is false.
	 */
	public final boolean saveSyncState() {
		SharedPreferences sp = context.getSharedPreferences("winpim.net", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		boolean ok = true;
		// The server settings text is cached under "settings"; an empty reply keeps the stored
		// value.
		String text = queryString("select getsettings()");
		if (text.length() > 0) {
			ed.putString("settings", text);
		}
		// Each of the four blocks reads its own preference key as the starting time and writes
		// back only that key.
		if ((sp.getBoolean("SyncContacts", true))) {
			syncTime = helper.parseDate(sp.getString("SyncDotNetServerOAContacts", ""));
			boolean synced = syncContacts();
			String localCount = contactsDb.queryToText("select count(*) from main");
			String serverCount = queryString("select count(*) from Contacts");
			if (helper.toInt(localCount) != helper.toInt(serverCount)) {
				syncTime = null;
				synced = syncContacts();
			}
			if (synced) {
				ed.putString("SyncDotNetServerOAContacts", getServerDate());
			}
			ok = ok && synced;
		}
		if (sp.getBoolean("SyncCalenar", true)) {
			syncTime = helper.parseDate(sp.getString("SyncDotNetServerOA", ""));
			boolean synced = syncCalendar();
			String localCount = calendarDb.queryToText("select count(*) from main");
			String serverCount = queryString("select count(*) from Calendar");
			if (helper.toInt(localCount) != helper.toInt(serverCount)) {
				syncTime = null;
				synced = syncCalendar();
			}
			if (synced) {
				ed.putString("SyncDotNetServerOA", getServerDate());
			}
			ok = ok && synced;
		}

		if (sp.getBoolean("SyncTasks", true)) {
			syncTime = helper.parseDate(sp.getString("SyncDotNetServerOATasks", ""));
			boolean synced = syncTasks();
			String localCount = tasksDb.queryToText("select count(*) from main");
			String serverCount = queryString("select count(*) from Tasks");
			if (helper.toInt(localCount) != helper.toInt(serverCount)) {
				syncTime = null;
				synced = syncTasks();
			}
			if (synced) {
				ed.putString("SyncDotNetServerOATasks", getServerDate());
			}
			ok = ok && synced;
		}

		if (sp.getBoolean("SyncNotes", true)) {
			syncTime = helper.parseDate(sp.getString("SyncDotNetServerOANotes", ""));
			boolean synced = syncNotes();
			String localCount = notesDb.queryToText("select count(*) from main");
			String serverCount = queryString("select count(*) from Notes");
			if (helper.toInt(localCount) != helper.toInt(serverCount)) {
				syncTime = null;
				synced = syncNotes();
			}
			if (synced) {
				ed.putString("SyncDotNetServerOANotes", getServerDate());
			}
			ok = ok && synced;
		}

		// All sync times and settings are written in one asynchronous apply after every type has
		// run.
		ed.apply();
		return ok;
	}

	/**
	 * Calendar has no parent links, so no resolveParents or updateParentIds step runs.
	 * commitTransaction is reached only if all three steps return, while finishTransaction runs in
	 * every case.
	 */
	public final boolean syncCalendar() {
		loadRemoteState(syncTime, calendarType);
		columnMap = new int[22];
		mapCalendarColumns();
		calendarDb.beginTransaction();
		try {
			scanCalendar();
			processDeleted(calendarType);
			pushCalendar();
			calendarDb.commitTransaction();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			calendarDb.finishTransaction();
		}
		return false;
	}

	/**
	 * Order matters. Scanning needs remoteRecords. resolveParents needs the changedRecords entries
	 * made during scanning. updateParentIds needs the parentUpdates entries made by push. Any
	 * exception skips the commit, leaves the transaction uncommitted and returns false.
	 */
	public final boolean syncContacts() {
		parentUpdates = "";
		changedRecords = "";
		loadRemoteState(syncTime, contactsType);
		columnMap = new int[73];
		mapContactsColumns();
		contactsDb.beginTransaction();
		try {
			scanContacts();
			processDeleted(contactsType);
			resolveParents(contactsType);
			pushContacts();
			updateParentIds(contactsType);
			contactsDb.markTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			contactsDb.endTransaction();
		}
		return false;
	}

	/**
	 * Same order as syncContacts, on the notes store's own transaction methods.
	 */
	public final boolean syncNotes() {
		parentUpdates = "";
		changedRecords = "";
		loadRemoteState(syncTime, notesType);
		columnMap = new int[15];
		mapNotesColumns();
		notesDb.beginTransactions();
		try {
			scanNotes();
			processDeleted(notesType);
			resolveParents(notesType);
			pushNotes();
			updateParentIds(notesType);
			notesDb.commitTransactions();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			notesDb.endTransactions();
		}
		return false;
	}

	/**
	 * Same order as syncContacts, for tasks.
	 */
	public final boolean syncTasks() {
		parentUpdates = "";
		changedRecords = "";
		loadRemoteState(syncTime, tasksType);
		columnMap = new int[29];
		mapTasksColumns();
		tasksDb.beginTransaction();
		try {
			scanTasks();
			processDeleted(tasksType);
			resolveParents(tasksType);
			pushTasks();
			updateParentIds(tasksType);
			tasksDb.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			tasksDb.endTransaction();
		}
		return false;
	}

	/**
	 * Uploads with the final flag false, and the reply is not read; storeRecord passes true and
	 * uses the returned GUID. The slot read below holds the row's local Parent value. It is
	 * appended even when empty, so resolveParents clears the server Parent of rows sent without
	 * one. Calendar rows record nothing.
	 */
	public final void sendRecord(int entityType, UUID guid, String[] values) {
		client.putRecord(entityType, guid.toString(), helper.join(values, columnSeparator).getBytes(StandardCharsets.UTF_8), false);
		String wpid = "";
		switch (entityType) {
		case 4: {
			if (helper.toInt(values[9]) > 0) {
				wpid = values[9];
			}
			break;
		}
		case 3:
			if (helper.toInt(values[26]) > 0) {
				wpid = values[26];
			}
			break;
		case 1:
			if (helper.toInt(values[71]) > 0) {
				wpid = values[71];
			}
			break;
		}
		if (entityType != calendarType) {
			if (changedRecords.length() > 0) {
				changedRecords += ",";
			}
			changedRecords += guid.toString() + "," + wpid;
		}
	}

	/**
	 * Linear search of guidToWpid by value that returns the first key found in iteration order, or
	 * "" when no entry matches.
	 */
	public final String findGuidByWpid(String wpid) {
		for (Object entry : guidToWpid.entrySet()) {
			Map.Entry kv = (Map.Entry) entry;
			if (kv.getValue().equals(wpid)) {
				return (String) kv.getKey();
			}
		}
		return "";
	}

	/**
	 * Every non-deleted local row gets a fresh random GUID, which is kept only when the server has
	 * no record for its UID. A repeated UID makes assignUid give that row a new one. Rows missing
	 * a UID or MODIFYTIME are not compared.
	 */
	public final void scanCalendar() {
		Map map = new HashMap();
		String items = calendarDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)=0");
		if (items.length() > 0) {
			String[] arr = items.split(rowSeparator, -1);
			for (int i = 0; i < arr.length; i++) {
				UUID guid = UUID.randomUUID();
				String[] rec = arr[i].split(columnSeparator, -1);
				if (map.containsKey(rec[1])) {
					String n = calendarDb.assignUid(Integer.parseInt(rec[0]));
					if (n.length() > 0) {
						map.put(n, rec[0]);
					}
				} else {
					map.put(rec[1], rec[0]);
				}
				if (rec[1].length() > 0 && rec[2].length() > 0) {
					applyCalendarEntry(rec[0], rec[1], helper.parseDate(rec[2]), guid, -1);
				}
			}
		}
	}

	/**
	 * Same scan as scanCalendar, applied through applyContact.
	 */
	public final void scanContacts() {
		Map map = new HashMap();
		String items = contactsDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)=0");
		if (items.length() > 0) {
			String[] arr = items.split(rowSeparator, -1);
			for (int i = 0; i < arr.length; i++) {
				UUID guid = UUID.randomUUID();
				String[] rec = arr[i].split(columnSeparator, -1);
				if (map.containsKey(rec[1])) {
					String n = contactsDb.assignUid(Integer.parseInt(rec[0]));
					if (n.length() > 0) {
						map.put(n, rec[0]);
					}
				} else {
					map.put(rec[1], rec[0]);
				}
				if (rec[1].length() > 0 && rec[2].length() > 0) {
					applyContact(rec[0], rec[1], helper.parseDate(rec[2]), guid, -1);
				}
			}
		}
	}

	/**
	 * Pulls pending server calendar rows into the local store until fetchPendingBatch returns
	 * null.
	 */
	public final void pushCalendar() {
		int total;
		while (true) {
			// Taken before the fetch, total equals the number of GUIDs the next batch removes, so
			// rows.length / total gives cells per row: 100 rows of 30 cells gives 3000 / 100 = 30.
			total = Math.min(pendingGuids.size(), 100);
			String[] rows = fetchPendingBatch(calendarType);
			if (rows == null)
				break;
			int colCount = rows.length / total;
			String[] arrRec = new String[colCount];
			String[] values = new String[27];
			String sql = "UPDATE calendar SET WPID = case GUID ";
			String uidList = "";
			for (int row = 0; row < rows.length; row += colCount) {
				arrRec[0] = "";
				// arrRec is 1-based: arrRec[j] holds server column j-1, arrRec[0] stays blank, and
				// the row's last cell is not copied.
				System.arraycopy(rows, row, arrRec, 1, colCount - 1);
				String rowId = null;
				// A non-empty, non-zero arrRec[16] is converted by toHexId and looked up as a
				// local UID; a hit makes the save update that row instead of inserting one.
				if ((arrRec[16].length() != 0) && !arrRec[16].equals("0")) {
					String uid = toHexId(arrRec[16]);
					if (calendarDb.selectRow(uid)) {
						rowId = calendarDb.getCurrentRowId();
					}
				}
				// Unmapped slots are skipped. Date columns go through formatDate, and local column
				// 9 (Contacts) gets the server GUID list converted to WPIDs.
				for (int j = 2; j < columnMap.length; j++) {
					int sqlIndex = columnMap[j];
					if (sqlIndex == 0) {
						continue;
					}
					switch (sqlIndex) {
					case 1:
					case 2:
					case 16:
						values[columnMap[j]] = "'" + formatDate(arrRec[j]) + "'";
						break;
					case 9:
						values[columnMap[j]] = sqlLiteral(guidsToWpids(arrRec[j]));
						break;
					default:
						values[columnMap[j]] = "'" + arrRec[j].replace("'", "''") + "'";
						break;
					}
				}
				// An existing row first gets MODIFYTIME from arrRec[12]. A new row with an empty
				// UID gets a hex timestamp UID, and its GUID is queued so that one CASE update per
				// batch writes a matching server WPID.
				if (rowId != null) {
					calendarDb.execute("update main set MODIFYTIME='" + formatDate(arrRec[12]) + "' where rowid=" + rowId);
				} else {
					if (values[26].equals("''")) {
						values[26] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";
						sql = sql + " when " + sqlLiteral(arrRec[1]) + " then '" + normalizeId(values[26]).replace("'", "") + "'";
						uidList = helper.appendItem(uidList, sqlLiteral(arrRec[1]), ",");
					}
				}
				if (calendarColumns == null) {
					calendarColumns = ",Start,End,Subject,Location,Body,,,ReminderTimeBeforeStart,Contacts,,,Style,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,ExceptList,Categories,DeletedTime,MODIFYTIME,CREATETIME,,,,,UID".split(",");
				}
				calendarDb.exceptDate = null;
				String dbId = calendarDb.saveRow(calendarColumns, values, rowId);
				// A non-empty arrRec[17] marks the saved row deleted.
				if (arrRec[17].length() > 0) {
					calendarDb.markDeleted(dbId);
				}
				dirty = true;
			}
			// One WPID update per batch, covering only the rows that got generated UIDs.
			if (uidList.length() > 0) {
				executeUpdate(sql + " end where guid in (" + uidList + ")");
			}
		}

	}

	/**
	 * Same batch loop as pushCalendar, over the 87-column contacts layout.
	 */
	public final void pushContacts() {
		int total;
		while (true) {
			total = Math.min(pendingGuids.size(), 100);
			String[] rows = fetchPendingBatch(contactsType);
			if (rows == null)
				break;
			int fieldCount = rows.length / total;
			String[] arrRec = new String[fieldCount];
			String[] values = new String[87];
			String sql = "UPDATE contacts SET WPID = case GUID ";
			String uniq = "";
			String parent = "";
			for (int i = 0; i < rows.length; i += fieldCount) {
				arrRec[0] = "";
				System.arraycopy(rows, i, arrRec, 1, fieldCount - 1);
				String rowId = null;
				// A non-empty, non-zero arrRec[68] is looked up as a local UID; an empty reply
				// means no such row, so the save inserts one.
				if ((arrRec[68].length() != 0) && !arrRec[68].equals("0")) {
					String uid = toHexId(arrRec[68]);
					rowId = contactsDb.queryToText("select rowid from main where uid=" + sqlLiteral(uid));
					if (rowId.length() == 0) {
						rowId = null;
					}
				}
				for (int j = 2; j < columnMap.length; j++) {
					int sqlIndex = columnMap[j];
					if (sqlIndex == 0) {
						continue;
					}
					switch (sqlIndex) {
					case 51:
					case 80:
					case 81:
						values[columnMap[j]] = "'" + formatDate(arrRec[j]) + "'";
						break;
					// Falls through to default: the raw value is kept as the parent GUID, and an
					// empty value is stored as '0'.
					case 76:
						parent = arrRec[j];
						if (arrRec[j].length() == 0) {
							arrRec[j] = "0";
						}
					default:
						values[columnMap[j]] = "'" + arrRec[j].replace("'", "''") + "'";
						break;
					}
				}
				if (rowId != null) {
					// arrRec[65] supplies the MODIFYTIME of an existing row, and values[86] is the
					// UID slot filled for new rows.
					contactsDb.execute("update main set MODIFYTIME='" + formatDate(arrRec[65]) + "' where rowid=" + rowId);
				} else {
					if (values[86].equals("''")) {
						values[86] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";
						sql = sql + " when " + sqlLiteral(arrRec[1]) + " then '" + normalizeId(values[86]).replace("'", "") + "'";
						uniq = helper.appendItem(uniq, sqlLiteral(arrRec[1]), ",");
					}
				}
				if (contactsColumns == null) {
					contactsColumns = contactsDb.getFieldNames();
				}
				String val = contactsDb.saveRecord(contactsColumns, values, rowId);
				// A pair is queued when the row has a parent or updated an existing row, so
				// existing rows whose parent was removed get Parent 0 in updateParentIds.
				if ((parent.length() > 0) || helper.toInt(rowId) > 0) {
					if (parentUpdates.length() > 0) {
						parentUpdates += ",";
					}
					parentUpdates += val + "," + parent;
				}
				// A non-empty arrRec[69] marks the saved row deleted.
				if (arrRec[69].length() > 0) {
					contactsDb.markDeleted(val);
				}
				dirty = true;
			}
			if (uniq.length() > 0) {
				executeUpdate(sql + " end where guid in (" + uniq + ")");
			}
		}

	}

	/**
	 * Unlike the other push methods, this one sizes arrRec one cell larger and copies every cell
	 * of the row.
	 */
	public final void pushNotes() {
		int batchSize;
		int fieldCount = 21;
		String rowId;
		while (true) {
			batchSize = Math.min(pendingGuids.size(), 100);
			String[] rows = fetchPendingBatch(notesType);
			if (rows == null)
				break;
			int colCount = rows.length / batchSize;
			String[] arrRec = new String[colCount + 1];
			String[] values = new String[fieldCount + 1];
			String sql = "UPDATE Notes SET WPID = case GUID ";
			String uniq = "";
			String parent = "";
			for (int i = 0; i < rows.length; i += colCount) {
				arrRec[0] = "";
				System.arraycopy(rows, i, arrRec, 1, colCount);
				rowId = null;
				String compressedBodyText = "";
				// A non-empty, non-zero arrRec[6] is looked up as a local UID to find an existing
				// row.
				if ((arrRec[6].length() != 0) && !arrRec[6].equals("0")) {
					String uid = toHexId(arrRec[6]);
					rowId = notesDb.queryToText("select rowid from main where uid=" + sqlLiteral(uid));
					if (rowId.length() == 0) {
						rowId = null;
					}
				}

				for (int j = 2; j < columnMap.length; j++) {
					int sqlIndex = columnMap[j];
					if (sqlIndex == 0) {
						continue;
					}
					switch (sqlIndex) {
					// For an existing row, the stored body is merged with the new text by toMime,
					// while a new row gets a fresh HTML MIME body. The BodyText column receives
					// the plain-text form.
					case 2:
						if (arrRec[j] != "") {
							String document = "";
							if (rowId != null) {
								document = notesDb.readBody(rowId);
								compressedBodyText = notesDb.toMime(document, arrRec[j]);
							} else {
								compressedBodyText = notesDb.buildHtmlMime(arrRec[j], true, false);
							}
							values[columnMap[j]] = "'" + AppUtils.plainText(arrRec[j]).replace("'", "''") + "'";
						}
						break;
					// The raw parent is kept for parentUpdates, and an empty one is stored as '0'.
					case 9:
						parent = arrRec[j];
						if (arrRec[j].length() == 0) {
							arrRec[j] = "0";
						}
						values[columnMap[j]] = "'" + arrRec[j].replace("'", "''") + "'";
						break;
					case 20:
					case 13:
					case 14:
						values[columnMap[j]] = "'" + formatDate(arrRec[j]) + "'";
						break;
					default:
						values[columnMap[j]] = "'" + arrRec[j].replace("'", "''") + "'";
						break;
					}
				}
				// arrRec[3] supplies MODIFYTIME for existing rows, and values[19] is the UID slot
				// filled for new ones.
				if (rowId != null) {
					notesDb.execute("update main set MODIFYTIME='" + formatDate(arrRec[3]) + "' where rowid=" + rowId);
				} else {
					if (values[19].equals("''")) {
						values[19] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";
						sql = sql + " when " + sqlLiteral(arrRec[1]) + " then '" + normalizeId(values[19]).replace("'", "") + "'";
						uniq = helper.appendItem(uniq, sqlLiteral(arrRec[1]), ",");
					}
				}
				if (notesColumns == null) {
					notesColumns = ",Subject,BodyText,,,,,,Type,Parent,,,DeletedTime,MODIFYTIME,CREATETIME,,,,,UID,Date,Tag,".split(",");
				}
				String val = notesDb.saveRecord(notesColumns, values, rowId);
				// The body is written after saveRecord because it needs the returned id; the flag
				// is true for newly inserted rows.
				notesDb.writeBody(compressedBodyText, val, rowId == null);
				if ((parent.length() > 0) || helper.toInt(rowId) > 0) {
					if (parentUpdates.length() > 0) {
						parentUpdates += ",";
					}
					parentUpdates += val + "," + parent;
				}
				// A non-empty arrRec[7] marks the saved note deleted.
				if (arrRec[7].length() > 0) {
					notesDb.markDeleted(val);
				}
				dirty = true;
			}
			if (uniq.length() > 0) {
				executeUpdate(sql + " end where guid in (" + uniq + ")");
			}
		}
	}

	/**
	 * Same batch loop as pushCalendar, over the 31-column tasks layout.
	 */
	public final void pushTasks() {
		int total;
		while (true) {
			total = Math.min(pendingGuids.size(), 100);
			String[] rows = fetchPendingBatch(tasksType);
			if (rows == null)
				break;
			int numberOfColumn = rows.length / total;
			String[] arrRec = new String[numberOfColumn];
			String[] values = new String[31];
			String sql = "UPDATE tasks SET WPID = case GUID ";
			String uniq = "";
			String parent = "";
			for (int i = 0; i < rows.length; i += numberOfColumn) {
				arrRec[0] = "";
				System.arraycopy(rows, i, arrRec, 1, numberOfColumn - 1);
				String rowId = null;
				// A non-empty, non-zero arrRec[20] is looked up with loadRow; a hit supplies the
				// current row id.
				if ((arrRec[20].length() != 0) && !arrRec[20].equals("0")) {
					String uid = toHexId(arrRec[20]);
					if (tasksDb.loadRow(uid)) {
						rowId = tasksDb.getCurrentRowId();
					}
				}
				for (int j = 2; j < columnMap.length; j++) {
					int sqlIndex = columnMap[j];
					if (sqlIndex == 0) {
						continue;
					}
					switch (sqlIndex) {
					case 1:
					case 2:
					case 12:
					case 18:
						values[columnMap[j]] = "'" + formatDate(arrRec[j]) + "'";
						break;
					// Local column 8 (Contacts) receives the server GUID list converted to WPIDs.
					case 8:
						values[columnMap[j]] = sqlLiteral(guidsToWpids(arrRec[j]));
						break;
					// Falls through to default, so Parent is stored as sent, with no '0'
					// substitution.
					case 21:
						parent = arrRec[j];
					default:
						values[columnMap[j]] = "'" + arrRec[j].replace("'", "''") + "'";
						break;
					}
				}
				if (rowId != null) {
					// arrRec[17] supplies MODIFYTIME, values[30] is the UID slot, and a non-empty
					// arrRec[22] marks the task deleted.
					tasksDb.execute("update main set MODIFYTIME='" + formatDate(arrRec[17]) + "' where rowid=" + rowId);
				} else {
					if (values[30].equals("''")) {
						values[30] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";
						sql = sql + " when " + sqlLiteral(arrRec[1]) + " then '" + normalizeId(values[30]).replace("'", "") + "'";
						uniq = helper.appendItem(uniq, sqlLiteral(arrRec[1]), ",");
					}
				}
				if (tasksColumns == null) {
					tasksColumns = ",Start,End,Subject,Body,,,ReminderDaysBeforeStart,Contacts,Status,Complete,Importance,DateCompleted,Style,,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,Regenerate,Type,Parent,Categories,DeletedTime,MODIFYTIME,CREATETIME,,,,,UID".split(",");
				}
				String val = tasksDb.saveRecord(tasksColumns, values, rowId);
				if ((parent.length() > 0) || helper.toInt(rowId) > 0) {
					if (parentUpdates.length() > 0) {
						parentUpdates += ",";
					}
					parentUpdates += val + "," + parent;
				}
				if (arrRec[22].length() > 0) {
					tasksDb.markDeleted(val);
				}
				dirty = true;
			}
			if (uniq.length() > 0) {
				executeUpdate(sql + " end where guid in (" + uniq + ")");
			}
		}

	}

	public final void scanNotes() {
		Map map = new HashMap();
		String items = notesDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)=0");
		if (items.length() > 0) {
			String[] arr = items.split(rowSeparator, -1);
			for (int i = 0; i < arr.length; i++) {
				UUID guid = UUID.randomUUID();
				String[] rec = arr[i].split(columnSeparator, -1);
				if (map.containsKey(rec[1])) {
					String n = notesDb.assignUid(Integer.parseInt(rec[0]));
					if (n.length() > 0) {
						map.put(n, rec[0]);
					}
				} else {
					map.put(rec[1], rec[0]);
				}
				if (rec[1].length() > 0 && rec[2].length() > 0) {
					applyNote(rec[0], rec[1], helper.parseDate(rec[2]), guid, -1);
				}
			}
		}
	}

	/**
	 * Status -1 means compareState decides. 0 drops the pending server copy, 1 creates the record
	 * through storeRecord, 2 sends it and then falls into case 0, and 3 builds the values but
	 * changes nothing, leaving the server copy pending for push. 4 marks the local row deleted.
	 */
	public final void applyCalendarEntry(String rowId, String uid, Date mod, UUID guid, int status) {
		if (status == -1) {
			status = compareState(normalizeId(uid), mod);
		}
		// compareState returns codes other than 1 only when remoteRecords holds the UID, so this
		// lookup finds an entry, and the GUID becomes the server's.
		if (status != 1) {
			String rec = remoteRecords.get(normalizeId(uid)).toString();
			String[] arr = rec.split(fieldSeparator, -1);
			guid = UUID.fromString(arr[0]);
		}
		switch (status) {
		case 2:
		case 3:
		case 1: {
			calendarDb.selectRow(rowId);
			// Rows whose start or end does not parse are not sent.
			if ((helper.parseDate(calendarDb.getColumn(1)) == null) || (helper.parseDate(calendarDb.getColumn(2)) == null)) {
				return;
			}
			String[] values = new String[22];
			Date start = null;
			// j is the server field position and columnMap[j] is the local column read for it.
			for (int j = 2; j <= 21; j++) {
				values[j] = calendarDb.getColumn(columnMap[j]);
				switch (j) {
				case 3: {
					Date dtStart = helper.parseDate(values[j]);
					values[j] = helper.formatDate(dtStart, "yyyy-MM-dd HH:mm");
					start = dtStart;
					break;
				}
				case 4: {
					Date end = helper.parseDate(values[j]);
					values[j] = helper.formatDate(end, "yyyy-MM-dd HH:mm");
					// When both dates pass isDateSet, start and end are reduced to yyyy-MM-dd.
					if (helper.isDateSet(end) && helper.isDateSet(start)) {
						values[3] = helper.formatDate(start, "yyyy-MM-dd");
						values[4] = helper.formatDate(end, "yyyy-MM-dd");
					}
					break;
				}
				case 11:
					values[j] = "";
					break;
				case 14: {
					Date stdt = helper.parseDate(values[j]);
					values[j] = helper.formatDate(stdt, "yyyy-MM-dd HH:mm:ss");
					break;
				}
				case 17: {
					// The slot is formatted only when local column 19 (DeletedTime) is non-empty;
					// otherwise it is blank.
					if (calendarDb.getColumn(19).length() > 0) {
						Date dtup = helper.parseDate(values[j]);
						values[j] = helper.formatDate(dtup, "yyyy-MM-dd HH:mm:ss");
					} else {
						values[j] = "";
					}
					break;
				}
				case 10:
				case 12: {
					Date dt = helper.parseDate(values[j]);
					values[j] = helper.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
					break;
				}
				default: {
				}
				}
			}
			if (status == 1) {
				storeRecord(calendarType, values, guid);
				return;
			}
			if (status != 2) {
				return;
			}
			// Falls into case 0 so the sent row's pending server copy is not pulled back over it.
			sendRecord(calendarType, guid, values);
		}
		case 0: {
			removePending(normalizeId(uid));
			return;
		}
		case 4: {
			calendarDb.markDeleted(rowId);
			dirty = true;
			return;
		}
		}

	}

	/**
	 * Same status handling as applyCalendarEntry; the whole local row is read as one string and
	 * split into columns.
	 */
	public final void applyContact(String rowId, String uid, Date mod, UUID guid, int status) {
		if (status == -1) {
			status = compareState(normalizeId(uid), mod);
		}
		if (status != 1) {
			String rec = remoteRecords.get(normalizeId(uid)).toString();
			String[] arrRec = rec.split(fieldSeparator, -1);
			guid = UUID.fromString(arrRec[0]);
		}
		switch (status) {
		case 2:
		case 3:
		case 1: {
			String rec = contactsDb.queryToText("select * from main where rowid=" + rowId);
			String[] arrRec = rec.split(columnSeparator, -1);
			String[] values = new String[73];
			for (int j = 2; j <= 72; j++) {
				// For example, j=3 reads arrRec[columnMap[3]], which is arrRec[22].
				values[j] = arrRec[columnMap[j]];
				switch (j) {
				case 63:
					values[j] = helper.formatDate(helper.parseDate(values[j]), "yyyy-MM-dd");
					break;
				case 65:
				case 66: {
					Date dt = helper.parseDate(values[j]);
					values[j] = helper.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
					break;
				}

				case 69: {
					// The slot is filled only when local column 23 is non-empty.
					if (arrRec[23].length() > 0) {
						Date dt = helper.parseDate(values[j]);
						values[j] = helper.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
					} else {
						values[j] = "";
					}
					break;
				}
				default: {
				}
				}
			}
			if (status == 1) {
				storeRecord(contactsType, values, guid);
				return;
			}
			if (status != 2) {
				return;
			}
			sendRecord(contactsType, guid, values);
		}
		case 0: {
			removePending(normalizeId(uid));
			return;
		}
		case 4: {
			contactsDb.markDeleted(rowId);
			dirty = true;
			return;
		}
		}

	}

	/**
	 * Same status handling as applyCalendarEntry, for notes.
	 */
	public final void applyNote(String rowId, String uid, Date mod, UUID guid, int status) {
		if (status == -1) {
			status = compareState(normalizeId(uid), mod);
		}
		if (status != 1) {
			String rec = remoteRecords.get(normalizeId(uid)).toString();
			String[] arr = rec.split(fieldSeparator, -1);
			guid = UUID.fromString(arr[0]);
		}
		switch (status) {
		case 2:
		case 3:
		case 1: {
			String rec = notesDb.queryToText("select * from main where rowid=" + rowId);
			String[] arrRec = rec.split(columnSeparator, -1);
			String[] values = new String[15];
			for (int j = 2; j <= 14; j++) {
				values[j] = arrRec[columnMap[j]];
				switch (j) {
				case 13: {
					Date dt = helper.parseDate(values[j]);
					values[j] = helper.formatDate(dt, "yyyy-MM-dd");
					break;
				}
				case 3:
				case 4: {
					values[j] = helper.formatDate(helper.parseDate(values[j]), "yyyy-MM-dd HH:mm:ss");
					break;
				}
				case 14: {
					// The stored body is parsed, and the inner text of its BODY element is sent,
					// or else that of HTML, or else "".
					String compressedBody = notesDb.readBody(rowId);
					String body = notesDb.parseBody(compressedBody, true);
					rec = extractTag(body, "BODY");
					if (rec == "") {
						rec = extractTag(body, "HTML");
					}
					values[j] = rec;
					break;
				}
				case 7: {
					// The slot is filled only when local column 12 (DeletedTime) is non-empty.
					if (arrRec[12].length() > 0) {
						Date dt = helper.parseDate(values[j]);
						values[j] = helper.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
					} else {
						values[j] = "";
					}
					break;
				}
				default: {
				}
				}
			}
			if (status == 1) {
				storeRecord(notesType, values, guid);
				return;
			}
			if (status != 2) {
				return;
			}
			sendRecord(notesType, guid, values);
		}
		case 0: {
			removePending(normalizeId(uid));
			return;
		}
		case 4: {
			notesDb.markDeleted(rowId);
			dirty = true;
			return;
		}
		}

	}

	/**
	 * Same status handling as applyCalendarEntry, for tasks, reading fields through loadRow and
	 * getField.
	 */
	public final void applyTask(String rowId, String uid, Date mod, UUID guid, int status) {
		if (status == -1) {
			status = compareState(normalizeId(uid), mod);
		}
		if (status != 1) {
			String rec = remoteRecords.get(normalizeId(uid)).toString();
			String[] arr = rec.split(fieldSeparator, -1);
			guid = UUID.fromString(arr[0]);
		}
		switch (status) {
		case 2:
		case 3:
		case 1: {
			tasksDb.loadRow(rowId);
			String[] values = new String[29];
			for (int j = 2; j <= 28; j++) {
				values[j] = tasksDb.getField(columnMap[j]);
				switch (j) {
				case 25:
				case 28:
				case 15: {
					// Empty values in these slots are sent as "0".
					if (values[j].length() == 0) {
						values[j] = "0";
					}
					break;
				}
				case 3:
				case 4:
				case 9:
				case 14: {
					Date dt = helper.parseDate(values[j]);
					values[j] = helper.formatDate(dt, "yyyy-MM-dd");
					break;
				}
				case 17:
				case 18: {
					Date dt = helper.parseDate(values[j]);
					values[j] = helper.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
					break;
				}
				case 22: {
					// The slot is filled only when local field 23 (DeletedTime) is non-empty.
					if (tasksDb.getField(23).length() > 0) {
						Date dt = helper.parseDate(values[j]);
						values[j] = helper.formatDate(dt, "yyyy-MM-dd HH:mm:ss");
					} else {
						values[j] = "";
					}
					break;
				}
				default: {
				}
				}
			}
			if (status == 1) {
				storeRecord(tasksType, values, guid);
				return;
			}
			if (status != 2) {
				return;
			}
			sendRecord(tasksType, guid, values);
		}
		case 0: {
			removePending(normalizeId(uid));
			return;
		}
		case 4: {
			tasksDb.markDeleted(rowId);
			dirty = true;
			return;
		}
		}

	}

	/**
	 * Uploads with the final flag true and expects the new server GUID back; a null reply records
	 * nothing.
	 */
	public final void storeRecord(int entityType, String[] values, UUID guid) {
		String cmdReply = client.putRecord(entityType, guid.toString(), helper.join(values, columnSeparator).getBytes(StandardCharsets.UTF_8), true);
		if (cmdReply == null) {
			return;
		}
		// validates the GUID returned by the server
		UUID.fromString(cmdReply);
		String wpid = "";
		switch (entityType) {
		case 4: {
			if (helper.toInt(values[9]) > 0) {
				wpid = values[9];
			}
			break;
		}
		case 3:
			if (helper.toInt(values[26]) > 0) {
				wpid = values[26];
			}
			break;
		case 1:
			if (helper.toInt(values[71]) > 0) {
				wpid = values[71];
			}
			break;
		}
		// A pair is recorded only when the local parent value is positive, and it pairs that value
		// with the server's GUID.
		if (wpid.length() > 0) {
			if (changedRecords.length() > 0) {
				changedRecords += ",";
			}
			changedRecords += cmdReply + "," + wpid;
		}
	}

	public final void scanTasks() {
		Map map = new HashMap();
		String items = tasksDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)=0");
		if (items.length() > 0) {
			String[] arr = items.split(rowSeparator, -1);
			for (int i = 0; i < arr.length; i++) {
				UUID guid = UUID.randomUUID();
				String[] rec = arr[i].split(columnSeparator, -1);
				if (map.containsKey(rec[1])) {
					String n = tasksDb.assignUid(Integer.parseInt(rec[0]));
					if (n.length() > 0) {
						map.put(n, rec[0]);
					}
				} else {
					map.put(rec[1], rec[0]);
				}
				if (rec[1].length() > 0 && rec[2].length() > 0) {
					applyTask(rec[0], rec[1], helper.parseDate(rec[2]), guid, -1);
				}
			}
		}
	}

	/**
	 * Sets the server DelTime to now for a comma list of quoted GUIDs.
	 */
	public void markDeleted(int entityType, String guids) {
		executeUpdate("UPDATE " + tableName(entityType) + " SET DelTime= GetDate() WHERE GUID in (" + guids + ")");
	}

	/**
	 * Handles locally deleted rows. Status 1 or 2 uploads the final state through the apply method
	 * and then marks the row deleted on the server. Status 0 or 3 only marks the server GUID
	 * deleted. Status 4 means the server copy is already deleted and not older, so nothing is
	 * sent.
	 */
	public final void processDeleted(int entityType) {
		String recs = "";
		switch (entityType) {
		case 1:
			recs = contactsDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)>0");
			break;
		case 2:
			recs = calendarDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)>0");
			break;
		case 3:
			recs = tasksDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)>0");
			break;
		case 4:
			recs = notesDb.queryToText("select ROWID,UID,MODIFYTIME from main where length(DeletedTime)>0");
			break;
		}
		if (recs.length() > 0) {
			String[] arr = recs.split(rowSeparator, -1);
			String deleted = "";
			for (int i = 0; i < arr.length; i++) {
				String[] rec = arr[i].split(columnSeparator, -1);
				int status = compareState(normalizeId(rec[1]), helper.parseDate(rec[2]));
				if ((status == 1) || (status == 2)) {
					UUID guid = status == 2 ? UUID.fromString(remoteRecords.get(normalizeId(rec[1])).toString().split(fieldSeparator, -1)[0]) : UUID.randomUUID();
					switch (entityType) {
					case 1:
						applyContact(rec[0], rec[1], helper.parseDate(rec[2]), guid, status);
						break;
					case 2:
						applyCalendarEntry(rec[0], rec[1], helper.parseDate(rec[2]), guid, status);
						break;
					case 3:
						applyTask(rec[0], rec[1], helper.parseDate(rec[2]), guid, status);
						break;
					case 4:
						applyNote(rec[0], rec[1], helper.parseDate(rec[2]), guid, status);
						break;
					}
					if (deleted.length() > 0) {
						deleted += ",";
					}
					deleted += "'" + guid.toString() + "'";
				} else {
					if (status != 4) {
						String deletedGuid = remoteRecords.get(normalizeId(rec[1])).toString();
						String[] deletedRecord = deletedGuid.split(fieldSeparator, -1);
						UUID guid = UUID.fromString(deletedRecord[0]);
						if (deleted.length() > 0) {
							deleted += ",";
						}
						deleted += "'" + guid.toString() + "'";
					}
				}
			}
			// All gathered GUIDs are marked in one statement.
			if (deleted.length() > 0) {
				markDeleted(entityType, deleted);
			}
		}
	}

	/**
	 * Returns the client's result for the statement.
	 */
	public final int executeUpdate(String sql) {
		return client.execute(sql);
	}

	/**
	 * Linear search of guidToWpid by key that returns the mapped WPID, or "" when the GUID is
	 * absent.
	 */
	public final String findWpidByGuid(String guid) {
		for (Object entry : guidToWpid.entrySet()) {
			Map.Entry kv = (Map.Entry) entry;
			if (kv.getKey().equals(guid)) {
				return (String) kv.getValue();
			}
		}
		return "";
	}

	/**
	 * Converts a comma list of contact GUIDs to WPIDs, dropping empty and unknown entries. For
	 * example, "g1,,g3" with only g1 mapped to "12" gives "12". The lookup table is loaded once
	 * per login from non-deleted contacts that have a WPID, keeping the first WPID per GUID.
	 */
	public final String guidsToWpids(String from) {
		if (from.length() == 0) {
			return "";
		}
		if (guidCache == null) {
			guidCache = new HashMap();
			String[] toConvert = queryRows("SELECT WPID,GUID FROM Contacts (nolock) WHERE DelTime is null AND WPID<>''");
			for (int i = 0; toConvert != null && i < toConvert.length; i = i + 2) {
				if (!guidCache.containsKey(toConvert[i + 1])) {
					guidCache.put(toConvert[i + 1], toConvert[i]);
				}
			}
		}
		String wpids = "";
		String[] s = from.split(",");
		for (int j = 0; j < s.length; j++) {
			if (s[j].length() > 0) {
				if (guidCache.containsKey(s[j])) {
					if (wpids.length() > 0) {
						wpids += ",";
					}
					wpids += guidCache.get(s[j]);
				}
			}
		}
		return wpids;
	}

	/**
	 * Case-insensitive search that returns the text after the opening tag's '>' up to the matching
	 * closing tag, or to the end when there is none. For example, "<html><BODY class=x>Hi</body>"
	 * with "BODY" gives "Hi". Returns "" when the tag is absent.
	 */
	public final String extractTag(String body, String tagName) {
		String lowerBody = body.toLowerCase();
		tagName = tagName.toLowerCase();
		int start = lowerBody.indexOf("<" + tagName);
		if (start > -1) {
			start = body.indexOf(">", start);
			if (start > -1) {
				int end = body.toLowerCase().indexOf("</" + tagName + ">", start);
				if (end > -1) {
					return body.substring(start + 1, end);
				}
				return body.substring(start + 1);
			}
		}
		return "";
	}

	/**
	 * Tasks load every GUID,WPID row, while the other types load only rows with Type 9; later rows
	 * with the same GUID overwrite earlier ones.
	 */
	public final void loadWpidMap(int entityType) {
		guidToWpid.clear();
		String filter = (entityType == tasksType ? ("SELECT GUID,WPID from " + tableName(entityType)) : ("SELECT GUID,WPID from " + tableName(entityType) + " WHERE Type=9"));
		String[] rows = queryRows(filter);
		if (rows != null) {
			for (int i = 0; i < rows.length; i = i + 2) {
				guidToWpid.put(rows[i], rows[i + 1]);
			}
		}
	}

	/**
	 * Removes up to 100 GUIDs from pendingGuids and fetches their rows, so the push loops end once
	 * the map is empty. For example, 250 pending GUIDs give batches of 100, 100 and 50, then null.
	 */
	public final String[] fetchPendingBatch(int entityType) {
		if (pendingGuids.size() > 0) {
			StringBuffer guids = new StringBuffer();
			int cnt = 0;
			for (Object item : pendingGuids.keySet()) {
				if (guids.length() > 0) {
					guids.append(",");
				}
				guids.append(sqlLiteral(item.toString()));
				pendingGuids.remove(item);
				if (++cnt == 100) {
					break;
				}
			}
			return fetchRowsByGuid(entityType, guids.toString());
		}
		return null;
	}

	/**
	 * The server table's column order defines the arrRec positions used in the push methods.
	 */
	public final String[] fetchRowsByGuid(int entityType, String guids) {
		return queryRows("Select * FROM " + tableName(entityType) + " WHERE GUID in (" + guids + ")");
	}

	/**
	 * uid is a normalized local UID compared against WPID keys. 1 means the server has no record.
	 * With no DelTime, 0 means equal times, 3 means the server copy is pending and 2 means it
	 * differs otherwise. With a DelTime, 4 means the server time is not before the local one (its
	 * pending entry is dropped), and 2 means the local row is newer.
	 */
	public int compareState(String uid, Date modTime) {
		if (!remoteRecords.containsKey(uid)) {
			return (1);
		}
		String rec = remoteRecords.get(uid).toString();
		String[] arr = rec.split(fieldSeparator, -1);
		int nElem = arr.length;
		if (nElem > 1) {
			if (arr[1].length() == 0) {
				if (helper.parseDate(arr[2]).equals(modTime)) {
					return (0);
				}
				if (pendingGuids.containsValue(uid)) {
					return (3);
				}
				return (2);
			}
			if (!helper.parseDate(arr[2]).before(modTime)) {
				removePending(uid);
				return (4);
			}
			return 2;
		}
		return (1);
	}

	/**
	 * Unknown codes give "".
	 */
	public final String tableName(int entityType) {
		switch (entityType) {
		case 4:
			return "Notes";

		case 3:
			return "Tasks";
		case 1:
			return "Contacts";
		case 2:
			return "Calendar";
		}
		return "";
	}

	/**
	 * Turns a hex local UID into its decimal WPID form: "1A" gives "26". Empty input stays empty,
	 * and input that hexToLong maps to 0 (non-hex, over 8 digits, or zero) is returned unchanged.
	 */
	public final String normalizeId(String from) {
		if (from.length() == 0) {
			return "";
		}
		long h = hexToLong(from);
		if (h == 0) {
			return from;
		}
		return Long.toString(h);
	}

	/**
	 * Fills the 22 slots allocated by syncCalendar. For example, columnMap[3]=1 is Start,
	 * columnMap[12]=20 is MODIFYTIME and columnMap[16]=26 is UID in calendarColumns; slots 13, 15,
	 * 17 and 18 stay 0.
	 */
	public final void mapCalendarColumns() {
		columnMap[2] = 5;
		columnMap[3] = 1;
		columnMap[4] = 2;
		columnMap[5] = 8;
		columnMap[6] = 9;
		columnMap[7] = 13;
		columnMap[8] = 14;
		columnMap[9] = 15;
		columnMap[10] = 16;
		columnMap[11] = 18;
		columnMap[12] = 20;
		columnMap[14] = 21;
		columnMap[16] = 26;
		columnMap[19] = 3;
		columnMap[20] = 4;
		columnMap[21] = 12;
	}

}
