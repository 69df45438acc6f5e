package com.alvafen.rest;

import com.google.gson.annotations.Expose;

/**
 * Where an OTA image can be downloaded, with the MD5 the download is checked against.
 */
public class FirmwareImage {

    @Expose
    private String url;

    @Expose
    private String md5;

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
