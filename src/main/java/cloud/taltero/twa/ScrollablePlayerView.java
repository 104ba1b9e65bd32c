/*
 * While the delegate reports scrolling enabled, each pointer event goes first to the delegate in
 * raw screen coordinates, and the player view keeps receiving events until the finger moves
 * farther than the touch slop from where it went down. At that point the player gets one synthetic
 * ACTION_CANCEL, and every later event of the gesture is consumed without reaching it. With no
 * delegate set, or scrolling disabled, events pass to PlayerView unchanged.
 */
package cloud.taltero.twa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.media3.ui.PlayerView;

/**
 * A PlayerView that hands its pointer stream, in raw screen coordinates, to a delegate while the
 * delegate allows it, so that a drag on the inline player scrolls the page underneath. A tap still
 * reaches the player; once a drag passes the touch slop the player gets a cancel instead.
 */
public class ScrollablePlayerView extends PlayerView {

    /**
     * isScrollEnabled is asked on every event before anything else; the other methods get raw
     * coordinates and the gesture's down time.
     */
    public interface PageScrollListener {
        boolean isScrollEnabled();

        void onPointerDown(float x, float y, long downTime);

        void onPointerMove(float x, float y, long downTime, long eventTime);

        void onPointerEnd(float x, float y, long downTime, long eventTime, boolean cancel);
    }

    /**
     * Scaled slop in pixels, compared with the straight-line distance from the down point.
     */
    private final int touchSlop;
    private PageScrollListener pageScrollDelegate;
    private float downRawX;
    private float downRawY;
    /**
     * True once the current gesture has passed the slop; each ACTION_DOWN resets it.
     */
    private boolean scrolling;

    public ScrollablePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageScrollDelegate(PageScrollListener delegate) {
        pageScrollDelegate = delegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (pageScrollDelegate == null || !pageScrollDelegate.isScrollEnabled()) {
            return super.dispatchTouchEvent(event);
        }
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = x;
                downRawY = y;
                scrolling = false;
                pageScrollDelegate.onPointerDown(x, y, event.getDownTime());
                break;
            case MotionEvent.ACTION_MOVE:
                pageScrollDelegate.onPointerMove(x, y, event.getDownTime(), event.getEventTime());
                // Example: down at (50,150) and a move to (50,60) are 90 px apart, past any slop
                // below that, so the cancel goes out once; later moves skip this block because
                // scrolling is already true.
                if (!scrolling && Math.hypot(x - downRawX, y - downRawY) > touchSlop) {
                    scrolling = true;
                    // obtain copies the event, so the original keeps its action and coordinates
                    // for the return line below.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pageScrollDelegate.onPointerEnd(x, y, event.getDownTime(), event.getEventTime(),
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                break;
        }
        // Once scrolling, the event is consumed and never reaches the player; before that the
        // player's own result decides, so a tap that stays inside the slop still clicks.
        return scrolling || super.dispatchTouchEvent(event);
    }
}
