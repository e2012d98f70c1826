/*
 * Plain mutable bean for barcode rules: a String agency_code, three int barcode lengths, and
 * String collection_date, payment_deadline, bill_ym and amount. Each getter returns its field and
 * each setter overwrites it, with no validation, parsing or derived values.
 */
package taltezo.common.hybridframe.data;

public class BarcodeRulesData {

    private String agency_code;
    /**
     * Int fields default to 0 until set, so an unset barcode length reads as 0 rather than null.
     */
    private int barcode1_length;
    private int barcode2_length;
    private int barcode3_length;
    /**
     * Dates are kept as raw strings; no format is checked or converted here.
     */
    private String collection_date;
    private String payment_deadline;

    public String getBill_ym() {
        return bill_ym;
    }

    public void setBill_ym(String bill_ym) {
        this.bill_ym = bill_ym;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Declared after their accessors; field order changes nothing, and both start null until set.
     */
    private String bill_ym;
    /**
     * The amount is a String, so any numeric handling happens outside this class.
     */
    private String amount;
    public String getAgency_code() {
        return agency_code;
    }

    public void setAgency_code(String agency_code) {
        this.agency_code = agency_code;
    }

    public int getBarcode1_length() {
        return barcode1_length;
    }

    public void setBarcode1_length(int barcode1_length) {
        this.barcode1_length = barcode1_length;
    }

    public int getBarcode2_length() {
        return barcode2_length;
    }

    public void setBarcode2_length(int barcode2_length) {
        this.barcode2_length = barcode2_length;
    }

    public int getBarcode3_length() {
        return barcode3_length;
    }

    public void setBarcode3_length(int barcode3_length) {
        this.barcode3_length = barcode3_length;
    }

    public String getCollection_date() {
        return collection_date;
    }

    public void setCollection_date(String collection_date) {
        this.collection_date = collection_date;
    }

    public String getPayment_deadline() {
        return payment_deadline;
    }

    public void setPayment_deadline(String payment_deadline) {
        this.payment_deadline = payment_deadline;
    }
}
