package com.talvetra.moment.config;

/**
 * A saved detection image handed to the upload listener: the detector's score and type, and the
 * path of the written file.
 */
public class MMCVUploadModel {
    public float score;
    public int type;
    public String path;
}
