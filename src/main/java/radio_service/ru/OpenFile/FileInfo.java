/*
 * Holds one listed path with a selection flag set by the adapter; getName derives the last path
 * segment from the stored path on every call and caches it in name.
 */
package radio_service.ru.OpenFile;

import java.io.File;

class FileInfo {
    String name;
    String path;
    int type;
    boolean checked;

    public void setChecked(boolean b) {
        this.checked = b;
    }

     public FileInfo(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        File f = new File(path);
        name = f.getName();
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

}
