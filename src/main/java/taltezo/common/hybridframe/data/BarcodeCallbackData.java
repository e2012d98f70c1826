/*
 * Holds one scanned barcode result in fields that can only be written. The values leave the object
 * only through reflection-based serialization, since the class has no getters.
 */
package taltezo.common.hybridframe.data;

/**
 * 帳單掃描結果的一個項目。
 */
public class BarcodeCallbackData {
    private String name;
    private String format;
    private String string;
    private int number;

    public void setName(String name) {
        this.name = name;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setString(String string) {
        this.string = string;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
