/*
 * Gathers one listing: a name, the total, free and usable space figures, an entry count, and
 * separate lists for folders and for files. There are only setters, so Gson reads the private
 * fields directly and their names become the JSON keys.
 */
package taltezo.common.hybridframe.data;

import java.util.List;

/**
 * 檔案清單，以 Gson 轉成 JSON 給網頁。
 */
public class FileList {
    private String name;
    private long totalSpace;
    private long freeSpace;
    private long usableSpace;
    /**
     * count is set on its own, and nothing here keeps it equal to the combined size of the two
     * lists.
     */
    private int count;
    private List<FileData> directory;
    private List<FileData> files;

    public void setName(String name) {
        this.name = name;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public void setUsableSpace(long usableSpace) {
        this.usableSpace = usableSpace;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDirectory(List<FileData> directory) {
        this.directory = directory;
    }

    public void setFiles(List<FileData> files) {
        this.files = files;
    }
}
