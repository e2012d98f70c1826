/*
 * Stand-in for ZBar's Image (the served ZBar is native code for phones): a camera frame whose first
 * width*height bytes are its luminance, as in the "Y800" format (and NV21's Y plane).
 */
package net.sourceforge.zbar;

public class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format) && !"GREY".equals(format)) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
