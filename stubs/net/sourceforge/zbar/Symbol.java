/*
 * Stand-in for ZBar's Symbol (the served ZBar is native code for phones): one decoded barcode.
 */
package net.sourceforge.zbar;

public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
