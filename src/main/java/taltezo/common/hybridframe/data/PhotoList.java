/*
 * Groups three Photo lists, listPhoto, listFavorite and listHidden, behind getters and setters.
 * Each list is null until set, and the setters store the given list reference, so later changes to
 * that list show through the getter.
 */
package taltezo.common.hybridframe.data;

import java.util.List;

public class PhotoList {
    private List<Photo> listPhoto;
    private List<Photo> listFavorite;
    private List<Photo> listHidden;

    public PhotoList() {
    }

    public List<Photo> getListPhoto() {
        return listPhoto;
    }

    public void setListPhoto(List<Photo> listPhoto) {
        this.listPhoto = listPhoto;
    }

    public List<Photo> getListFavorite() {
        return listFavorite;
    }

    public void setListFavorite(List<Photo> listFavorite) {
        this.listFavorite = listFavorite;
    }

    public List<Photo> getListHidden() {
        return listHidden;
    }

    public void setListHidden(List<Photo> listHidden) {
        this.listHidden = listHidden;
    }
}
