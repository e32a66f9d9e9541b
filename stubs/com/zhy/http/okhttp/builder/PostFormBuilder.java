// Stand-in for okhttputils' PostFormBuilder (com.zhy.http.okhttp.builder): a multipart form POST with
// headers, params and files.
package com.zhy.http.okhttp.builder;

import android.webkit.MimeTypeMap;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String[]> fileParts = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    public PostFormBuilder addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public PostFormBuilder addParams(String name, String value) {
        params.put(name, value);
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        fileParts.add(new String[]{name, filename});
        files.add(file);
        return this;
    }

    @Override
    public RequestCall build() {
        // Always multipart, even with no files; the library sends a urlencoded form then.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            multipart.addFormDataPart(param.getKey(), param.getValue());
        }
        for (int i = 0; i < files.size(); i++) {
            String filename = fileParts.get(i)[1];
            // Added unchecked so that a file name outside ASCII goes out as UTF-8.
            Headers partHeaders = new Headers.Builder().addUnsafeNonAscii("Content-Disposition",
                    "form-data; name=\"" + fileParts.get(i)[0] + "\"; filename=\"" + filename + "\"").build();
            multipart.addPart(partHeaders, RequestBody.create(MediaType.parse(mimeType(filename)), files.get(i)));
        }
        Request.Builder request = requestBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        return new RequestCall(request, multipart.build());
    }

    private static String mimeType(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(filename.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }
}
