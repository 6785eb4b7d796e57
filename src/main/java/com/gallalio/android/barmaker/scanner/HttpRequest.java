/*
 * Reads the first request line and the headers of a plain HTTP request from a buffered stream. A
 * Flash policy-file request is detected and only flagged. parseRequest must be called before
 * method and path are read; both stay empty when the request line has fewer than two
 * space-separated parts.
 */
package com.gallalio.android.barmaker.scanner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class HttpRequest extends DataInputStream {
    public boolean policyRequest = false;
    public String method = "";
    public String path = "";
    private HashMap headers = new HashMap();

    public HttpRequest(InputStream in) {
        super(new BufferedInputStream(in, 4096));
    }

    /**
     * Reads bytes until LF, NUL, end of stream or a read error, drops CR, and maps each byte to
     * one char, so multibyte UTF-8 text is not decoded. Errors return the partial line.
     */
    private String readRequestLine() {
        String line = "";
        do {
            int ch;
            try {
                ch = readUnsignedByte();
            } catch (IOException e) {
                return line;
            }
            if (ch == 10 || ch == 0)
                return line;
            if (ch != 13)
                line = (new StringBuilder()).append(line).append((char) ch).toString();
        } while (true);
    }

    public final void parseRequest() {
        String line = readRequestLine();
        // The policy request ends with a NUL byte, which readRequestLine treats as the line end.
        if (line.equalsIgnoreCase("<policy-file-request/>")) {
            policyRequest = true;
            return;
        }
        // For "GET /scan.json HTTP/1.0", method becomes "GET" and path "/scan.json"; the query
        // string stays in path.
        String parts[] = line.split(" ");
        if (parts.length < 2) {
            return;
        } else {
            method = parts[0].toUpperCase();
            path = parts[1];
            headers.clear();
            do {
                String headerLine = readRequestLine();
                // An empty line, which also comes back at end of stream, ends the header block.
                if (headerLine.length() <= 0)
                    break;
                String pair[] = headerLine.split(":");
                // Only lines with exactly one colon are stored; a value containing a colon, such
                // as a host with a port, splits into three parts and is skipped.
                if (pair.length == 2)
                    headers.put(pair[0].trim(), pair[1].trim());
            } while (true);
            return;
        }
    }
}
