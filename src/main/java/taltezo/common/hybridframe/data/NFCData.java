/*
 * Holds an id and four code fields, two Strings (code_hex, code_4H4H10D) and two longs
 * (code_decimal, code_reversed), with plain accessors. Nothing here keeps the fields consistent
 * with each other, and numbers start at 0 and strings at null.
 */
package taltezo.common.hybridframe.data;

public class NFCData {
    private long id;

    private String code_hex;

    private String code_4H4H10D;

    private long code_decimal;

    private long code_reversed;

    public NFCData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode_hex() {
        return code_hex;
    }

    public void setCode_hex(String code_hex) {
        this.code_hex = code_hex;
    }

    public String getCode_4H4H10D() {
        return code_4H4H10D;
    }

    public void setCode_4H4H10D(String code_4H4H10D) {
        this.code_4H4H10D = code_4H4H10D;
    }

    public long getCode_decimal() {
        return code_decimal;
    }

    public void setCode_decimal(long code_decimal) {
        this.code_decimal = code_decimal;
    }

    public long getCode_reversed() {
        return code_reversed;
    }

    public void setCode_reversed(long code_reversed) {
        this.code_reversed = code_reversed;
    }
}
