/*
 * Stand-in for im.quar.autolayout's ScaleAdapter (the library is not served): turns a design size into
 * the scale factor for the real screen.
 */
package im.quar.autolayout;

public interface ScaleAdapter {

    float adapt(float designSize, int setUIWidthOrHeight, int designSizeWidthOrHeight);
}
