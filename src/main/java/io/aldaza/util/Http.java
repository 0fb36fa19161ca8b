package io.aldaza.util;

public class Http {
    /**
     * Removes HTTP chunked transfer encoding from a body held as a string.
     */
    public static String decode(String packet) {
        // Only a body that holds the final zero-length chunk is decoded; any other body, such as
        // one sent with a Content-Length, is returned unchanged.
        if (!packet.contains("\r\n0\r\n\r\n")) {
            return packet;
        }
        StringBuilder decoded = new StringBuilder();
        int offset = 0;
        // Each chunk: hex length, CRLF, data, CRLF
        while (offset < packet.length()) {
            int chunkSeparator = packet.indexOf("\r\n", offset);
            // Chunk extensions after the size are not handled, and chunk lengths are used as
            // character counts, not bytes.
            int chunkLength = Integer.parseInt(packet.substring(offset, chunkSeparator), 16);
            decoded.append(packet.substring(chunkSeparator + 2, chunkSeparator + 2 + chunkLength));
            offset = chunkSeparator + 2 + chunkLength + 2;
        }
        return decoded.toString();
    }
}
