/*
 * Reads a whole stream as text with the platform default charset and adds "\n" after every line,
 * the last one included; an IOException is turned into an unchecked RuntimeException.
 */
package com.galveno.ride100days.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {

    public static String getString(InputStream in) {
        try {
            // The reader is never closed, so the caller still owns the stream and must close it.
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuffer buf = new StringBuffer();
            String str;
            do {
                str = br.readLine();
                if(str != null) {
                    // readLine strips both "\r\n" and "\n" endings, so CRLF input comes out with
                    // "\n" only; an empty stream gives an empty string.
                    buf.append(str);
                    buf.append("\n");
                }
            } while(str != null);

            return buf.toString();
        } catch (IOException e) {
            throw new RuntimeException("StringUtil.getString() Failed");
        }
    }
}
