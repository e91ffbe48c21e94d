/*
 * On/off switch drawn as a rounded track with a round knob, which sits at the left end when off
 * and at the right end when on. A click flips the state, redraws and calls the OnChangedListener,
 * while setCheck only changes what is shown.
 */
package com.lorvano.crystalball.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换开/关，并通知 OnChangedListener。
 */
public class SlipButton extends View {

    public interface OnChangedListener {
        void OnChanged(boolean CheckState);
    }

    private boolean checked;
    private OnChangedListener onChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so that a tap reaches performClick, where the flip happens.
        setClickable(true);
    }

    /** 只改变显示状态，不通知监听器 */
    public void setCheck(boolean check) {
        checked = check;
        invalidate();
    }

    public void SetOnChangedListener(OnChangedListener listener) {
        onChangedListener = listener;
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        invalidate();
        if (onChangedListener != null) {
            onChangedListener.OnChanged(checked);
        }
        // The state is flipped and reported before the normal click handling, so any
        // OnClickListener already sees the new state.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 50 x 30 dp; resolveSize replaces it with an exact spec and caps it
        // at an AT_MOST one.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        // The corner radius is half the height, so both ends of the track are semicircles; the
        // knob is 85% of that radius and centred on one end.
        float radius = getHeight() / 2f;
        track.set(0, 0, width, getHeight());
        paint.setColor(checked ? 0xFF4CD964 : 0xFFCCCCCC);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(checked ? width - radius : radius, radius, radius * 0.85f, paint);
    }
}
