/*
 * Stand-in for FishBun's constants (com.sangcomz:FishBun, the image album picker; its
 * support-library versions are not served): the album's request code and the result's extras.
 */
package com.sangcomz.fishbun.define;

public class Define {
    /** The request code the album is started for. */
    public static final int ALBUM_REQUEST_CODE = 27;
    /** The picked files' paths, an ArrayList of String. */
    public static final String INTENT_PATH = "intent_path";
    /** What was picked: RESULT_IMAGES or RESULT_VIDEOS. */
    public static final String INTENT_RESULT_TYPE = "intent_result_type";
    public static final int RESULT_IMAGES = 1;
    public static final int RESULT_VIDEOS = 2;
}
