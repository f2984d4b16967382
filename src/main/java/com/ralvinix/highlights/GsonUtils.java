/*
 * Builds the shared Gson on first call; synchronized keeps two threads from each building one.
 */
package com.ralvinix.highlights;

import com.google.gson.Gson;

/**
 * Holds the one Gson instance that parses the API's replies.
 */
public class GsonUtils {

    private static Gson gson;

    public static synchronized Gson getInstance() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
