package com.dallerix.modeler.datasource.wizard.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CsvUtils {

    /**
     * Parses CSV records lazily, one String[] per record. Empty settings fall back to UTF-8, '"'
     * and ','; only the first char of quote, separator and escape is used. Inside quotes a doubled
     * quote gives one quote, and separators and line breaks are kept. The escape char (default:
     * none besides the doubled quote) takes the next char literally. Blank lines are skipped and a
     * leading byte order mark is dropped.
     */
    public static Iterator<String[]> getCsvDataIterator(InputStream in, String charset, String quote, String separator, String escape) throws IOException {
        final PushbackReader reader = new PushbackReader(new BufferedReader(
            new InputStreamReader(in, isEmpty(charset) ? "UTF-8" : charset.trim())), 1);
        final char q = isEmpty(quote) ? '"' : quote.charAt(0);
        final char sep = isEmpty(separator) ? ',' : separator.charAt(0);
        final char esc = isEmpty(escape) ? q : escape.charAt(0);
        int first = reader.read();
        if (first != -1 && first != '\uFEFF') {
            reader.unread(first);
        }
        final String[] firstRecord = readRecord(reader, q, sep, esc);
        return new Iterator<String[]>() {
            String[] next = firstRecord;

            public boolean hasNext() {
                return next != null;
            }

            public String[] next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                String[] record = next;
                try {
                    next = readRecord(reader, q, sep, esc);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return record;
            }
        };
    }

    /**
     * Returns null at the end of the input.
     */
    private static String[] readRecord(PushbackReader reader, char q, char sep, char esc) throws IOException {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        int c;
        while ((c = reader.read()) != -1) {
            if (!quoted && (c == '\n' || c == '\r')) {
                if (c == '\r') {
                    int n = reader.read();
                    if (n != '\n' && n != -1) {
                        reader.unread(n);
                    }
                }
                if (any) {
                    break;
                }
                continue;
            }
            any = true;
            if (c == esc && esc != q) {
                int n = reader.read();
                if (n != -1) {
                    field.append((char) n);
                }
            } else if (c == q && quoted) {
                int n = reader.read();
                if (n == q) {
                    field.append(q);
                } else {
                    quoted = false;
                    if (n != -1) {
                        reader.unread(n);
                    }
                }
            } else if (c == q) {
                quoted = true;
            } else if (c == sep && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append((char) c);
            }
        }
        if (!any) {
            return null;
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
