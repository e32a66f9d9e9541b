package com.prinodex.app.frame.update.model;

/**
 * A version the update check offers: the app (apk) or the web package (w3apk).
 */
public class ApkVersion {
    /**
     * An int for the app, a dotted version such as "1.10" for the web package.
     */
    private String version;
    private String newVersion;
    /**
     * Download address, absolute or relative to the server.
     */
    private String url;
    private String message;
    private String entid;
    private String entname;
    private String title;
    private String host;
    private int port;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEntid(String entid) {
        this.entid = entid;
    }

    public void setEntname(String entname) {
        this.entname = entname;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Compares dotted versions part by part as whole numbers, so "1.10" is newer than "1.9"; a
     * missing part counts as 0. A part that is not a number throws NumberFormatException.
     */
    public static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length || i < y.length; i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
