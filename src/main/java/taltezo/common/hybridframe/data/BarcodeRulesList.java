/*
 * Wraps a mutable list of BarcodeRulesData; the field stays null until setList is called.
 */
package taltezo.common.hybridframe.data;

import java.util.List;

public class BarcodeRulesList {
    private List<BarcodeRulesData> list;

    public List<BarcodeRulesData> getList() {
        return list;
    }

    public void setList(List<BarcodeRulesData> list) {
        this.list = list;
    }

}
