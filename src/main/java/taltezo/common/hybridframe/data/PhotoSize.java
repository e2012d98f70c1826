/*
 * Has no methods; its nine fields are all private Strings that stay null.
 */
package taltezo.common.hybridframe.data;

public class PhotoSize {
    private String farm;
    private String id;
    private String isfamily;
    private String isfriend;
    private String isprimary;
    private String ispublic;
    private String secret;
    private String server;
    private String title;
}
