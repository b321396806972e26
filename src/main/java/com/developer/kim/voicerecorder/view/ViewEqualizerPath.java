/*
 * Shows a path string in a single TextView child and shortens it with "..." so it fits the width
 * it is measured at. Text typed into or set on the child becomes the full path and clears a cache
 * of shortened texts keyed by available width. On measure, a cached text is reused or
 * formatText_function rebuilds one by dropping middle segments, then trimming the last names one
 * character at a time. The _isIgnore flag keeps the view's own shortened text from being read back
 * as a new path.
 */
package com.developer.kim.voicerecorder.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ViewEqualizerPath extends ViewGroup {
    /**
     * Full, unshortened path. Child text changes replace it unless they come from
     * setString_function.
     */
    private String _Path = "/";
    /**
     * Maps the text width (measure size minus horizontal padding) to the shortened text produced
     * for it. Cleared whenever _Path changes.
     */
    private HashMap<Integer, String> _TextHashMap = new HashMap<Integer, String>();
    /**
     * True only while setString_function writes shortened text, so the text watcher ignores that
     * change.
     */
    private boolean _isIgnore = false;

    public ViewEqualizerPath(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewEqualizerPath(Context context, TextView view) {
        super(context);
        addView(view);
    }

    public ViewEqualizerPath(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        // Every added child goes through here, including the one added by the TextView
        // constructor, since ViewGroup routes its addView overloads to this one.
        init_function(child);
    }

    /**
     * Only TextView children are watched. The rest of the class always reads child 0 as the
     * TextView.
     */
    private void init_function(View view) {
        if (view instanceof TextView) {

            ((TextView) view).addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    setView_function();
                }
            });
            // Syncs _Path with the text the child already holds when it is added.
            setView_function();
        }
    }

    private void setView_function() {
        if (_isIgnore) {
            return;
        }
        String temp = ((TextView) getChildAt(0)).getText().toString();
        // The cache is cleared only when the text really differs, so setting the same path keeps
        // cached widths.
        if (!_Path.equals(temp)) {
            _Path = temp;
            _TextHashMap.clear();
        }
    }

    /**
     * With no segments the result is "/". Otherwise, ["", "a", "b"] with no scheme and end "/"
     * joins to "/a/b/".
     */
    private String setPath_function(String scheme, List<String> textList, String end) {
        if (textList.size() == 0) {
            return "/";
        }
        return scheme + TextUtils.join(File.separator, textList) + end;
    }

    /**
     * String.split drops trailing empty strings, so "/a/b/" gives ["", "a", "b"]. The trailing
     * separator is kept separately in formatText_function's end.
     */
    private List<String> splitString_function(String text) {
        return new ArrayList<>(Arrays.asList(text.split(Pattern.quote(File.separator))));
    }

    private void setString_function(String text) {
        TextView view = (TextView) getChildAt(0);
        if (!view.getText().toString().equals(text)) {
            _isIgnore = true;
            view.setText(text);
            _isIgnore = false;
        }
    }

    /**
     * Sets the text and measures the child with an UNSPECIFIED spec (0), returning the width the
     * text needs with no limit.
     */
    private int setText_function(String text) {
        TextView view = (TextView) getChildAt(0);
        setString_function(text);
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }

    // Shortens the path with "..." until its text fits into the given width
    private int formatText_function(int width) {
        String path = _Path;
        String end = "";
        String scheme = "";
        try {
            URI uri = new URI(path);
            if (uri.getScheme() != null) {
                scheme = uri.getScheme() + "://";
                path = path.substring(scheme.length());
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        List<String> textList = splitString_function(path);
        if (path.endsWith(File.separator)) {
            end = File.separator;
        }
        // A path of only separators, such as "/", splits to nothing and is shown unchanged.
        if (textList.size() == 0) {
            return setText_function(scheme + path);
        }
        int dropped = 0;
        String text0 = setPath_function(scheme, textList, end);
        // Each pass shortens text0 and measures it again until it fits. Example "/a/b/c" (list
        // ["", "a", "b", "c"]): "/.../b/c", then "/.../c", then "/...", then "...".
        while (setText_function(text0) > width) {
            if (textList.size() == 2) {
                String text = textList.get(1);
                if (text.length() > 2) {
                    // Removes the middle character and shows "..." at that spot. For "abcde":
                    // center 2, list holds "abde", text shows "ab...de".
                    int center = text.length() / 2;
                    text = text.substring(0, center) + text.substring(center + 1, text.length());
                    textList.set(1, text);
                    String textCenter = text.substring(0, center) + "..." + text.substring(center, text.length());
                    // Once segments have been dropped, a "..." segment stays visible before the
                    // trimmed last name.
                    if (dropped > 0 && scheme.isEmpty()) {
                        textCenter = "..." + File.separator + textCenter;
                    }
                    text0 = scheme + textList.get(0) + File.separator + textCenter + end;
                } else {
                    List<String> temp = new ArrayList<String>(textList);
                    temp.set(1, "...");
                    textList.remove(1);
                    text0 = setPath_function(scheme, temp, end);
                    dropped++;
                }
            } else if (textList.size() == 1) {
                String text = textList.get(0);
                if (text.length() > 2) {
                    int center = text.length() / 2;
                    text = text.substring(0, center) + text.substring(center + 1, text.length());
                    textList.set(0, text);
                    String textCenter = text.substring(0, center) + "..." + text.substring(center, text.length());
                    if (dropped > 0) {
                        if (scheme.isEmpty()) {
                            textCenter = "..." + File.separator + textCenter;
                        } else {
                            textCenter = textCenter + File.separator + "...";
                        }
                    }
                    text0 = scheme + textCenter + end;
                } else {
                    // A name of two characters or fewer can't be trimmed further, so only the
                    // scheme and "..." remain.
                    return setText_function(scheme + "...");
                }
            } else {
                // With three or more segments, the middle-left one is dropped. For size 4, center
                // is 1.
                int center = (textList.size() - 1) / 2;
                List<String> temp = new ArrayList<String>(textList);
                temp.set(center, "...");
                textList.remove(center);
                text0 = setPath_function(scheme, temp, end);
                dropped++;
            }
        }
        return setText_function(text0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextView view = (TextView) getChildAt(0);
        int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        int w = 0;
        int h = 0;
        int textWidth = mWidthSize - paddingWidth;
        // Reusing the cached text skips the repeated measure passes of formatText_function for a
        // width already seen.
        String text = _TextHashMap.get(textWidth);
        if (text == null) {
            w = formatText_function(textWidth);
            // Stores the text the child now holds, which is the shortened result
            // formatText_function left in it.
            _TextHashMap.put(textWidth, view.getText().toString());
        } else {
            w = setText_function(text);
        }
        // When the width is not fixed, the view wraps to the shortened text plus padding.
        if (mWidthMode != MeasureSpec.EXACTLY) {
            mWidthSize = w + paddingWidth;
        }
        if (mHeightMode == MeasureSpec.EXACTLY) {
            h = mHeightSize - paddingHeight;
        } else {
            // Height comes from the child's natural height when it is not fixed.
            view.measure(0, 0);
            h = view.getMeasuredHeight();
            mHeightSize = h + paddingHeight;
        }
        // The child is measured exactly at the text width and height so onLayout can place it at
        // the padding offset.
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setDimension(mWidthSize, mHeightSize);
    }

    private void setDimension(int w, int h) {
        this.setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        TextView view = (TextView) getChildAt(0);
        view.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + view.getMeasuredWidth(),
                getPaddingTop() + view.getMeasuredHeight());
    }
}
