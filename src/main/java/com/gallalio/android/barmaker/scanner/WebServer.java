/*
 * Serves a small HTTP/1.0 site on port 8080 from app assets. AcceptThread accepts connections and
 * calls handleClient one at a time. Each request is parsed by HttpRequest and routed to the main
 * page, the history page, the latest scan JSON, or a static asset under www, with a 404 page
 * otherwise. Page templates are loaded once at construction with their placeholders filled from
 * string resources. handleClient and setScanData share the object lock, so a response never reads
 * scanData mid-update.
 */
package com.gallalio.android.barmaker.scanner;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.gallalio.ssaobjia.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebServer {
    private String url;
    private String mainPage;
    private String emptyPage;
    private String scanData;
    private AcceptThread server;
    private Context context;
    private boolean historyEnabled;

    public WebServer(Context context) {
        mainPage = "";
        emptyPage = "";
        scanData = "";
        historyEnabled = false;
        this.context = context;
        try (InputStream is = this.context.getAssets().open("www/main.html")) {
            // available() sizes the buffer to the whole asset, and a single read fills it; on
            // failure the page stays empty.
            byte buffer[] = new byte[is.available()];
            is.read(buffer);
            mainPage = new String(buffer);
            mainPage = mainPage.replace("%%TITLE%%", getAppString(R.string.app_name))
                    .replace("%%COPY%%", getAppString(android.R.string.copy))
                    .replace("%%HISTORY%%", getAppString(R.string.history_scan))
                    .replace("%%SCANNING%%", getAppString(R.string.scanning))
                    .replace("%%FORMAT%%", getAppString(R.string.barcode_format))
                    .replace("%%TYPE%%", getAppString(R.string.barcode_type))
                    .replace("%%UNABLETOCONNECT%%", getAppString(R.string.unable_to_connect))
                    .replace("%%CP%%", getAppString(R.string.cp))
                    .replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.barmaker")
                    .replace("%%APP%%", getAppString(R.string.app_name));
        } catch (IOException ignored) {
        }
        try (InputStream is = this.context.getAssets().open("www/empty.html")) {
            byte buffer[] = new byte[is.available()];
            is.read(buffer);
            emptyPage = new String(buffer);
            emptyPage = emptyPage.replace("%%TITLE%%", getAppString(R.string.history_scan))
                    .replace("%%CP%%", getAppString(R.string.cp))
                    .replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.barmaker")
                    .replace("%%APP%%", getAppString(R.string.app_name));
        } catch (IOException ignored) {
        }
    }

    private String getAppString(int resId) {
        return context.getString(resId);
    }

    /**
     * length must be the body's byte count, not its char count, since clients read exactly that
     * many bytes.
     */
    private static String buildOkHeader(String type,int length)
    {
        return "HTTP/1.0 200 OK\r\n" +
                "Server: BarMaker from " + Build.MODEL + "\r\n" +
                "Connection: close\r\n" +
                "Max-Age: 0\r\n" +
                "Expires: 0\r\n" +
                "Date: " + formatDate() + "\r\n" +
                "Cache-Control: no-cache, private\r\n" +
                "Pragma: no-cache\r\n" +
                "Content-Type: " + type + "\r\n" +
                "Content-Length: " + length + "\r\n\r\n";
    }

    /**
     * Every branch closes the socket; a missing path closes it without a response.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    synchronized void handleClient(Socket socket) {
        if (socket != null) {
            try {
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                HttpRequest httpRequest = new HttpRequest(in);
                httpRequest.parseRequest();
                String path = httpRequest.path;
                // An empty path covers both a policy-file request and a malformed request line,
                // since parseRequest leaves path empty in those cases.
                if ((path == null) || (path.length() == 0)) {
                    socket.close();
                    return;
                }
                String lowerPath = path.toLowerCase();
                // After enableHistory, the root path is redirected to the history page instead of
                // the main page.
                if (lowerPath.equals("/") && historyEnabled) lowerPath = "/history.html";
                if (lowerPath.equals("/") || lowerPath.equals("/index") || lowerPath.equals("/main.html")) {
                    String str = mainPage;
                    // Content-Length uses the encoded byte length so non-ASCII titles do not
                    // truncate the body.
                    out.write(buildOkHeader("text/html", str.getBytes().length).getBytes());
                    out.write(str.getBytes());
                    out.flush();
                    socket.close();
                    return;
                }

                if (lowerPath.equals("/history.html")) {
                    String str = buildHistoryPage();
                    out.write(buildOkHeader("text/html", str.getBytes().length).getBytes());
                    out.write(str.getBytes());
                    out.flush();
                    socket.close();
                    return;
                }

                if (lowerPath.equals("/scan.json")) {
                    String str = this.scanData;
                    out.write(buildOkHeader("text/plain", str.getBytes().length).getBytes());
                    out.write(str.getBytes());
                    out.flush();
                    socket.close();
                    return;
                }

                boolean found = false;
                try {
                    // assets are looked up with the request path as sent, not lowercased
                    final int index = path.indexOf('?');
                    // For "/js/app.js?v=2" the query is cut off, index2 is 3, pathName becomes
                    // "www/js" and fileName "app.js"; for "/style.css" index2 is 0 and pathName is
                    // just "www".
                    if (index != -1) path = path.substring(0, index);
                    final int index2 = path.lastIndexOf("/");
                    final String pathName = "www" + path.substring(0, index2);
                    final String fileName = path.substring(index2 + 1);

                    // Listing the directory and matching names exactly means only files present
                    // under www can be served.
                    String files[] = context.getAssets().list(pathName);
                    for (String name : files) {
                        if (name.equals(fileName)) {
                            final String mime = getMimeType(name);
                            // A file whose extension has no known MIME type is skipped, which ends
                            // in the 404 response.
                            if (mime != null) {
                                InputStream is = context.getAssets().open(pathName + "/" + name);
                                // The Content-Length comes from available() on the asset stream
                                // before any bytes are copied.
                                out.write(buildOkHeader(mime, is.available()).getBytes());
                                byte buffer[] = new byte[4096];
                                int l;
                                while ((l = is.read(buffer)) != -1) {
                                    out.write(buffer, 0, l);
                                    out.flush();
                                }
                                is.close();
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        out.write(buildNotFoundResponse().getBytes());
                    }
                } catch (Exception ignored) {
                } finally {
                    out.flush();
                    socket.close();
                }
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Uses the text after the last dot, or the whole name when there is no dot. It returns null
     * for unknown extensions, which handleClient treats as not found. js, swf and xml are answered
     * directly rather than through MimeTypeMap.
     */
    private static String getMimeType(String fileName) {
        try {
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (ext.equals("js"))
                return "text/javascript";
            if (ext.equals("swf"))
                return "application/x-shockwave-flash";
            if (ext.equals("xml"))
                return "application/xml";

            MimeTypeMap map = MimeTypeMap.getSingleton();
            if (map.hasExtension(ext))
                return map.getMimeTypeFromExtension(ext);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String formatDate() {
        // Locale.US keeps day and month names in English as HTTP dates expect; the time zone is
        // the device default.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    /**
     * Returns the first non-loopback address without a colon, meaning IPv4, across all interfaces,
     * or an empty string when none exists or enumeration fails.
     */
    private static String getLocalIp() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> addrEn = intf.getInetAddresses();
                while (addrEn.hasMoreElements()) {
                    InetAddress address = addrEn.nextElement();
                    if (!address.isLoopbackAddress()) {
                        String addr = address.getHostAddress();
                        boolean ipv4 = addr.indexOf(':') < 0;
                        if (ipv4)
                            return addr;
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return ip;
    }

    /**
     * Falls back to the short built-in text when the 404 asset cannot be read; Content-Length
     * counts the page bytes only.
     */
    private String buildNotFoundResponse() {
        String message = "404 :(";
        try (InputStream is = context.getAssets().open("www/404.html")) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            message = new String(buffer);
        } catch (IOException ignored) {
        }

        return "HTTP/1.0 404 NOT FOUND\r\n" +
                "Server: BarMaker from " + Build.MODEL + "\r\n" +
                "Connection: close\r\n" +
                "Max-Age: 0\r\n" +
                "Expires: 0\r\n" +
                "Date: " + formatDate() + "\r\n" +
                "Cache-Control: no-cache, private\r\n" +
                "Pragma: no-cache\r\n" +
                "Content-Type: text/html\r\n" +
                "Content-Length: " + message.getBytes().length + "\r\n\r\n" + message + "\r\n\r\n";
    }

    /**
     * Reads the stored JSON array of scans and renders one panel per entry in reverse stored
     * order. The panels are placed into the empty-page template. An empty or unparsable preference
     * yields a page with no panels, and a bad entry stops the loop, keeping the panels built so
     * far.
     */
    private String buildHistoryPage() {
        String json = context.getSharedPreferences("BarMaker_history", Context.MODE_PRIVATE).getString("extra_history_data", "");
        StringBuilder sb = new StringBuilder(1024);
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = jsonArray.length() - 1; i >= 0; --i) {
                JSONObject row = jsonArray.getJSONObject(i);
                final String content = row.getString("extra_content");
                final String type = row.getString("extra_type");
                // scanned text is shown as text, never as markup
                sb.append(String.format("<div class=\"panel panel-info\"><div class=\"panel-heading\">%s</div><div class=\"panel-body\">%s</div></div>",
                        TextUtils.htmlEncode(row.getString("extra_format") + " - " + type), TextUtils.htmlEncode(content)));
            }
        } catch (Exception ignored) {
        }
        return emptyPage.replace("%%BODY%%", sb.toString());
    }

    /**
     * Takes effect on the next request to "/".
     */
    public final void enableHistory() {
        historyEnabled = true;
    }

    public final synchronized void setScanData(String scanData) {
        this.scanData = scanData;
    }

    public final boolean startServer() {
        try {
            // The port is fixed at 8080; when it is already in use the constructor throws and
            // startServer returns false.
            ServerSocket serverSocket = new ServerSocket(8080);
            server = new AcceptThread(this, serverSocket);
            server.start();

            String ip = getLocalIp();

            // The URL uses the port actually bound and an empty host when no IPv4 address was
            // found.
            this.url = "http://" + (ip == null ? "" : ip) + ":" + serverSocket.getLocalPort();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Closing the server socket makes the blocked accept throw, which ends AcceptThread's loop.
     */
    public final void stopServer() {
        if (server != null)
            server.closeSocket();
    }

    /**
     * Null until startServer has succeeded.
     */
    public final String getUrl() {
        return url;
    }
}
