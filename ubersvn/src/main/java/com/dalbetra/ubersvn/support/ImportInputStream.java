package com.dalbetra.ubersvn.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The stream of an uploaded import file, able to skip the UTF-8 byte order mark (EF BB BF) that some
 * editors put at the start of a file.
 */
public class ImportInputStream extends PushbackInputStream {

    private static final int[] BOM = { 0xEF, 0xBB, 0xBF };

    public ImportInputStream(InputStream in) {
        super(in, BOM.length);
    }

    /**
     * Skips the byte order mark if the stream starts with one; to be called before the first read.
     */
    public void skipByteOrderMark() throws IOException {
        int[] read = new int[BOM.length];
        int count = 0;
        while (count < BOM.length) {
            int b = read();
            if (b == -1) {
                break;
            }
            read[count++] = b;
            if (b != BOM[count - 1]) {
                break;
            }
        }
        if (count == BOM.length && read[BOM.length - 1] == BOM[BOM.length - 1]) {
            return;
        }
        for (int i = count - 1; i >= 0; i--) {
            unread(read[i]);
        }
    }
}
