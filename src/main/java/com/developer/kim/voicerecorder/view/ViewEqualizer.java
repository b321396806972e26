package com.developer.kim.voicerecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.developer.kim.voicerecorder.Common;
import com.developer.kim.voicerecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One level bar per pitch time, the newest ending at the right edge: red while recording, grey
 * when stopped, with an optional play cursor.
 */
public class ViewEqualizer extends View {
    private static final int _PITCH_TIME = 20;
    private final float _BarStep;
    private final Paint _Paint = new Paint();
    private final List<Double> _Data = new ArrayList<>();
    /**
     * Index in the recording of the first bar in _Data.
     */
    private long _FirstIndex;
    private float _PlayIndex = -1;
    private boolean _isRecording;

    public ViewEqualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        _BarStep = 3 * getResources().getDisplayMetrics().density;
    }

    /**
     * Milliseconds of sound per bar.
     */
    public int getPitchTime_function() {
        return _PITCH_TIME;
    }

    public int getMaxPitchCount_function(int widthPixels) {
        return (int) (widthPixels / _BarStep);
    }

    public void clearView_function(long firstIndex) {
        _Data.clear();
        _FirstIndex = firstIndex;
        invalidate();
    }

    /**
     * Adds a bar for a level from Common.getDB_function. Bars that no longer fit the screen are
     * dropped.
     */
    public void addData_function(double dB) {
        _Data.add(dB);
        int max = getMaxPitchCount_function(getResources().getDisplayMetrics().widthPixels);
        while (_Data.size() > max) {
            _Data.remove(0);
            _FirstIndex++;
        }
        invalidate();
    }

    public void recordAudio_function() {
        _isRecording = true;
        invalidate();
    }

    public void stopAudio_function() {
        _isRecording = false;
        invalidate();
    }

    public void drawStop_function() {
        stopAudio_function();
    }

    /**
     * Puts the play cursor at that bar, -1 for none.
     */
    public void playAudio(float index) {
        _PlayIndex = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        float right = getWidth();
        float left = right - _Data.size() * _BarStep;
        _Paint.setColor(_isRecording ? ContextCompat.getColor(getContext(), R.color.accent) : Color.GRAY);
        for (int i = 0; i < _Data.size(); i++) {
            float bar = (float) ((_Data.get(i) - Common._MIN_DB) / -Common._MIN_DB * height);
            float x = left + i * _BarStep;
            canvas.drawRect(x, (height - bar) / 2, x + _BarStep * 2 / 3, (height + bar) / 2, _Paint);
        }
        if (_PlayIndex >= 0) {
            float x = left + (_PlayIndex - _FirstIndex) * _BarStep;
            _Paint.setColor(Color.WHITE);
            canvas.drawRect(x, 0, x + 2, height, _Paint);
        }
    }
}
