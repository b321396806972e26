/*
 * Opens or closes a view by setting its layout height on each animation frame. init_function must
 * run before any frame: it saves the layout height and measures the full height; when animating it
 * puts the view at its first frame and shows it. end puts the saved layout height back and leaves
 * the view VISIBLE or GONE.
 */
package com.developer.kim.voicerecorder.view;

import android.view.View;
import android.view.animation.Transformation;

/**
 * Opens or closes one view: its height goes from 0 to its measured height or back, and at the end
 * it is VISIBLE with its own height, or GONE.
 */
public class ViewButtom extends ViewBase {
    private final View _Target;
    protected boolean _isExpand;
    private int _Height;
    private int _LayoutHeight;

    public ViewButtom(View view, boolean isExpand) {
        _Target = view;
        _isExpand = isExpand;
        // 300 ms.
        setDuration(300);
    }

    @Override
    public void init_function(boolean isAnimator) {
        _LayoutHeight = _Target.getLayoutParams().height;
        View parent = (View) _Target.getParent();
        // Measuring at the parent's exact width with unbounded height gives the full height even
        // while the view is GONE, so the parent must already be laid out.
        _Target.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        _Height = _Target.getMeasuredHeight();
        if (isAnimator) {
            calc(0, null);
            _Target.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void calc(float interpolatedTime, Transformation t) {
        // With _Height 200 at 0.25, opening gives 50 and closing gives 150.
        _Target.getLayoutParams().height = (int) (_Height * (_isExpand ? interpolatedTime : 1 - interpolatedTime));
        _Target.requestLayout();
    }

    @Override
    public void restore() {
        _Target.getLayoutParams().height = _LayoutHeight;
        _Target.requestLayout();
    }

    @Override
    public void end() {
        // The saved layout height comes back instead of the last frame's pixel height, so later
        // content changes can still resize the view.
        restore();
        _Target.setVisibility(_isExpand ? View.VISIBLE : View.GONE);
    }
}
