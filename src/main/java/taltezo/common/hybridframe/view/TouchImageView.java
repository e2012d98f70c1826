/*
 * Image view driven by its own matrix. Pinch gestures scale the matrix around the fingers' focus,
 * clamped so the total zoom stays between 1 and maxZoom, and single-finger moves translate it only
 * while zoomed in. Every touch is consumed, and a short touch counts as a click.
 */
package taltezo.common.hybridframe.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可以兩指縮放 (1 倍到 maxZoom 倍) 與單指拖動的 ImageView。
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final PointF last = new PointF();
    private float maxZoom = 3f;
    /**
     * Total zoom so far, tracked separately because the matrix only ever receives relative steps.
     */
    private float zoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The target is clamped first and the step derived from it, e.g. zoom 2.5, gesture
                // factor 1.6 and maxZoom 3 give target 3 and a step of 1.2.
                float target = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = target / zoom;
                zoom = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the pinch state of
        // this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                // The position is updated even when no pan happened, so the next move does not
                // jump.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Only a touch held under 200 ms counts as a tap; longer presses, pans included,
                // do not click.
                if (event.getEventTime() - event.getDownTime() < 200) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
