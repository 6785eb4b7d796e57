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

    public HttpRequest(InputStream inputstream) {
        super(new BufferedInputStream(inputstream, 4096));
    }

    private String readRequestLine() {
        String s = "";
        do {
            int i;
            try {
                i = readUnsignedByte();
            } catch (IOException ioexception) {
                return s;
            }
            if (i == 10 || i == 0)
                return s;
            if (i != 13)
                s = (new StringBuilder()).append(s).append((char) i).toString();
        } while (true);
    }

    public final void parseRequest() {
        String s = readRequestLine();
        if (s.equalsIgnoreCase("<policy-file-request/>")) {
            policyRequest = true;
            return;
        }
        String parts[] = s.split(" ");
        if (parts.length < 2) {
            return;
        } else {
            method = parts[0].toUpperCase();
            path = parts[1];
            headers.clear();
            do {
                String s1 = readRequestLine();
                if (s1.length() <= 0)
                    break;
                String pair[] = s1.split(":");
                if (pair.length == 2)
                    headers.put(pair[0].trim(), pair[1].trim());
            } while (true);
            return;
        }
    }
}
