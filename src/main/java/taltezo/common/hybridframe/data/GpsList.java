/*
 * Holds a list of UserLocation behind a getter and setter; the list is null until set, and the
 * setter keeps the caller's list itself.
 */
package taltezo.common.hybridframe.data;

import java.util.List;

public class GpsList {
    private List<UserLocation> listUserLocation;

    public GpsList() {
    }

    public List<UserLocation> getListUserLocation() {
        return listUserLocation;
    }

    public void setListUserLocation(List<UserLocation> listUserLocation) {
        this.listUserLocation = listUserLocation;
    }
}
