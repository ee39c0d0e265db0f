/*
 * Image view that fits a rendered bitmap to its size and offers two zoom steps and panning, all
 * through one image matrix. onSizeChanged computes the fitted scale and centring offsets that
 * reset() later restores; zoomIn and double taps scale the matrix about a point, and drags
 * translate it while zoomed. scaleCount holds the zoom step, 0, 1 or 2, and decides whether
 * touches pan and what a double tap does.
 */
package dorberix.verbtex.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class ZoomableImageView extends AppCompatImageView
{
    private static final ILogger logger = LogManager.getLogger();

    private float scaleCount = 0f;
    private float origScaleX = 0f;
    private float origScaleY = 0f;
    private float origPivotX = 0f;
    private float origPivotY = 0f;
    private float origTranslationX = 0f;
    private float origTranslationY = 0f;

    private Matrix matrix = new Matrix();

    /**
     * Fit values set by reset(Bitmap); reset() restores exactly these.
     */
    private float origScaleFactor = 0f;
    private float origTranslateX = 0f;
    private float origTranslateY = 0f;

    private float lastTouchX;
    private float lastTouchY;

    private GestureDetector gestureDetector;

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                float touchX = e.getX();
                float touchY = e.getY();
                // The first two double taps zoom in at the tap point, and a third returns to the
                // fitted view.
                if (scaleCount == 0)
                {
                    zoomIn(touchX, touchY);
                }
                else if (scaleCount == 1)
                {
                    zoomIn(touchX, touchY);
                }
                else
                {
                    reset();
                }

                return true;
            }
        });

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A listener that returns true keeps the view from calling onTouchEvent a second
                // time, so each event is handled once.
                return onTouchEvent(event);
            }
        });

        // The matrix scale type makes the image follow setImageMatrix instead of a built-in fit.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        Bitmap bitmap = getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)getDrawable()).getBitmap() : null;
        if (bitmap != null)
        {
            reset(bitmap);
        }
    }

    private void reset(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            logger.info("Bitmap: " + bitmap.getWidth() + "/" + bitmap.getHeight());
            // Fits the whole bitmap and centres it. For a 1080x1920 view and a 2160x2880 bitmap
            // the ratios are 0.5 and 0.667, so the factor is 0.5, the scaled size 1080x1440 and
            // the offsets 0 and 240.
            origScaleFactor = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            int scaledWidth = (int) (bitmap.getWidth() * origScaleFactor);
            int scaledHeight = (int) (bitmap.getHeight() * origScaleFactor);
            origTranslateX = (getWidth() - scaledWidth) / 2.0f;
            origTranslateY = (getHeight() - scaledHeight) / 2.0f;
            matrix.setScale(origScaleFactor, origScaleFactor);
            matrix.postTranslate(origTranslateX, origTranslateY);
            setImageMatrix(matrix);
            scaleCount = 0f;
        }
    }

    public void reset()
    {
        scaleCount = 0;
        matrix.setScale(origScaleFactor, origScaleFactor);
        matrix.postTranslate(origTranslateX, origTranslateY);
        setImageMatrix(matrix);
    }

    public void zoomIn()
    {
        // Used by the zoom-in button; scales about the view centre.
        zoomIn(getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomIn(float touchX, float touchY)
    {
        if (scaleCount == 0)
            scaleCount = 1;
        else if (scaleCount == 1)
            scaleCount = 2;
        else
            return;

        // Each step doubles the current matrix about the touch point, which keeps the centring and
        // any pan, and leaves the tapped spot under the finger. With a factor of 2, the steps give 4 and then 8.
        matrix.postScale(2f, 2f, touchX, touchY);
        setImageMatrix(matrix);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        // Every event reaches the gesture detector first so double taps work, but at the fitted
        // step nothing pans; returning true keeps the rest of the gesture coming.
        if (scaleCount == 0)
            return true;

        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = touchX;
                lastTouchY = touchY;
                if (scaleCount > 0)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // The matrix moves by the distance since the last event, with no bound on the
                // total offset.
                float deltaX = touchX - lastTouchX;
                float deltaY = touchY - lastTouchY;

                matrix.postTranslate(deltaX, deltaY);
                setImageMatrix(matrix);

                lastTouchX = touchX;
                lastTouchY = touchY;
                break;
        }

        return true;
    }
}
