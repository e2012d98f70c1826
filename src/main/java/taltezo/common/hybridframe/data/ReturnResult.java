/*
 * Two write-only fields, a status and an MD5 string, set through setters. The class has no
 * getters.
 */
package taltezo.common.hybridframe.data;

/**
 * 回給網頁的執行結果。
 */
public class ReturnResult {
    private String status;
    private String md5;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
