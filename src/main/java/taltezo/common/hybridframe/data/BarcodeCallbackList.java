/*
 * Holds a single mutable list of BarcodeCallbackData; getList returns the stored reference, not a
 * copy.
 */
package taltezo.common.hybridframe.data;

import java.util.List;

public class BarcodeCallbackList {
    private List<BarcodeCallbackData> list;

    public List<BarcodeCallbackData> getList() {
        return list;
    }

    public void setList(List<BarcodeCallbackData> list) {
        this.list = list;
    }
}
