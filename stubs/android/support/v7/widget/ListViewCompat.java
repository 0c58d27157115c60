/*
 * Stand-in for the support library's old android.support.v7.widget.ListViewCompat, which
 * com.rey.material 1.2.2's ListView extends and support 28 no longer ships: a ListView with the
 * members rey's drop-down list calls (measuring its rows, finding an enabled row, drawing the
 * selector on a row pressed through a forwarded touch).
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewCompat extends ListView {
    private final Rect selectorRect = new Rect();
    private boolean selectorEnabled = true;

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Height of the rows from startPosition to endPosition (-1: the last) with their dividers and the list's padding,
     * at most maxHeight; a row cut off by maxHeight at or after disallowPartialChildPosition (-1: none) is left out.
     */
    public int measureHeightOfChildrenCompat(int widthMeasureSpec, int startPosition, int endPosition, int maxHeight,
            int disallowPartialChildPosition) {
        ListAdapter adapter = getAdapter();
        int height = getListPaddingTop() + getListPaddingBottom();
        if (adapter == null) return height;
        int divider = getDivider() != null ? getDividerHeight() : 0;
        int last = endPosition == INVALID_POSITION ? adapter.getCount() - 1 : endPosition;
        for (int i = startPosition, before = height; i <= last; i++, before = height) {
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(widthMeasureSpec, lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += (i > startPosition ? divider : 0) + child.getMeasuredHeight();
            if (height >= maxHeight) {
                return disallowPartialChildPosition >= 0 && i >= disallowPartialChildPosition && height > maxHeight ? before : maxHeight;
            }
        }
        return height;
    }

    /** The first enabled row from position on, downwards or upwards; INVALID_POSITION if there is none. */
    public int lookForSelectablePosition(int position, boolean lookDown) {
        ListAdapter adapter = getAdapter();
        for (int i = position; adapter != null && i >= 0 && i < adapter.getCount(); i += lookDown ? 1 : -1) {
            if (adapter.isEnabled(i)) return i;
        }
        return INVALID_POSITION;
    }

    /** Puts the selector on the row sel at position, its hotspot at (x, y), as a touch there would. */
    public void positionSelectorLikeTouchCompat(int position, View sel, float x, float y) {
        selectorRect.set(sel.getLeft(), sel.getTop(), sel.getRight(), sel.getBottom());
        if (getSelector() != null) getSelector().setHotspot(x, y);
        invalidate();
    }

    /** While disabled, the selector put on a touched row keeps its state instead of following the list's. */
    public void setSelectorEnabled(boolean enabled) {
        selectorEnabled = enabled;
    }

    /** Whether the list draws the selector on the touched row in touch mode; subclasses say when. */
    protected boolean touchModeDrawsInPressedStateCompat() {
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Drawable selector = getSelector();
        if (selector != null && !selectorRect.isEmpty() && touchModeDrawsInPressedStateCompat()) {
            if (selectorEnabled) selector.setState(getDrawableState());
            selector.setBounds(selectorRect);
            selector.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
