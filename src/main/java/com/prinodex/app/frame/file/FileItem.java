package com.prinodex.app.frame.file;

import com.prinodex.app.frame.download.model.FileInfo;

/**
 * A row of the file manager: a downloaded file and whether it is checked.
 */
public class FileItem {
    private FileInfo info;
    private boolean checked;

    public FileItem(FileInfo info) {
        this.info = info;
    }

    public FileInfo getInfo() {
        return info;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
