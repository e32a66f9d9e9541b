package com.prinodex.app.frame.util.image;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * The message stamped on a photo: when, by whom, where and what. It is a JSON object, so
 * toString() gives the JSON text that travels with the image; Gson reads that text back into an
 * ImageMsg.
 */
@JsonAdapter(ImageMsg.Reader.class)
public class ImageMsg extends JSONObject {
    static final String TIME = "time";
    static final String AUTHOR = "author";
    static final String MSG = "msg";
    static final String COORD = "coord";
    static final String ADDRESS = "address";

    public ImageMsg() {
    }

    private ImageMsg(String json) throws JSONException {
        super(json);
    }

    public void setTime(String time) {
        set(TIME, time);
    }

    public void setAuthor(String author) {
        set(AUTHOR, author);
    }

    /**
     * The photo's description.
     */
    public void setMsg(String msg) {
        set(MSG, msg);
    }

    /**
     * "latitude,longitude".
     */
    public void setCoord(String coord) {
        set(COORD, coord);
    }

    public void setAddress(String address) {
        set(ADDRESS, address);
    }

    /**
     * A null value removes the field.
     */
    private void set(String key, String value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            // Only a null key fails, and the keys are constants.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds an ImageMsg from a JSON object; anything else fails to parse.
     */
    static class Reader implements JsonDeserializer<ImageMsg> {
        @Override
        public ImageMsg deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (!json.isJsonObject()) {
                throw new JsonParseException("An image message must be a JSON object: " + json);
            }
            try {
                return new ImageMsg(json.toString());
            } catch (JSONException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
