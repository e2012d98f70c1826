/*
 * Name and address pair set only in the constructor and exposed by no getters.
 */
package taltezo.common.hybridframe.tools;

/**
 * 搜尋到的藍牙裝置，以 Gson 轉成 JSON 給網頁。
 */
public class BluetoothDeviceInfo {

    private String name;
    private String address;

    public BluetoothDeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }


}
