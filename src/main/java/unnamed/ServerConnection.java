package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServerConnection implements ContactStore {
    public Context context;
    public String host;
    public int port;
    public byte mode;
    public String userName;
    public String token;
    public AppUtils codec = new AppUtils();
    public int userId;
    public String[] folders;
    public String delimiter = AppUtils.getSeparator(9);
    public String sectionSeparator = AppUtils.getSeparator(0);
    public String fieldSeparator = AppUtils.getSeparator(1);
    public boolean settingsLoaded;
    public boolean privateMode;

    public ServerConnection(Context src) {
        context = src;
        SharedPreferences settings = context.getSharedPreferences("server", 0);
        String[] result = settings.getString("ip", "").split(":", -1);

        host = result[0];

        if (host.indexOf("@") > 0 && result.length == 2) {
            result = fetchServerInfo(result[0].trim(), result[1].trim()).split(":", -1);
            host = result[0];
        }

        if (result.length == 1) {
            port = 6512;
        } else {
            port = codec.toInt(result[1]);
        }

        userName = settings.getString("name", "");
        token = codec.decrypt(codec.getKey(), settings.getString("pwd2", ""));
    }

    @Override
    public String saveRecord(String[] fields, String[] values, String id) {
        String newSql = "";
        String[] f;
        String[] v;

        // both arrays are sized from the number of values
        if (id == null) {
            if (privateMode) {
                f = new String[values.length + 4];
                v = new String[values.length + 4];
            } else {
                f = new String[values.length + 2];
                v = new String[values.length + 2];
            }
        } else {
            f = new String[values.length + 1];
            v = new String[values.length + 1];
        }

        System.arraycopy(fields, 0, f, 0, fields.length);

        f[fields.length] = "MODIFIER";

        if (id == null) {
            f[fields.length + 1] = "CREATOR"; //只在create時插上createUser

            if (privateMode) {
                f[fields.length + 2] = "READACCESS";
                f[fields.length + 3] = "MODIFYACCESS";
            }
        }

        System.arraycopy(values, 0, v, 0, values.length);
        v[values.length] = "'" + userId + "'";

        if (id == null) {
            v[values.length + 1] = "'" + userId + "'"; //只在create時插上createUser

            if (privateMode) {
                v[values.length + 2] = "'," + userId + ",'";
                v[values.length + 3] = "'," + userId + ",'";
            }
        }

        if (id == null) {
            newSql = buildInsert(f, v);
        } else {
            newSql = "update main set ";
            for (int j = 0; j <= f.length - 1; j++) {
                if (!f[j].equals("CREATETIME") && !f[j].equals("UID") && f[j].length() > 0) {
                    if (newSql.indexOf("=") > 0) {
                        newSql += ",";
                    }
                    if (v[j] == null) {
                        v[j] = "''";
                    }
                    newSql += (f[j] + "=" + v[j].replace("\n", "\r\n"));
                }
            }
            newSql += " where ROWID=" + id;
        }

        sendCommand(newSql);

        return id;
    }

    @Override
    public String getFolder(int position) {
        return position >= folders.length ? "" : folders[position];
    }

    @Override
    public String queryToText(String sql) {
        byte[] response = buildRequest((byte) 28, sql);
        return codec.getString(response);
    }

    @Override
    public void sendCommand(String sql) {
        buildRequest((byte) 45, sql);
    }

    @Override
    public void execute(String sql) {
        sendCommand(sql);
    }

    /** True when the server answers for the current mode's table. */
    public boolean open() {
        return buildRequest((byte) 28, "select count(*) from main") != null;
    }

    /** Column index of the current mode's table, from 0; "" past the last. */
    @Override
    public String getColumnName(int index) {
        String[] columns = queryToText("pragma table_info(main)").split(sectionSeparator);
        return index < columns.length ? columns[index].split(fieldSeparator)[1] : "";
    }

    /** The file stored under this CRC id, asked for like settings.xml but with the mode as file type. */
    public byte[] readFile(String crc) {
        return requestFileBytes(crc, mode);
    }

    /** A file row of the current mode's table, with the content sent as the attachment named by the CRC id. */
    public void writeFile(String name, String modify, String crc, byte[] data) {
        saveRecord(new String[]{"FileName", "Modify", "CRCID"}, new String[]{quoted(name), quoted(modify), quoted(crc)}, null);
        sendAttachment(crc, "main", "0", data);
    }

    private static String quoted(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public void sendAttachment(String path, String tablename, String id, byte[] content) {
        byte[] part1 = (path + delimiter + tablename).getBytes();
        byte[] request = new byte[part1.length + 10 + content.length];
        request[0] = 50;
        request[1] = mode;
        byte[] idValue = AppUtils.intToBytes(codec.toInt(id));
        System.arraycopy(idValue, 0, request, 2, idValue.length);
        byte[] lengthValue = AppUtils.intToBytes(part1.length);
        System.arraycopy(lengthValue, 0, request, 6, lengthValue.length);
        System.arraycopy(part1, 0, request, 10, part1.length);
        System.arraycopy(content, 0, request, 10 + part1.length, content.length);

        sendFramed((byte) 50, request);
    }

    public String requestFile(String filename, byte filetype) {
        return codec.getString(requestFileBytes(filename, filetype));
    }

    private byte[] requestFileBytes(String filename, byte filetype) {
        byte[] filename1 = filename.getBytes();
        byte[] request = new byte[3 + filename1.length];
        request[0] = 33;
        request[1] = filetype;
        request[2] = (byte) filename1.length;
        System.arraycopy(filename1, 0, request, 3, filename1.length);
        return sendFramed((byte) 33, request);
    }

    public final String buildInsert(String[] f, String[] v) {
        String fields = "", values = "";
        String command = "";
        for (int j = 0; j <= f.length - 1; j++) {
            if (f[j].length() > 0) {
                fields = codec.appendItem(fields, f[j], ",");
                if (v[j] == null) {
                    v[j] = "''";
                }
                values = codec.appendItem(values, v[j].replace("\n", "\r\n"), ",");
            }
        }
        command = "insert into main (" + fields + ") VALUES (" + values + ")";

        return command;
    }

    public String fetchServerInfo(String account, String pwd) {
        // 定義網站
        String url = context.getSharedPreferences("settings", 0).getString("lookupurl", "https://www.server-lookup.example/serverservice.aspx") + "?Action=Get2&Mail=" + URLEncoder.encode(account.toLowerCase(), StandardCharsets.UTF_8);

        HttpClient httpclient = new DefaultHttpClient();
        // 設定請求方式為 POST，密碼放在表單內容而不在網址
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("PWD", pwd)), StandardCharsets.UTF_8));
        String ip = "";
        HttpResponse httpResponse;
        try {
            httpResponse = httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            return "";
        } catch (IOException e) {
            return "";
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // 如果回應成功, 就會回應 200
        if (statusCode == 200) {
            System.out.println("get information 200");
            // 取得伺服器資料
            try {
                String value = EntityUtils.toString(httpResponse.getEntity());
                ip = value.split(AppUtils.getSeparator(13))[0];
            } catch (ParseException e) {
                return "";
            } catch (IOException e) {
                return "";
            }
        } else {
            return "";
        }

        return ip;
    }

    public boolean checkUser() {
        byte[] response = buildRequest((byte) 54, userName + delimiter + token);
        if (response == null || response.length == 1) {
            return false;
        }

        String result = codec.getString(response);

        String[] all = result.split(sectionSeparator);
        String records;
        String[] items;

        folders = all[1].split(",");

        records = all[0];
        String[] users = records.split(AppUtils.getSeparator(13));
        for (int i = 0; i < users.length; i++) {
            items = users[i].split(delimiter);
            if (items[1].equals(userName)) {
                userId = codec.toInt(items[0]);
                if (!settingsLoaded) {
                    SharedPreferences settings = context.getSharedPreferences("server", 0);
                    String content = requestFile("settings.xml", (byte) 2);
                    if (content.length() > 0) {
                        SharedPreferences.Editor obj = settings.edit();
                        obj.putString("settings", content);
                        obj.apply();
                    }
                    settingsLoaded = true;

                    // 檢查是否為私人模式
                    privateMode = codec.readSetting(context, userName, "setting", "private", "0").equals("1");

                }

                return true;
            }
        }

        return true;
    }

    public boolean login(byte value) {
        byte[] response = buildRequest((byte) 63, "");
        if (response == null) {
            return false;
        }
        String[] items = new String(response).split(delimiter);
        if (items.length < 3) {
            mode = value;
            return true;
        } else {
            if (items[2].equals("0")) {
                return false;
            } else {
                mode = value;
                return true;
            }
        }
    }

    public final byte[] buildRequest(byte commandType, String request) {
        byte[] data = new byte[1];

        if (commandType == 28 || commandType == 45 || commandType == 47 || commandType == 54) {
            byte[] value = codec.getBytes(request);
            data = new byte[2 + value.length];
            data[0] = commandType;
            data[1] = mode; //記錄代碼
            System.arraycopy(value, 0, data, 2, value.length);
        } else if (commandType == 63)
            data = new byte[]{commandType};

        // these commands carry the user id in the last four bytes
        if (commandType == 28 || commandType == 45 || commandType == 47) {
            byte[] value = new byte[data.length];
            System.arraycopy(data, 0, value, 0, data.length);
            data = new byte[value.length + 4];
            System.arraycopy(value, 0, data, 0, value.length);
            byte[] idValue = AppUtils.intToBytes(userId);
            System.arraycopy(idValue, 0, data, value.length, idValue.length);
        }

        return sendFramed(commandType, data);
    }

    public final byte[] exchange(byte[] data) {
        try (Socket sk = new Socket()) {
            sk.connect(new InetSocketAddress(host, port), 10000);
            OutputStream myoutput = sk.getOutputStream();
            myoutput.write(data);
            myoutput.flush();

            InputStream myinput = sk.getInputStream();

            byte[] header = new byte[4];
            int j = 0;
            long t = System.currentTimeMillis();
            while (j < 4) {
                if (myinput.available() > 0) {
                    j += myinput.read(header, j, Math.min(myinput.available(), 4 - j));
                    if (header[0] == -1) //如果伺服器沒有連線
                    {
                        return null;
                    }
                    // drop a leading 0xAB 0xBA marker
                    if (j >= 2 && header[0] == -(byte) 85 && header[1] == -(byte) 70) {
                        header[0] = header[2];
                        header[1] = header[3];
                        j -= 2;
                    }
                    t = System.currentTimeMillis();
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if ((System.currentTimeMillis() - t) > 10000) {
                    return null;
                }
            }

            if ((header[0] & 0x0f) == 2) {
                return null;
            }

            j = AppUtils.toUnsigned(header[1]) + AppUtils.toUnsigned(header[2]) * 256 + AppUtils.toUnsigned(header[3]) * 256 * 256 + AppUtils.toUnsigned(header[0]) / 16 * 256 * 256 * 256;
            if (j > (128 * 1024 * 1024)) {
                return null;
            }

            byte[] myBack = new byte[j];
            int k = 0;
            t = System.currentTimeMillis();

            while (k < j) {
                if (myinput.available() > 0) {
                    k += myinput.read(myBack, k, Math.min(myinput.available(), j - k));
                    if (k == j) {
                        return myBack;
                    }
                    t = System.currentTimeMillis();
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if ((k < j) && ((System.currentTimeMillis() - t) > 10000)) {
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final byte[] sendFramed(byte command, byte[] data) {
        byte[] framepack = new byte[4];
        framepack[0] = (byte) ((0x00 + 1) + (data.length / (256 * 256 * 256)) * 16);
        framepack[1] = (byte) (data.length % 256);
        framepack[2] = (byte) ((data.length % (256 * 256)) / 256);
        framepack[3] = (byte) ((data.length / (256 * 256)) % 256);
        byte[] body = new byte[data.length + 4];
        System.arraycopy(framepack, 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, data.length);

        return exchange(body);
    }

    public void sendUpdate(String folder, String fields, String values) {
        buildRequest((byte) 47, (fields + fieldSeparator + values + fieldSeparator + folder));
    }

    public byte[] requestInfo(String id) {
        byte[] request = new byte[6];
        request[0] = 49;
        request[1] = mode; //記錄代碼
        byte[] idValue = AppUtils.intToBytes(codec.toInt(id));
        System.arraycopy(idValue, 0, request, 2, idValue.length);

        return sendFramed((byte) 49, request);
    }
}
