/*
 * Holds a list of BeaconCallbackData; the constructor starts it empty, so getData returns a
 * non-null list until setData replaces it.
 */
package taltezo.common.hybridframe.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BeaconCallbackList {

    private List<BeaconCallbackData> data;

    public BeaconCallbackList(){
        // Logs each construction under the BeaconCallbackList tag.
        Log.d("BeaconCallbackList", "new");
        data = new ArrayList<>();
    }

    public List<BeaconCallbackData> getData() {
        return data;
    }

    public void setData(List<BeaconCallbackData> data) {
        this.data = data;
    }

}
