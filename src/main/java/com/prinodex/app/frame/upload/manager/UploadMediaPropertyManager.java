/*
 * Persists upload media records in local storage under one key, as a JSON array whose first
 * element is an object mapping each file name to its mediaid, filename and type. Each instance
 * loads that array lazily on first use and works on its own copy from then on. save and
 * removeMediaFile write the whole array back after changing it. findMediaFile turns a stored
 * record back into an UploadMediaFile, with missing fields defaulting to empty strings.
 */
package com.prinodex.app.frame.upload.manager;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.upload.model.UploadMediaFile;
import com.prinodex.app.frame.util.PrinodexLocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadMediaPropertyManager {
    /**
     * Storage key holding the serialized array.
     */
    private static final String UPLOAD_MEDIA_FILES = "upload_media_files";

    private JSONArray jsonArray = new JSONArray();
    private MainApplication mainApp;
    /**
     * Set before reading, so storage is read at most once per instance even when the content
     * cannot be parsed.
     */
    private boolean loaded = false;

    public UploadMediaPropertyManager(MainApplication mainApp) {
        this.mainApp = mainApp;
    }

    private void loadFromStorage() {
        if (!loaded) {
            loaded = true;
            String content = PrinodexLocalStorage.getInstance(mainApp).getItem(UPLOAD_MEDIA_FILES);

            if (content != null && content.length() > 0) {
                try {
                    // On a parse failure the previous array, initially empty, is kept.
                    this.jsonArray = new JSONArray(content);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (this.jsonArray == null) {
                this.jsonArray = new JSONArray();
            }
        }
    }

    private void save2storage() {
        String content = this.jsonArray.toString();
        PrinodexLocalStorage.getInstance(mainApp).setItem(UPLOAD_MEDIA_FILES, content);
    }

    public void clear() {
        // Writes an empty array straight to storage without touching this instance's loaded copy.
        PrinodexLocalStorage.getInstance(mainApp).setItem(UPLOAD_MEDIA_FILES, "[]");
    }

    public void save(UploadMediaFile mediaFile) {
        this.loadFromStorage();

        try {
            String filename = mediaFile.getFile().getName();
            JSONObject child = new JSONObject();
            child.put("mediaid", mediaFile.getMediaId());
            child.put("filename", mediaFile.getFile().getName());
            child.put("type", mediaFile.getType());

            // All records live in element 0, which is created on the first save when the array is
            // empty.
            JSONObject files = this.jsonArray.optJSONObject(0);

            if (files == null) {
                files = new JSONObject();
                this.jsonArray.put(files);
            }

            // A record with the same file name is replaced, so saving a file twice keeps one
            // entry.
            files.put(filename, child);

            this.save2storage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UploadMediaFile findMediaFile(String filename) {
        UploadMediaFile mediaFile = null;
        this.loadFromStorage();

        if (this.jsonArray.length() > 0) {
            try {
                // If element 0 is not an object this is null and the lookup throws, which the
                // catch turns into a null result.
                JSONObject files = this.jsonArray.optJSONObject(0);

                if (files.has(filename)) {
                    JSONObject child = files.getJSONObject(filename);
                    String mediaid = "";
                    String fname = "";
                    String ftype = "";
                    String uploadUrl = "";

                    if (child.has("mediaid")) {
                        mediaid = child.getString("mediaid");
                    }

                    if (child.has("filename")) {
                        fname = child.getString("filename");
                    }

                    if (child.has("type")) {
                        ftype = child.getString("type");
                    }

                    if (child.has("uploadUrl")) {
                        uploadUrl = child.getString("uploadUrl");
                    }

                    // The stored filename becomes filePathname, so the returned object's File is
                    // built from that name.
                    mediaFile = new UploadMediaFile(mediaid, ftype, fname, uploadUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mediaFile;
    }

    public void removeMediaFile(String filename) {
        this.loadFromStorage();

        if (this.jsonArray.length() > 0) {
            try {
                JSONObject files = this.jsonArray.optJSONObject(0);

                // Storage is rewritten only when a record was actually removed.
                if (files.has(filename)) {
                    files.remove(filename);
                    this.save2storage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
