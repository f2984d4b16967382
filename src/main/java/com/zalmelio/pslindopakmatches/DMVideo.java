/*
 * Gson fills these fields by matching their JSON names, so each field name, thumbnail_120_url
 * included, must be spelled as the request's fields parameter spells it.
 */
package com.zalmelio.pslindopakmatches;

/**
 * One video of the Dailymotion API's list, with the fields that the request URL asks for.
 */
public class DMVideo {

    /**
     * This is the id that a tapped row passes to VideoActivity as "data".
     */
    private String id;
    private String title;
    private String channel;
    /**
     * Length in seconds.
     */
    private int duration;
    private String thumbnail_120_url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getChannel() {
        return channel;
    }

    public int getDuration() {
        return duration;
    }

    public String getThumbnail_120_url() {
        return thumbnail_120_url;
    }
}
