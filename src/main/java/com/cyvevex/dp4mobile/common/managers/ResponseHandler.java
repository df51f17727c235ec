package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;

/**
 * Tidies a parsed server response before its values are checked.
 */
final class ResponseHandler {

    private ResponseHandler() {
    }

    /**
     * The key=value parser files every field it does not know under the empty key. That entry
     * carries no meaning, so it is dropped.
     */
    static void handle(Hashtable response) {
        response.remove("");
    }
}
