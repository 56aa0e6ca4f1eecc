/*
 * Wraps a byte stream in a character reader whose charset is chosen from a leading byte order
 * mark: UTF-8, UTF-16BE or UTF-16LE, falling back to UTF-8 when no mark is present. The
 * constructor does the detection once, and every later read and close goes to the single
 * InputStreamReader it builds.
 */
package com.solvanor.android.access.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class BOMInputStreamReader extends Reader {

    private static final byte[] UTF_8 = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }; // 0xef 0xbb 0xbf

    private static final byte[] UTF_16LE = new byte[] { (byte) 0xFF, (byte) 0xFE }; // 0xff 0xfe

    private static final byte[] UTF_16BE = new byte[] { (byte) 0xFE, (byte) 0xFF }; // 0xfe 0xff

    private InputStreamReader reader;

    public BOMInputStreamReader(InputStream is) throws IOException {

        byte[] bom = new byte[3];

        PushbackInputStream pis = new PushbackInputStream(is, bom.length);
        int read = pis.read(bom, 0, bom.length);

        // The three UTF-8 mark bytes are consumed and never unread, so the reader does not return
        // the mark.
        if (UTF_8[0] == bom[0] && UTF_8[1] == bom[1] && UTF_8[2] == bom[2]) {
            reader = new InputStreamReader(pis, "UTF-8");
        }
        else if (UTF_16BE[0] == bom[0] && UTF_16BE[1] == bom[1]) {
            // Only the two mark bytes are dropped; the third probed byte is pushed back as text.
            // With read equal to 3 one byte is unread, and with read equal to 2 none is.
            pis.unread(bom, 2, read - 2);
            reader = new InputStreamReader(pis, "UTF-16BE");
        }
        else if (UTF_16LE[0] == bom[0] && UTF_16LE[1] == bom[1]) {
            pis.unread(bom, 2, read - 2);
            reader = new InputStreamReader(pis, "UTF-16LE");
        }
        else {
            // Unicode BOM mark not found, unread all bytes (none on an empty stream)
            if (read > 0) {
                pis.unread(bom, 0, read);
            }
            reader = new InputStreamReader(pis, "UTF-8");
        }

    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read(char[] buf, int offset, int count) throws IOException {
        return reader.read(buf, offset, count);
    }
}
