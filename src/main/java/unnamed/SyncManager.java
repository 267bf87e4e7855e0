package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncManager {
	public SqliteContactStore contactsSyncer;
	public CalendarStore calendarSyncer;
	public TaskDatabase tasksSyncer;
	public NoteDatabase notesSyncer;
	public EventLoader fileStore;
	public ServerConnection serverStore;
	public ServerConnection notesServerStore;
	public DatabaseAccess currentDb;
	public AppUtils textUtil = new AppUtils();

	public byte syncType;
	public String[] columns;
	public int folderColumn, parentColumn;
	public String recordSeparator = AppUtils.getSeparator(0);
	public String fieldSeparator = AppUtils.getSeparator(1);
	public Context context;
	public boolean changed;

	public Map localHashes = new ConcurrentHashMap<String, String>();
	public Map keyToUid = new ConcurrentHashMap<String, String>();
	public Map uidToRowId = new ConcurrentHashMap<String, String>();
	public Map rowKeyToUid = new ConcurrentHashMap<String, String>();
	public Map localModifyTimes = new ConcurrentHashMap<String, String>();
	public Map localCreateTimes = new ConcurrentHashMap<String, String>();
	public Map pendingUids = new ConcurrentHashMap<String, String>();
	public Map remoteKeyToUid = new ConcurrentHashMap<String, String>();
	public Map remoteUidToRowId = new ConcurrentHashMap<String, String>();
	public Map remoteRowKeys = new ConcurrentHashMap<String, String>();
	public Map remoteModifyTimes = new ConcurrentHashMap<String, String>();
	public Map remoteCreateTimes = new ConcurrentHashMap<String, String>();
	public Map localPending = new ConcurrentHashMap<String, String>();
	public Map remotePending = new ConcurrentHashMap<String, String>();

	public SyncManager(Context context) {

		contactsSyncer = new SqliteContactStore(context);
		calendarSyncer = new CalendarStore(context);
		calendarSyncer.createTable();
		tasksSyncer = new TaskDatabase(context);
		tasksSyncer.createTable();
		notesSyncer = new NoteDatabase(context);
		notesSyncer.createTable();
		fileStore = new EventLoader(context);
		fileStore.createTable();
		serverStore = new ServerConnection(context);
		notesServerStore = new ServerConnection(context);
		this.context = context;
	}

	/**
	 * Each data type syncs in its own transaction. A false result from syncOnce returns at once,
	 * skipping later types, files and settings. An exception is only logged, and the next type
	 * still runs.
	 */
	public boolean runSync() {

		changed = false;
		SharedPreferences preferences = context.getSharedPreferences("server", 0);
		if (preferences.getBoolean("SyncContacts", true)) {
			currentDb = contactsSyncer;
			syncType = 1;
			contactsSyncer.beginTransaction();
			try {
				if (syncOnce())
					contactsSyncer.markTransactionSuccessful();
				else return false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				contactsSyncer.endTransaction();
			}
		}

		if (preferences.getBoolean("SyncCalenar", true)) {
			currentDb = calendarSyncer;
			syncType = 2;
			calendarSyncer.beginTransaction();
			try {
				if (syncOnce())
					calendarSyncer.commitTransaction();
				else return false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				calendarSyncer.finishTransaction();
			}
		}

		if (preferences.getBoolean("SyncTasks", true)) {
			currentDb = tasksSyncer;
			syncType = 5;
			tasksSyncer.beginTransaction();
			try {
				if (syncOnce())
					tasksSyncer.setTransactionSuccessful();
				else return false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				tasksSyncer.endTransaction();
			}
		}

		if (preferences.getBoolean("SyncNotes", true)) {
			currentDb = notesSyncer;
			syncType = 19;
			notesSyncer.beginTransactions();
			try {
				if (syncOnce())
					notesSyncer.commitTransactions();
				else return false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				notesSyncer.endTransactions();
			}
		}
		syncType = 18;
		serverStore.login(syncType);
		fileStore.beginTransaction();
		try {
			// Both directions run: local files missing on the server first, then server files
			// missing locally.
			copyMissingFiles(true);
			copyMissingFiles(false);
			fileStore.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			fileStore.endTransaction();
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("settings", serverStore.requestFile("settings.xml", (byte) 2));
		editor.apply();
		return true;
	}

	public final boolean syncOnce() {

		if (!serverStore.login(syncType)) return false;
		if (!serverStore.checkUser()) return false;
		if (!serverStore.open()) return false;
		if (syncType == 19) {
			// note bodies are kept in a separate store
			notesServerStore.login((byte) 20);
			notesServerStore.open();
		}
		// The tag column must exist on both sides before loading, because the column list ends
		// with FolderSyncTag,UID.
		ensureFolderColumn(currentDb, 0);
		ensureFolderColumn(serverStore, 1);
		ensureRootRow(serverStore);
		configureIndices();
		loadRows(currentDb, localHashes, keyToUid, uidToRowId, rowKeyToUid, true);
		loadRows(serverStore, pendingUids, remoteKeyToUid, remoteUidToRowId, remoteRowKeys, false);
		mergePending();
		return true;
	}

	public final void copyMissingFiles(boolean fromLocal) {
		String localFiles, remoteFiles;
		if (fromLocal) {
			localFiles = fileStore.queryToText("select FileName,Modify,CRCID from main");
			remoteFiles = serverStore.queryToText("select FileName,Modify,CRCID from main");
		} else {
			localFiles = serverStore.queryToText("select FileName,Modify,CRCID from main");
			remoteFiles = fileStore.queryToText("select FileName,Modify,CRCID from main");
		}
		if (localFiles.length() > 0) {
			String[] records = localFiles.split(recordSeparator);
			for(int i = 0; i < records.length; i++) {
				String[] fields = records[i].split(fieldSeparator);
				// A file counts as present when the other listing has a row ending in its CRCID.
				// Modify times are not compared.
				if (!(remoteFiles + recordSeparator).contains(fieldSeparator + fields[2] + recordSeparator)) {
					if (fromLocal) {
						byte[] blob = fileStore.readFile(fields[2]);
						serverStore.writeFile(fields[0], fields[1], fields[2], blob);
					} else {
						byte[] blob = serverStore.readFile(fields[2]);
						fileStore.writeFile(fields[0], fields[1], fields[2], blob);
					}
				}
			}
		}
	}

	public final String buildColumnList() {

		columns = null;

		String sql = "";
		switch(syncType) {

			case 1:
				for(int i = 1; i <= 79; i++) sql = textUtil.appendItem(sql, currentDb.getColumnName(i), ",");
				break;
			case 2:
				for(int i = 1; i <= 19; i++) sql = textUtil.appendItem(sql, currentDb.getColumnName(i), ",");
				break;
			case 5:
				for(int i = 1; i <= 23; i++) sql = textUtil.appendItem(sql, currentDb.getColumnName(i), ",");
				break;
			case 19:
				for(int i = 1; i <= 12; i++) sql = textUtil.appendItem(sql, currentDb.getColumnName(i), ",");
				sql += ",Date,Tag,Contacts";
		}
		return sql + ",FolderSyncTag,UID";
	}

	/**
	 * Copies bodies of newly inserted notes, up to ten row ids per query. Only UIDs known to both
	 * stores are included. isServer true pulls server bodies into local notes, and false pushes
	 * local bodies.
	 */
	public final void fetchBodies( Map pendingRows, boolean isServer) {

		if (syncType != 19 || pendingRows.size() == 0) return;

		Iterator<Map.Entry<String, String>> iterator = pendingRows.entrySet().iterator();
		while(true) {

			// rows are handled in batches of ten
			String sql = "";
			int j = 0;
			while (iterator.hasNext() == true) {

				String uid = (String) iterator.next().getKey();
				if (remoteUidToRowId.containsKey(uid) && uidToRowId.containsKey(uid)) {

					String rowID = isServer == true
						? (String) remoteUidToRowId.get(uid)
						: (String) uidToRowId.get(uid);
					sql = textUtil.appendItem(sql, "'" + rowID + "'", ",");
					j++;
				}
				if (j == 10 || iterator.hasNext() == false) {
					if (isServer == true) {

						uid = notesServerStore.queryToText("select RowID,Body from main where ROWID in (" + sql + ")");
						if (uid.length() > 0) {

							String[] records = uid.split(recordSeparator, -1);
							for (j = 0; j < records.length; j++) {

								String[] fields = records[j].split(fieldSeparator, -1);
								if (fields[1].length() > 0) {
									String rowKey = "K" + fields[0];
									// The server row id is mapped to its UID, then to the local
									// row id.
									uid = (String) uidToRowId.get(remoteRowKeys.get(rowKey));
									notesSyncer.writeBody(fields[1], uid, true);
								}
							}
						}
					} else {

						// The quotes are removed so the list splits back into plain row ids.
						sql = sql.replace("'", "");
						String[] rowIDs = sql.split(",");
						for(j = 0; j < rowIDs.length; j++) {

							String body = notesSyncer.readBody(rowIDs[j]);
							String rowKey = "K" + rowIDs[j];
							uid = (String) remoteUidToRowId.get(rowKeyToUid.get(rowKey));
							notesServerStore.sendUpdate(body, uid, "1");
						}
					}
					break;
				}
			}
			if (iterator.hasNext() != true) return;
		}
	}

	public final void mergePending() {

		String sql = buildColumnList();
		localPending.clear();
		remotePending.clear();
		Map localHashesNew = new ConcurrentHashMap<String, String>();
		Map remoteHashesNew = new ConcurrentHashMap<String, String>();

		StringBuilder localIDs = new StringBuilder();
		StringBuilder remoteIDs = new StringBuilder();
		localIDs.append("update main set UID = case UID ");

		for (Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>) localHashes.entrySet()) {

			String uid = (String) entry.getKey();
			String pendingRecord;
			String pendingRecord2;
			if (pendingUids.containsKey(uid)) pendingRecord2 = (String) pendingUids.get(uid);
			else pendingRecord2 = "";


			if (pendingRecord2.length() > 0) {

				// With updateTable false, a record that already carries a tag comes back
				// unchanged. Only an empty tag is computed and queued for writing.
				pendingRecord = appendHash(currentDb, uid, (String) localHashes.get(uid), false, localHashesNew);
				pendingRecord2 = appendHash(serverStore, uid, pendingRecord2, false, remoteHashesNew);
				String[] fields = pendingRecord.split(fieldSeparator, -1);
				int folderHash1 = textUtil.toInt(fields[fields.length - 1]);
				// The last field is the stored tag. Trimming it leaves only the content, which is
				// what appendHash hashes.
				String pendingRecord3 = trimHashSuffix(pendingRecord, fields[fields.length - 1]);
				int localHash = textUtil.hashBytes(pendingRecord3.getBytes());

				fields = pendingRecord2.split(fieldSeparator, -1);
				pendingRecord3 = trimHashSuffix(pendingRecord2, fields[fields.length - 1]);
				int remoteHash = textUtil.hashBytes(pendingRecord3.getBytes());

				// FolderSyncTag holds the hash both sides had at the last sync. If local content
				// still equals it, only the server changed and its version is written locally. If
				// server content equals it, the local version is written to the server.
				if (localHash != remoteHash) {

					if (localHash == folderHash1) {
						remoteHashesNew.put(uid, remoteHash);
						pendingRecord2 = stripLastField(pendingRecord2);
						pendingRecord2 += remoteHash + fieldSeparator + uid;
						updateRecord(pendingRecord2, currentDb, uidToRowId, sql, true);
					}
					if (remoteHash == folderHash1) {
						localHashesNew.put(uid, localHash);
						pendingRecord = stripLastField(pendingRecord);
						pendingRecord += localHash + fieldSeparator + uid;
						updateRecord(pendingRecord, serverStore, remoteUidToRowId, sql, false);
					}

					// changed on both sides: keep both versions as separate records
					if ((remoteHash != folderHash1) && (localHash != folderHash1)) {

						// Both sides changed. The local row is renamed to a fresh UID and tagged
						// with its own hash. The server version is then inserted locally under the
						// old UID, and the local version goes to the server under the new one, so
						// each store ends with both copies. The maps are updated so later Parent
						// and body lookups find the renamed row.
						String newUid = textUtil.newUid();
						currentDb.execute("update main set FolderSyncTag='" + localHash + "',UID=" + quoted(newUid) + " where UID=" + quoted(uid));
						String rowID = (String) uidToRowId.get(uid);
						uidToRowId.remove(uid);
						rowKeyToUid.remove("K" + rowID);
						uidToRowId.put(newUid, rowID);
						rowKeyToUid.put("K" + rowID, newUid);

						pendingRecord2 = stripLastField(pendingRecord2);
						pendingRecord2 += remoteHash + fieldSeparator + uid;
						insertRecord(pendingRecord2, currentDb, localPending, sql, true);
						pendingRecord = stripLastField(pendingRecord);
						pendingRecord += localHash + fieldSeparator + newUid;
						insertRecord(pendingRecord, serverStore, remotePending, sql, false);
					}
				} else if (localHash != folderHash1) {
					localHashesNew.put(uid, localHash);
					remoteHashesNew.put(uid, remoteHash);
				}
				// Removing handled UIDs leaves pendingUids with rows that exist only on the
				// server, for the loop below.
				pendingUids.remove(uid);
			} else {

				pendingRecord = appendHash(currentDb, uid, (String) localHashes.get(uid), true, localHashesNew);
				// This key is built the same way as in loadRows: drop the tag, then the trailing
				// separator character, so the content can be looked up in remoteKeyToUid.
				String rowKey = stripLastField(pendingRecord);
				rowKey = rowKey.substring(0, rowKey.length() - 1);
				String rowID = "";
				// A hit is the UID of a server row with identical content. That row is renamed to
				// the local UID instead of getting a duplicate inserted.
				if (remoteKeyToUid.containsKey(rowKey)) rowID = (String) remoteKeyToUid.get(rowKey);

				if (rowID.length() == 0) {
					pendingRecord += fieldSeparator + uid;
					insertRecord(pendingRecord, serverStore, remotePending, sql, false);
				} else {
					localIDs.append(" when " + quoted(rowID) + " then " + quoted(uid));
					if (remoteIDs.length() > 0) remoteIDs.append(",");
					remoteIDs.append(quoted(rowID));
					pendingUids.remove(rowID);
				}
			}
		}
		if (remoteIDs.length() > 0) {
			// One CASE statement renames all matched server rows. It runs only when at least one
			// match was found.
			remoteIDs = localIDs.append(" end where UID in (" + remoteIDs.toString() + ")");
			serverStore.execute(remoteIDs.toString());
		}

		for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>) pendingUids.entrySet()) {
			String uid = (String) entry.getKey();
			if ((localHashes.containsKey(uid) ? (String) localHashes.get(uid) : "").length() == 0) {
				String record = (String) pendingUids.get(uid);
				record = appendHash(serverStore, uid, record, true, remoteHashesNew);
				record += fieldSeparator + uid;
				insertRecord(record, currentDb, localPending, sql, true);
			}
		}

		// This must follow all inserts, which leave a placeholder folder. It loads the new row ids
		// and resolves the folders. It must also precede fetchBodies, which needs those row ids.
		updateParents(currentDb, localPending, uidToRowId, rowKeyToUid);
		updateParents(serverStore, remotePending, remoteUidToRowId, remoteRowKeys);
		fetchBodies(localPending, true);
		fetchBodies(remotePending, false);
		// A UID present in both maps is written twice per store, and the later statement wins.
		updateFolderTags(currentDb, remoteHashesNew);
		updateFolderTags(currentDb, localHashesNew);
		updateFolderTags(serverStore, localHashesNew);
		updateFolderTags(serverStore, remoteHashesNew);
	}

	private static String quoted(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * The trailing separator is kept. With "|" as separator, "a|b|7" becomes "a|b|".
	 */
	public final String stripLastField(String value) {
		int pos = textUtil.lastIndexOfFrom(value, fieldSeparator, value.length());
		return value.substring(0, pos + 1);
	}

	/**
	 * Makes the last field the content hash. With updateTable false an existing tag is kept even
	 * if stale. A recomputed value is stored, as an Integer, only when it differs.
	 */
	public final String appendHash(DatabaseAccess db, String uid, String record, boolean updateTable, Map storage) {
		int pos = textUtil.lastIndexOfFrom(record, fieldSeparator, record.length());
		String hashText = record.substring(pos + 1);
		if (hashText.length() != 0 && updateTable != true) return record;
		String content = record.substring(0, pos);
		int hashValue = textUtil.hashBytes(content.getBytes());
		if (hashText.equals("" + hashValue)) return record;
		storage.put(uid, hashValue);
		return content + fieldSeparator + hashValue;
	}

	/**
	 * Cuts at the last separator+value. A match at position 1 or earlier gives "".
	 */
	public final String trimHashSuffix(String record, String hashValue) {
		int pos = textUtil.lastIndexOfFrom(record, fieldSeparator + hashValue, record.length());
		if (pos <= 1) return "";
		return record.substring(0, pos);
	}

	/**
	 * These are indexes into the split record. A value of 0 turns folder or parent handling off.
	 */
	public final void configureIndices() {

		switch(syncType) {
			case 1:
				folderColumn = 75;
				parentColumn = 76;
				break;
			case 2:
				folderColumn = parentColumn = 0;
				break;
			case 5:
				folderColumn = 20;
				parentColumn = 0;
				break;
			case 19:
				folderColumn = 8;
				parentColumn = 9;
				break;
			default:
				folderColumn = parentColumn = 0;
		}
	}

	public final void ensureRootRow(DatabaseAccess db) {

		// Contacts and notes keep a root row with ROWID 1, which server loads skip.
		if ((syncType != 1) && (syncType != 19)) return;
		String rowId = db.queryToText("select ROWID from [main] where ROWID='1'");
		if (rowId.length() == 0) db.execute("insert into main (Type) values ('9')");
	}

	/**
	 * Scans column names from 1 until the tag is found or an empty name ends the scan, then adds
	 * the column.
	 */
	public final void ensureFolderColumn(DatabaseAccess db, int i) {
		int column = 0;
		do {
			column++;
			String columnName = db.getColumnName(column);
			if (columnName.equals("FolderSyncTag")) return;
			if (columnName.length() == 0) break;
		} while(true);
		db.execute("ALTER TABLE main ADD " + "FolderSyncTag" + " TEXT");
	}

	public final void updateFolderTags(DatabaseAccess db, Map hashes) {

		if (hashes.size() == 0) return;
		StringBuilder uids = new StringBuilder();
		StringBuilder whereIds = new StringBuilder();
		uids.append("update main set FolderSyncTag = case UID ");
		for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>) hashes.entrySet()) {

			String uid = (String) entry.getKey();
			// The hash maps must hold Integer values despite their declared types. Any other value
			// fails this cast.
			uids.append(" when " + quoted(uid) + " then '" + ((Integer) hashes.get(uid)).intValue() + "'");
			if (whereIds.length() > 0) whereIds.append(",");
			whereIds.append(quoted(uid));
		}
		uids = uids.append(" end where UID in (" + whereIds.toString() + ")");
		db.execute(uids.toString());
	}

	public final String formatDateField(String value) {
		if (value.length() <= 0) return "";
		if (textUtil.parseDate(value) == null) return "";
		return textUtil.formatDate(textUtil.parseDate(value), "yyyy-MM-dd");
	}

	public final void loadRows(DatabaseAccess db, Map records, Map keyToUid, Map uidToRowID, Map rowKeysToUid, boolean isLocal) {

		String sql = buildColumnList();
		records.clear();
		keyToUid.clear();
		uidToRowID.clear();
		rowKeysToUid.clear();
		(isLocal == true ? localModifyTimes : remoteModifyTimes).clear();
		(isLocal == true ? localCreateTimes : remoteCreateTimes).clear();

		String query = "select ROWID,UID,MODIFYTIME,CreateTime from [main]";
		if ((isLocal == false) && ((syncType == 1) || (syncType == 19))) {
			query += " where ROWID>1";
		}
		String result = db.queryToText(query);
		if (result.length() > 0) {

			String rowID;
			Map changedUIDs = new ConcurrentHashMap<String, String>();
			String[] records2 = result.split(recordSeparator, -1);
			for(int i = 0; i < records2.length; i++) {

				String[] fields = records2[i].split(fieldSeparator, -1);
				// duplicate or missing UIDs get a fresh one
				if (uidToRowID.containsKey(fields[1]) || (fields[1].length() == 0)) {
					fields[1] = textUtil.newUid();
					changedUIDs.put(fields[0], fields[1]);
				}

				uidToRowID.put(fields[1], fields[0]);
				rowID = "K" + fields[0];
				// The "K" prefix lets remapKeys tell row ids from UIDs. The first UID seen for a
				// row id is kept.
				if (rowKeysToUid.containsKey(rowID) == false) rowKeysToUid.put(rowID, fields[1]);
				// After the fix above the UID is never empty, so only rows without a modify time
				// are left out of the time maps.
				if ((fields[1].length() <= 0) || (fields[2].length() <= 0)) continue;

				if (isLocal == true) {
					if (localModifyTimes.containsKey(fields[1]) == false) localModifyTimes.put(fields[1], fields[2]);
					if (localCreateTimes.containsKey(fields[1]) == true) continue;
					localCreateTimes.put(fields[1], fields[3]);
					continue;
				}
				if (remoteModifyTimes.containsKey(fields[1]) == false) remoteModifyTimes.put(fields[1], fields[2]);
				if (remoteCreateTimes.containsKey(fields[1]) == true) continue;
				remoteCreateTimes.put(fields[1], fields[3]);
			}

			// Fresh UIDs are written back in a single CASE update keyed by ROWID, so they persist.
			if (changedUIDs.size() > 0) {

				StringBuilder localIDs = new StringBuilder();
				String someIDs = "";
				localIDs.append("update main set UID = case ROWID ");
				for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>) changedUIDs.entrySet() ) {

					String someID = (String) entry.getKey();
					localIDs.append(" when '" + someID + "' then '" + (String) changedUIDs.get(someID) + "'");
					someIDs = textUtil.appendItem(someIDs, "'" + someID + "'", ",");
				}
				localIDs = localIDs.append(" end where ROWID in (" + someIDs + ")");
				db.execute(localIDs.toString());
			}
		}

		// Rows are read in pages of 100 by offset, and a short page ends the loop. Server contacts
		// and notes skip root row 1 and rows whose Parent is not above 0.
		for(int i = 0; ; i += 100) {

			query = "select " + sql + " from [main]";
			if ((syncType != 1) && (syncType != 19)) {
				query = query + " where rowid>0 order by ROWID limit ";
			} else if (isLocal == true) {
				query = query + " where rowid>0 order by Type,ROWID limit ";
			} else {
				query = query + " where rowid>1 and Parent>0 order by Type,ROWID limit ";
			}
			result = db.queryToText(query + i + ",100");
			if (result.length() <= 0) break;
			// The normalisation below makes both stores produce the same text, and so the same
			// hash, for one item. Empty numbers become "0" and dates become yyyy-MM-dd.
			String[] records2 = result.replace("\r\n", "\n").split(recordSeparator, -1);

			for(int i2 = 0; i2 < records2.length; i2++) {

				String[] fields = records2[i2].split(fieldSeparator, -1);

				switch(syncType) {

					case 1:
						fields[50] = formatDateField(fields[50]);
						fields[40] = "";
						if (fields[74].equals("9")) fields[37] = "";
						break;
					case 2:
						if (fields[13].length() == 0) fields[13] = "0";
						if (fields[14].length() == 0) fields[14] = "0";
						fields[15] = formatDateField(fields[15]);
						break;
					case 5:
						if (fields[9].length() == 0) fields[9] = "0";
						if (fields[12].length() == 0) fields[12] = "0";
						if (fields[13].length() == 0) fields[13] = "0";
						if (fields[15].length() == 0) fields[15] = "0";
						if (fields[16].length() == 0) fields[16] = "0";
						fields[0] = formatDateField(fields[0]);
						fields[1] = formatDateField(fields[1]);
						fields[11] = formatDateField(fields[11]);
						fields[17] = formatDateField(fields[17]);
						break;
					case 19:
						fields[1] = normalizeLines(fields[1]);
						// j runs 4 to 7, so fields 3 to 6 are defaulted.
						for(int j = 4; j < 8; j++) {
							if (fields[j - 1].length() == 0) fields[j - 1] = "0";
						}
						if (fields[7].equals("3")) fields[7] = "4";
						fields[12] = formatDateField(fields[12]);
				}

				// Row ids differ between stores, so the folder reference becomes the folder's UID.
				// A reference to an unknown row is cleared.
				if (folderColumn > 0) {
					if (rowKeysToUid.containsKey("K" + fields[folderColumn])) {
						fields[folderColumn] = remapKeys(fields[folderColumn], rowKeysToUid);
					} else {
						fields[folderColumn] = "";
					}
				}
				if (parentColumn > 0) fields[parentColumn] = remapKeys(fields[parentColumn], rowKeysToUid);
				records2[i2] = textUtil.join(fields, fieldSeparator);
				// Here the trailing UID is cut off. The stored value ends with the tag and is
				// keyed by UID, and the first row wins.
				String record = trimHashSuffix(records2[i2], fields[fields.length - 1]);
				if (records.containsKey(fields[fields.length - 1]) == false) {
					records.put(fields[fields.length - 1], record);
				}

				record = stripLastField(record);
				record = record.substring(0, record.length() - 1);
				if (keyToUid.containsKey(record) == false) keyToUid.put(record, fields[fields.length - 1]);
			}
			if (records2.length < 100) break;
		}
	}

	/**
	 * This translates a comma list both ways. Numeric entries are looked up as "K"+id, others as
	 * plain keys, and unmatched entries pass through. For example, "12,u7" with {K12: u3} gives
	 * "u3,u7".
	 */
	public final String remapKeys(String value, Map keyToUid) {

		if (value.length() > 0) {

			String[] values = value.split(",", -1);

			for(int i = 0; i < values.length; i++) {

				if (values[i].length() > 0) {

					if (textUtil.isNumeric(values[i])) {
						if (keyToUid.containsKey("K" + values[i])) {
							values[i] = (String) keyToUid.get("K" + values[i]);
						}
					} else if (keyToUid.containsKey(values[i])) {
						values[i] = (String) keyToUid.get(values[i]);
					}
				}
			}
			return textUtil.join(values, ",");
		} else return "";
	}

	public final String normalizeLines(String value) {

		int startLine = 0;
		String text = value;
		// drop a leading byte order mark followed by a line break
		if ((value.length() > 2)) {

			byte[] utf = value.substring(0, 2).getBytes();
			if ((utf.length == 4) && (utf[0] == -17) && (utf[1] == -69) && (utf[2] == -65) && (utf[3] == 10)) {
				text = value.substring(2);
			}
		}
		if ((value.length() > 3) && (text.length() == value.length())) {

			byte[] utf = value.substring(0, 3).getBytes();
			if ((utf.length == 5) && (utf[0] == -17) && (utf[1] == -69) && (utf[2] == -65) && (utf[3] == 32) && (utf[4] == 10)) {
				text = value.substring(3);
			}
		}

		// Lines are trimmed and trailing blank lines are dropped; leading ones stay. For example,
		// "x \n y\n \n" gives "x\ny".
		StringBuilder sb = new StringBuilder();
		String[] values = text.split("\n");
		int endLine = values.length - 1;
		for(int end = values.length - 1; end >= 0; end--) {
			if (values[end].trim().length() > 0) {
				endLine = end;
				break;
			}
		}
		for(int i = startLine; i <= endLine; i++) {
			sb.append(values[i].trim());
			if (i < endLine) sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Overwrites a row with a record from the other store. isServer true means the record came
	 * from the server and goes to the local store. columns is cached until buildColumnList resets
	 * it. It must match record order: the listed columns, then MODIFYTIME and CREATETIME.
	 */
	public final void updateRecord(String key, DatabaseAccess db, Map UIDs, String columnNames, boolean isServer) {
		long now = System.currentTimeMillis();

		String[] fields = key.split(fieldSeparator, -1);
		String uid = fields[fields.length - 1];

		if (columns == null) {
			columnNames += ",MODIFYTIME,CREATETIME";
			columns = columnNames.split(",");
		}
		String timestamp = fieldSeparator + textUtil.formatDate(new Date(now), "yyyy-MM-dd HH:mm:ss");
		if (isServer == true) {

			// The modify time comes from the source side when known, otherwise from the current
			// time.
			if (remoteModifyTimes.containsKey(uid)) key = key + fieldSeparator + remoteModifyTimes.get(uid);
			else key = key + timestamp;
		} else {
			if (localModifyTimes.containsKey(uid)) key = key + fieldSeparator + localModifyTimes.get(uid);
			else key = key + timestamp;
		}
		key = key + timestamp;

		String[] value = key.split(fieldSeparator, -1);
		if (UIDs.containsKey(uid)) key = (String) UIDs.get(uid);
		else key = "";

		String rowId;
		for(int i = 0; i < value.length; i++) {

			if ((i == folderColumn) && (folderColumn > 0)) {

				value[i] = remapKeys(value[i], UIDs);
				// An empty folder becomes "1" (the server root row) for contacts and notes written
				// to the server. Otherwise it becomes "0".
				if (value[i].length() == 0) {
					if (isServer != true)
						if ((syncType > 1) && (syncType != 19))
							value[i] = "0";
						else value[i] = "1";
					else value[i] = "0";
				}
			}
			value[i] = "'" + value[i].replace("'", "''") + "'";
		}

		rowId = db.saveRecord(columns, value, key);
		// The note body is copied separately, using the source row id found by UID.
		if (syncType == 19) {
			if (isServer == true) {

				uid = serverStore.queryToText("select ROWID from main where UID=" + quoted(uid));
				String body = notesServerStore.queryToText("select Body from main where ROWID=" + uid);
				notesSyncer.writeBody(body, rowId, false);
			} else {

				uid = notesSyncer.queryToText("select ROWID from main where UID=" + quoted(uid));
				String body = notesSyncer.readBody(uid);
				notesServerStore.sendUpdate(body, rowId, "0");
			}
		}
		changed = true;
	}

	/**
	 * Inserts a record from the other store as a new row. The original folder value is saved in
	 * UIDs. That entry also marks the UID for body copying.
	 */
	public final void insertRecord(String key, DatabaseAccess db, Map UIDs, String columnNames, boolean isServer) {
		long now = System.currentTimeMillis();

		String[] fields = key.split(fieldSeparator, -1);
		String uid = fields[fields.length - 1];

		if (columns == null) {
			columnNames += ",MODIFYTIME,CREATETIME";
			columns = columnNames.split(",");
		}
		String timestamp = fieldSeparator + textUtil.formatDate(new Date(now), "yyyy-MM-dd HH:mm:ss");

		if (isServer == true) {

			if (remoteModifyTimes.containsKey(uid)) key = key + fieldSeparator + remoteModifyTimes.get(uid);
			else key = key + timestamp;
			if (remoteCreateTimes.containsKey(uid)) key = key + fieldSeparator + remoteCreateTimes.get(uid);
			else key = key + timestamp;
		} else {
			if (localModifyTimes.containsKey(uid)) key = key + fieldSeparator + localModifyTimes.get(uid);
			else key = key + timestamp;
			if (localCreateTimes.containsKey(uid)) key = key + fieldSeparator + localCreateTimes.get(uid);
			else key = key + timestamp;
		}

		String[] value = key.split(fieldSeparator, -1);

		for(int i = 0; i < value.length; i++) {

			if ((i == folderColumn) && (folderColumn > 0)) {

				// remember the original folder; it is resolved after all rows are inserted
				UIDs.put(uid, value[i]);
				// This is a placeholder until updateParents runs. "1" is the server root row for
				// contacts and notes.
				if ((syncType != 1) && (syncType != 19)) value[i] = "0";
				else if (isServer == true) value[i] = "0";
				else value[i] = "1";
			}
			value[i] = "'" + value[i].replace("'", "''") + "'";
		}

		db.saveRecord(columns, value, null);
		changed = true;
	}

	/**
	 * Adds rows inserted this run to the ROWID/UID maps. Then sets Parent to the folder's row id
	 * for each pending UID whose folder is known.
	 */
	public final void updateParents(DatabaseAccess db, Map UIDs, Map UIDs1, Map rowToKeys) {

		if (UIDs.size() == 0) return;

		String[] rows = db.queryToText("select ROWID,UID from main").split(recordSeparator);
		for(int i = 0; i < rows.length; i++) {

			String[] fields = rows[i].split(fieldSeparator, -1);
			if (UIDs1.containsKey(fields[1]) == false) {
				UIDs1.put(fields[1], fields[0]);
				rowToKeys.put("K" + fields[0], fields[1]);
			}
		}

		StringBuilder sql = new StringBuilder();
		StringBuilder idList = new StringBuilder();
		sql.append("update main set Parent = case UID ");
		for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>) UIDs.entrySet()) {

			String uid = (String) entry.getKey();
			String rowId = (String) entry.getValue();
			if ((rowId.length() <= 0) || UIDs1.containsKey(rowId) == false) continue;
			sql.append(" when " + quoted(uid) + " then " + quoted((String) UIDs1.get(rowId)));
			if (idList.length() > 0) idList.append(",");
			idList.append(quoted(uid));
		}
		if (idList.length() > 0) {
			sql = sql.append(" end where UID in (" + idList.toString() + ")");
			db.execute(sql.toString());
		}
	}

}
