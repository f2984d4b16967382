/*
 * Gson fills page and list by matching JSON keys to these field names; a key absent from the reply
 * leaves 0 or null.
 */
package com.valdanex.pslsportstvhd;

/**
 * The Dailymotion API's reply to a /videos request: the page it holds and that page's videos.
 */
public class DMResoponse {

    private int page;
    private DMVideo[] list;

    public int getPage() {
        return page;
    }

    public DMVideo[] getList() {
        return list;
    }
}
