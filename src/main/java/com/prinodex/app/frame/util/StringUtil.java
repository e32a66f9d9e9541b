package com.prinodex.app.frame.util;

/**
 * String checks shared by the JS command handlers.
 */
public class StringUtil {

    /**
     * True for null, blank text and the text "null", which org.json's getString returns for a
     * JSON null.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
    }
}
