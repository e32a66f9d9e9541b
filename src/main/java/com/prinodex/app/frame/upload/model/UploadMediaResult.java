/*
 * Holds the parsed server reply to a media upload. parse accepts either a JSON object or a single
 * object wrapped in brackets, and copies result plus whichever optional fields are present. It
 * marks the result failed when the JSON cannot be read or lacks result. isSuccess is true only for
 * the exact result value success.
 */
package com.prinodex.app.frame.upload.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传结果
 */
public class UploadMediaResult {

    private String result;
    private String mediaId;
    private String attachId;
    private String imageticket;
    private String filename;
    private String url;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isSuccess() {
        // A null result, as after parsing null input, counts as failure.
        return (this.result != null && this.result.equals("success"));
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getImageticket() {
        return imageticket;
    }

    public void setImageticket(String imageticket) {
        this.imageticket = imageticket;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static UploadMediaResult parse(String jsonContent) {
        UploadMediaResult result = new UploadMediaResult();

        // Null input returns an empty result whose isSuccess is false.
        if (jsonContent != null) {
            try {
                String content = jsonContent;

                // Strips the first and last characters, e.g. [{"result":"success"}] becomes
                // {"result":"success"}; an array holding several objects does not parse as one
                // object and ends up failed.
                if (jsonContent.startsWith("[")) {
                    content = jsonContent.substring(1, jsonContent.length() - 1);
                }

                JSONObject json = new JSONObject(content);
                // getString throws when result is missing and sends control to the catch, while
                // the fields after it are optional.
                result.result = json.getString("result");

                if (json.has("mediaid")) {
                    result.mediaId = json.getString("mediaid");
                }

                if (json.has("attachid")) {
                    result.attachId = json.getString("attachid");
                }

                if (json.has("imageticket")) {
                    result.imageticket = json.getString("imageticket");
                }

                if (json.has("filename")) {
                    result.filename = json.getString("filename");
                }

                if (json.has("url")) {
                    result.url = json.getString("url");
                }
            } catch (JSONException e) {
                Log.e("UploadMediaResult", e.toString());
                // Fields already read are kept; only result is overwritten, so isSuccess turns
                // false.
                result.result = "failed";
            }
        }

        return result;
    }

}
