/*
 * Draws a circular skip countdown: a ring fills clockwise as time passes, the remaining seconds
 * show in the middle, and an X replaces both once time runs out. start records the start time and
 * posts two message loops to a main-looper Handler. One tick runs once a second, counts
 * remainingSeconds down and sets finished at zero; the other runs every 16 ms and eases progress
 * toward the elapsed fraction. onDraw only reads the shared fields, so every change is followed by
 * invalidate, and clicks reach the skip listener only after the countdown ends.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.prilaren.core.R;

public class CountdownView extends View {

    /**
     * Message codes for the two loops; stopTicks removes pending messages of both codes.
     */
    private static final int MSG_TICK_SECOND = 1;
    private static final int MSG_TICK_FRAME = 2;

    /**
     * Runs on the main looper, so both loops and onDraw read and write the fields on one thread.
     */
    public Handler tickHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_TICK_SECOND) {
                if (remainingSeconds > 0) {
                    remainingSeconds--;
                    // Progress is recomputed from wall time rather than counted up, so a late
                    // message still lands on the true fraction; 5 total seconds and 3050 ms
                    // elapsed give 0.61.
                    float actualProgress = Math.min(1f,
                            (System.currentTimeMillis() - startTime) / (1000f * totalSeconds)
                    );

                    progress = actualProgress;
                    invalidate();

                    // Reschedules only while seconds remain; at zero the loop stops and finished
                    // is set, which also ends the frame loop.
                    if (remainingSeconds > 0) {
                        tickHandler.sendEmptyMessageDelayed(MSG_TICK_SECOND, 1000);
                    } else {
                        finished = true;
                        progress = 1f;
                        invalidate();
                        if (finishedListener != null) finishedListener.onCountdownFinished();
                    }
                }
            } else if (msg.what == MSG_TICK_FRAME) {
                if (!finished) {
                    float actualProgress = Math.min(1f,
                            (System.currentTimeMillis() - startTime) / (1000f * totalSeconds)
                    );
                    // Moves at most 0.02 per frame. The frame loop keeps running until the
                    // countdown is finished.
                    if (progress < actualProgress) {
                        progress += 0.02f;
                        // The clamp stops overshoot: progress 0.44 against an elapsed fraction of
                        // 0.45 becomes 0.46 and is cut back to 0.45.
                        if (progress > actualProgress) progress = actualProgress;
                        invalidate();
                    }
                    tickHandler.sendEmptyMessageDelayed(MSG_TICK_FRAME, 16);
                }
            }
        }
    };
    // --- 属性 ---
    public int backgroundColor = Color.parseColor("#33000000");
    /**
     * These field values are fallbacks; initAttributes replaces them with any styled XML values
     * before it builds the paints.
     */
    public int progressColor = Color.WHITE;
    public int textColor = Color.WHITE;
    public int iconColor = Color.WHITE;
    public float textSize = 14f;
    public float strokeWidth = 2f;
    public int totalSeconds = 5;
    /**
     * Takes the default 5 at construction; initAttributes sets it again because totalSeconds may
     * have come from XML.
     */
    public int remainingSeconds = totalSeconds;
    /**
     * Must take one integer, since onDraw formats remainingSeconds with it; "%ds" would show 5s.
     */
    public String textFormat = "%d";

    public float iconSize = 16f;
    public float iconStrokeWidth = 2f;

    /**
     * Built once in initAttributes; the setters change these paints in place rather than creating
     * new ones.
     */
    public Paint backgroundPaint;
    public Paint progressPaint;
    public Paint textPaint;
    public Paint iconPaint;
    public RectF progressRect;

    /**
     * Set true only by the second tick at zero, and cleared by start and reset; it picks the X
     * icon in onDraw, stops the frame loop and enables skip clicks.
     */
    public boolean finished = false;
    /**
     * Fraction from 0 to 1 of the ring that is drawn; the sweep angle is 360 times this value.
     */
    public float progress = 0f;

    /**
     * Wall-clock millis taken in start; both loops measure the elapsed fraction from it.
     */
    public long startTime;
    public boolean autoCloseWhenFinished = false;

    public OnSkipClickListener skipListener;
    public OnCountdownFinishedListener finishedListener;
    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Attributes are read before the paints are created, so paint colours and sizes match the XML.
     * The TypedArray is recycled in finally even if a read throws. Dimension attributes arrive in
     * px, and the plain field defaults are used as px unchanged.
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountdownView, defStyleAttr, 0);
        try {
            backgroundColor = a.getColor(R.styleable.CountdownView_backgroundColor, backgroundColor);
            progressColor = a.getColor(R.styleable.CountdownView_progressColor, progressColor);
            textColor = a.getColor(R.styleable.CountdownView_textColor, textColor);
            iconColor = a.getColor(R.styleable.CountdownView_iconColor, iconColor);
            textSize = a.getDimension(R.styleable.CountdownView_textSize, textSize);
            strokeWidth = a.getDimension(R.styleable.CountdownView_strokeWidth, strokeWidth);
            totalSeconds = a.getInteger(R.styleable.CountdownView_totalSeconds, totalSeconds);
            String fmt = a.getString(R.styleable.CountdownView_textFormat);
            // A missing textFormat attribute reads as null, so "%d" is restored.
            textFormat = (fmt != null) ? fmt : "%d";
            iconSize = a.getDimension(R.styleable.CountdownView_iconSize, iconSize);
            iconStrokeWidth = a.getDimension(R.styleable.CountdownView_iconStrokeWidth, iconStrokeWidth);
            autoCloseWhenFinished = a.getBoolean(R.styleable.CountdownView_autoCloseWhenFinished, autoCloseWhenFinished);
        } finally {
            a.recycle();
        }
        remainingSeconds = totalSeconds;
        progress = 0f;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(iconColor);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(iconStrokeWidth);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);

        progressRect = new RectF();

        // Taps before the end do nothing; the listener fires only once finished is set or the ring
        // is full.
        setOnClickListener(v -> {
            if (skipListener != null && (finished || progress >= 1f)) skipListener.onSkipClicked();
        });
    }


    /**
     * The radius keeps half the stroke inside the view: a 48 by 40 view with stroke 2 gives 40 / 2
     * - 1 = 19.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = Math.min(width, height) / 2f - strokeWidth / 2f; // strokeWidth 已是 px
        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        if (!finished) {
            // The arc starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 draws a
            // quarter ring.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius,
                    -90, 360 * progress, false, progressPaint);

            String content = String.format(textFormat, remainingSeconds);
            // Font metric top is negative and bottom positive, so subtracting their mean from cy
            // puts the baseline where the glyph box is centred on cy.
            float yText = cy - (textPaint.getFontMetrics().top + textPaint.getFontMetrics().bottom) / 2;
            canvas.drawText(content, cx, yText, textPaint);
        } else {
            // The finished state draws an X, iconSize on each side and centred, instead of the
            // ring and the number.
            float half = iconSize / 2f;
            float left = cx - half;
            float top = cy - half;
            float right = cx + half;
            float bottom = cy + half;
            canvas.drawLine(left, top, right, bottom, iconPaint);
            canvas.drawLine(right, top, left, bottom, iconPaint);
        }
    }
    // ---------------- 控制方法 ----------------
    public void start() {
        // Clearing pending messages first keeps a repeated start from running two copies of each
        // loop.
        stopTicks();
        finished = false;
        remainingSeconds = totalSeconds;
        progress = 0f;
        startTime = System.currentTimeMillis();
        // The first second tick runs after 1 s. With totalSeconds 5 the text shows 5 first and
        // finished is set about 5 s after start.
        tickHandler.sendEmptyMessageDelayed(MSG_TICK_SECOND, 1000);
        // The frame loop starts at once, so the ring begins easing from 0 without waiting for the
        // first second.
        tickHandler.sendEmptyMessage(MSG_TICK_FRAME);
    }

    public void stopTicks() {
        tickHandler.removeMessages(MSG_TICK_SECOND);
        tickHandler.removeMessages(MSG_TICK_FRAME);
    }

    public void reset() {
        // Stops both loops and restores the starting display without restarting; start must be
        // called to run again.
        stopTicks();
        finished = false;
        remainingSeconds = totalSeconds;
        progress = 0f;
        invalidate();
    }

    // ---------------- setter ----------------
    public void setTotalSeconds(int seconds) { this.totalSeconds = seconds; reset(); }
    /**
     * Colour and text-size setters update the matching paint because onDraw draws with the paints;
     * setTextFormat and setIconSize only invalidate since onDraw reads those fields directly.
     * setTotalSeconds calls reset, which halts a running countdown.
     */
    public void setBackgroundColor(@ColorInt int color) { this.backgroundColor = color; backgroundPaint.setColor(color); invalidate(); }
    public void setProgressColor(@ColorInt int color) { this.progressColor = color; progressPaint.setColor(color); invalidate(); }
    public void setTextColor(@ColorInt int color) { this.textColor = color; textPaint.setColor(color); invalidate(); }
    public void setIconColor(@ColorInt int color) { this.iconColor = color; iconPaint.setColor(color); invalidate(); }
    public void setTextSize(float sizePx) { this.textSize = sizePx; textPaint.setTextSize(sizePx); invalidate(); }
    public void setTextFormat(String fmt) { this.textFormat = fmt; invalidate(); }
    public void setIconSize(float sizePx) { this.iconSize = sizePx; invalidate(); }
    public void setAutoCloseWhenFinished(boolean v) { this.autoCloseWhenFinished = v; }

    public void setOnSkipClickListener(OnSkipClickListener l) { this.skipListener = l; }
    public void setOnCountdownFinishedListener(OnCountdownFinishedListener l) { this.finishedListener = l; }

    // ---------------- 回调接口 ----------------
    public interface OnSkipClickListener { void onSkipClicked(); }
    public interface OnCountdownFinishedListener { void onCountdownFinished(); }
}
