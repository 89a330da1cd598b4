/*
 * Reads a whole UTF-8 text stream, such as an HTML page, into a string.
 */
package com.dordavel.channel.plugin.android.view.youtube.player.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readHTMLFromUTF8File(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Only the bytes read in each pass are copied, so a short last chunk adds nothing
            // stale.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a UTF-8 character split across two chunks whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
