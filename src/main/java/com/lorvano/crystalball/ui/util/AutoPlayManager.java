/*
 * Moves an ImageIndicatorView forward one page at a time on the main thread. loop works out how
 * many steps remain, claims the view by storing itself as the view's tag, and posts playTask after
 * startMs. Each run advances one page and posts itself again after intervalMs, until one of its
 * stop conditions holds.
 */
package com.lorvano.crystalball.ui.util;

import android.os.Handler;
import android.os.Looper;

import com.lorvano.crystalball.ui.ImageIndicatorView;

/**
 * 轮播控制：延时 start 后每隔 interval 切到下一张，共轮播 broadcastTimes 圈。
 */
public class AutoPlayManager {

    private final ImageIndicatorView indicatorView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean broadcastEnable;
    private int broadcastTimes;
    private long startMs;
    private long intervalMs;
    private int remaining;

    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // Runs stop when broadcasting is not enabled (the default), when no steps remain, when
            // there are no pages, or when a later manager has claimed the view.
            int total = indicatorView.getTotalCount();
            // 同一个轮播图后来新建的 AutoPlayManager 接管，本实例停止
            if (!broadcastEnable || remaining <= 0 || total == 0 || indicatorView.getTag() != AutoPlayManager.this) {
                return;
            }
            remaining--;
            // Wraps past the last page: with 3 pages, page 2 goes to 0.
            indicatorView.setCurrentItem((indicatorView.getCurrentIndex() + 1) % total);
            handler.postDelayed(this, intervalMs);
        }
    };

    public AutoPlayManager(ImageIndicatorView indicatorView) {
        this.indicatorView = indicatorView;
    }

    public void setBroadcastEnable(boolean enable) {
        broadcastEnable = enable;
    }

    /** 轮播圈数 */
    public void setBroadCastTimes(int times) {
        broadcastTimes = times;
    }

    public void setBroadcastTimeInterval(long startMs, long intervalMs) {
        this.startMs = startMs;
        this.intervalMs = intervalMs;
    }

    public void loop() {
        // Uses the page count at this moment, so the pages must be built first. Two rounds of 3
        // pages give 6 steps, which end on the starting page.
        remaining = broadcastTimes * indicatorView.getTotalCount();
        indicatorView.setTag(this);
        handler.postDelayed(playTask, startMs);
    }
}
