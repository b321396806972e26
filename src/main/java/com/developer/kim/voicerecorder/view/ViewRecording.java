/*
 * Expands or collapses a list row and scrolls its ListView so the row ends up inside the list's
 * visible area. The static _atomicExpander holds the last instance made for expanding. While it
 * has not ended, collapsing instances skip their scrolling. init_function records whether the row
 * starts partly hidden, and calc then posts showChild to the main thread on each animation step.
 */
package com.developer.kim.voicerecorder.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.developer.kim.voicerecorder.R;

public class ViewRecording extends ViewButtom {
    /**
     * Runs showChild on the main thread, where ListView scrolling is done.
     */
    private Handler _Handler = new Handler(Looper.getMainLooper());
    private View _View;
    /**
     * True when the row's top or bottom was outside the list's padded area at init.
     */
    private boolean _isPartial;
    private ListView _ListView;
    static ViewRecording _atomicExpander = null;

    public static void apply(final ListView listView,final View view,final boolean isExpand, boolean showAnimator) {
        apply_function(new ViewBase.LateCreator() {
            @Override public ViewButtom create() {
                ViewRecording buttom =  new ViewRecording(listView,view, isExpand);
                if(isExpand){
                    // Only expanding instances are recorded. Collapsing ones check this reference
                    // in calc.
                    _atomicExpander = buttom;
                }
                return buttom;
            }
        }, view,isExpand,showAnimator);
    }

    public ViewRecording(ListView listView,View view, boolean isExpand) {
        super(view.findViewById(R.id.player_base), isExpand);
        _View = view;
        _ListView = listView;
    }

    @Override public void init_function(boolean isAnimator) {
        super.init_function(true);
        // The visible area is the list's height minus its top and bottom list padding.
        int firstVisibility = _ListView.getListPaddingTop();
        int lastVisibility = _ListView.getHeight() - _ListView.getListPaddingBottom();
        _isPartial = false;
        _isPartial |= _View.getTop() < firstVisibility;
        _isPartial |= _View.getBottom() > lastVisibility;
    }

    @Override public void calc(final float interpolatedTime, final Transformation t) {
        super.calc(interpolatedTime, t);
        if(_isExpand || _atomicExpander == null || _atomicExpander.hasEnded()) {
            _Handler.post(new Runnable() {
                @Override public void run() {
                    showChild(interpolatedTime);
                }
            });
        }
    }

     /**
      * Scrolls by the full distance the row's edge lies outside the visible area. For a partly
      * hidden row, the distance is scaled by interpolatedTime. Example: top 40 px above the area
      * at time 0.5 scrolls -20.
      */
     void showChild(float interpolatedTime) {
        int firstVisibility = _ListView.getListPaddingTop();
        int lastVisibility = _ListView.getHeight() - _ListView.getListPaddingBottom();
        if (_View.getTop() < firstVisibility) {
             int distance = _View.getTop() - firstVisibility;
            if( _isPartial ) {
                distance *= interpolatedTime;
            }
            // A negative distance scrolls the list so the row moves down into view. A positive one
            // at the bottom moves it up.
            _ListView.scrollListBy(distance);
        }
        if (_View.getBottom() > lastVisibility) {
             int distance = _View.getBottom() - lastVisibility ;
            if( _isPartial ) {
                distance *= interpolatedTime;
            }
            _ListView.scrollListBy(distance);
        }
    }

    @Override public void restore() {
        super.restore();
    }

    @Override public void end() {
        super.end();
    }
}
