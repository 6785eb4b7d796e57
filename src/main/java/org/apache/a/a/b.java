package org.apache.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.StringBuilderWriter;

public final class b {
    public static final char a = File.separatorChar;
    public static final String b;

    static {
        StringBuilderWriter stringWriter = new StringBuilderWriter((byte) 0);
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println();
        b = stringWriter.toString();
        printWriter.close();
    }

    /**
     * Copies until read returns -1 and returns the number of chars copied. Neither side is closed.
     */
    private static long a(Reader reader, Writer writer, char[] buffer) throws IOException {
        long count = 0;
        while (true) {
            int read = reader.read(buffer);
            if (-1 == read) {
                return count;
            }
            writer.write(buffer, 0, read);
            count += (long) read;
        }
    }

    /**
     * Reads the whole stream with a 4096-char buffer and does not close it.
     */
    public static String a(InputStream inputStream, String encoding) throws IOException {
        Charset charset = Charsets.toCharset(encoding);
        StringBuilderWriter stringWriter = new StringBuilderWriter();
        a(new InputStreamReader(inputStream, Charsets.toCharset(charset)), stringWriter, new char[4096]);
        return stringWriter.toString();
    }

    /**
     * Null data writes nothing. The stream is neither flushed nor closed here.
     */
    public static void a(String data, OutputStream outputStream, String encoding) throws IOException {
        Charset charset = Charsets.toCharset(encoding);
        if (data != null) {
            outputStream.write(data.getBytes(Charsets.toCharset(charset)));
        }
    }
}
