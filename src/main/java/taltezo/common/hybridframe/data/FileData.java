/*
 * Write-only holder for one file-listing entry: name, absolute path, child count and length are
 * set through setters, and the class has no getters, so its fields are only read reflectively.
 */
package taltezo.common.hybridframe.data;

/**
 * 檔案清單中的一個檔案或資料夾。
 */
public class FileData {
    private String filename;
    private String absolutePath;
    private int childCount;
    private long length;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
