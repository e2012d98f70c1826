/*
 * Extends the library signature pad so that touches either draw strokes or pan the view. The mode
 * field, set from outside, is checked on every touch event to pick which one happens, and setScale
 * sizes the view independently of the mode.
 */
package taltezo.common.hybridframe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.gcacace.signaturepad.views.SignaturePad;

/**
 * 簽名板加上縮放：模式 0 手指簽名，模式 1 手指拖動放大後的簽名板而不畫線。
 */
public class CustomSignaturePad extends SignaturePad {

    public static final int MODE_DRAW = 0;
    public static final int MODE_SCALE = 1;

    private int mode = MODE_DRAW;
    /**
     * Screen coordinates of the previous touch in pan mode; raw values are used because the view
     * itself moves, which would skew view-relative ones.
     */
    private float lastX;
    private float lastY;

    public CustomSignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 以中心放大，1 倍時回到原位。
     */
    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        // At 1x or below the pan offset is cleared, so a view shrunk back is not left off
        // position; above 1x the offset is kept.
        if (scale <= 1f) {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any mode value other than 1 draws.
        if (mode != MODE_SCALE) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(getTranslationX() + event.getRawX() - lastX);
                setTranslationY(getTranslationY() + event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            // Other actions are consumed too, so nothing reaches the drawing code while panning.
            default:
                return true;
        }
    }
}
