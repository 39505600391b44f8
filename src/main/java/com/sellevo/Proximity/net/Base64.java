/*
 * Encodes bytes as standard Base64 text and decodes such text back through java.util.Base64, with
 * any decoding failure raised as a checked IOException.
 */
package com.sellevo.Proximity.net;

import java.io.IOException;

/**
 * Base64 as the game's protocol and stats records use it, handed on to the platform's codec.
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * White space is skipped; any other character outside the alphabet throws IOException.
     */
    public static byte[] decode(byte[] source) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so every byte value reaches the String
        // decoder unchanged.
        return decode(new String(source, "ISO-8859-1"));
    }

    public static byte[] decode(String source) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(source.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            // The decoder's IllegalArgumentException is rethrown as an IOException that carries
            // only its message, so callers handle one checked type.
            throw new IOException(e.getMessage());
        }
    }
}
