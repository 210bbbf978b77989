/*
 * Reads comma-separated records one at a time from a character stream. Inside double quotes,
 * commas and line breaks are literal and a doubled quote stands for one quote. Each readRecord
 * call consumes one line and returns its fields, or null once input is exhausted.
 */
package com.dalbetra.ubersvn.pkg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CSVReader extends InputStreamReader {

    /**
     * Last character consumed, kept across calls so that when a CR ends one record, the LF of a
     * CRLF pair is skipped at the start of the next call.
     */
    private int last = -1;

    public CSVReader(File file) throws FileNotFoundException {
        super(new FileInputStream(file));
    }

    public CSVReader(InputStream inputStream) {
        super(inputStream);
    }

    public ArrayList<String> readRecord() throws IOException {

        ArrayList<String> record = new ArrayList<String>();
        StringBuffer field = new StringBuffer();
        boolean inquote = false;
        int c = 0;

        while ((c = read()) != -1) {

            if (c == '\n' && last == '\r' && !inquote) {
                continue;
            }

            if ((c == '\r' || c == '\n') && !inquote) {
                record.add(field.toString());
                field = new StringBuffer();
                last = c;
                break;
            }

            // quote characters toggle the quoted state; a doubled quote inside quotes is a literal quote
            if (c == '"') {
                if (!inquote && last == '"') {
                    field.append('"');
                }
                inquote = !inquote;
                last = c;
                continue;
            }

            if (c == ',' && !inquote) {
                record.add(field.toString());
                field = new StringBuffer();
            } else {
                field.append((char) c);
            }

            last = c;
        }

        // At end of input the pending field is kept if it has text or follows a comma; for example
        // "a,b" gives ["a","b"]. An empty tail yields null, while a blank line earlier in the
        // input gives one empty field instead.
        if (c == -1 && (field.toString().length() > 0 || record.size() > 0)) {
            record.add(field.toString());
        }

        return record.size() > 0 ? record : null;

    }

}
