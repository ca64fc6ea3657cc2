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

/**
 * <p>
 * 自定义倒计时控件，支持跳过外圈进度和倒计时数字切换显示。
 * </p>
 */
public class CountdownView extends View {

    // 背景、进度、文字、图标颜色
    public int backgroundColor = Color.parseColor("#33000000"); // 约20%不透明度的黑色 (ARGB格式，AA值为0x33)

    public int progressColor = Color.WHITE;
    public int textColor = Color.WHITE;
    public int iconColor = Color.WHITE;

    public float textSize = 14f;      // 默认文字大小
    public float strokeWidth = 2f;    // 进度条画笔宽度

    public int totalSeconds = 5;     // 倒计时总秒数
    public int remainingSeconds = 5; // 剩余秒数

    public String textFormat = "%d"; // 倒计时数字格式，支持自定义如 "%d秒"

    public float iconSize = 16f;      // X图标大小
    public float iconStrokeWidth = 2f; // X图标画笔宽度
    /**
     * Switches onDraw from ring and number to the X icon, and enables skip clicks.
     */
    public boolean finished = false;   // 倒计时是否结束
    /**
     * Kept in 0..1; onDraw sweeps progress * 360 degrees, so 0.25 draws a quarter ring.
     */
    public float progress = 0f;        // 进度百分比 0~1.0
    public long startTime;             // 开始时间戳

    // 倒计时结束后是否自动关闭的设置
    public boolean autoCloseWhenFinished = false;

    // 绘图对象
    public Paint fillPaint;     // 背景填充
    public Paint strokePaint;   // 进度条画笔
    public Paint textPaint;     // 倒计时文字画笔
    public Paint iconPaint;     // X图标画笔
    public RectF arcBounds;     // 进度圆弧的边界

    // 跳过监听器
    public SkipClickListener skipListener;
    public CountdownFinishedListener finishedListener;

    /**
     * 构造方法，代码创建时使用
     *
     * @param context 上下文
     */
    public CountdownView(Context context) {
        this(context, null);
    }

    /**
     * 构造方法，XML创建时使用
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 完整构造方法
     *
     * @param context      上下文
     * @param attrs        属性集
     * @param defStyleAttr 默认样式
     */
    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 初始化属性
        initAttributes(context, attrs, defStyleAttr);
    }

    // 倒计时结束监听接口
    public interface CountdownFinishedListener {
        void onFinished();
    }

    /**
     * 初始化自定义属性和绘图对象
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CountdownView, defStyleAttr, 0);

        try {
            // 读取样式属性
            backgroundColor = typedArray.getColor(
                    R.styleable.CountdownView_backgroundColor, backgroundColor);
            progressColor = typedArray.getColor(
                    R.styleable.CountdownView_progressColor, progressColor);
            textColor = typedArray.getColor(
                    R.styleable.CountdownView_textColor, textColor);
            iconColor = typedArray.getColor(
                    R.styleable.CountdownView_iconColor, iconColor);

            textSize = typedArray.getDimension(
                    R.styleable.CountdownView_textSize, textSize);
            strokeWidth = typedArray.getDimension(
                    R.styleable.CountdownView_strokeWidth, strokeWidth);

            totalSeconds = typedArray.getInteger(
                    R.styleable.CountdownView_totalSeconds, totalSeconds);
            
            String format = typedArray.getString(R.styleable.CountdownView_textFormat);
            textFormat = (format != null) ? format : "%d";
            
            iconSize = typedArray.getDimension(R.styleable.CountdownView_iconSize, iconSize);
            iconStrokeWidth = typedArray.getDimension(R.styleable.CountdownView_iconStrokeWidth, iconStrokeWidth);
            
            autoCloseWhenFinished = typedArray.getBoolean(
                    R.styleable.CountdownView_autoCloseWhenFinished, autoCloseWhenFinished);
        } finally {
            // 释放资源
            typedArray.recycle();
        }
        // Runs after the attribute block so the starting number uses the totalSeconds read from
        // XML.
        remainingSeconds = totalSeconds;
        progress = 0f;

        // 初始化绘图对象
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(backgroundColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(progressColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 初始化X图标画笔
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(iconColor);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(iconStrokeWidth);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);

        arcBounds = new RectF();

        // 设置点击事件
        setOnClickListener(v -> {
            // Clicks while counting are ignored; a skip needs a listener and either a finished
            // countdown or a full ring.
            if (skipListener != null && (finished || progress >= 1.0f)) {
                skipListener.onSkip();
            }
        });
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        // Inset by half the stroke so the ring stays inside the view: a 40px view with a 2px
        // stroke gives radius 19, and the stroke's outer edge lands at 20.
        float radius = Math.min(width, height) / 2f - strokeWidth / 2;

        // 绘制半透明背景圆形
        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        // The ring and number are drawn only while counting; after the end only the X is drawn.
        if (!finished) {
            // 绘制进度条圆弧
            canvas.drawArc(
                    centerX - radius,
                    centerY - radius,
                    centerX + radius,
                    centerY + radius,
                    -90f,                  // 起始角度，-90度是时钟12点方向
                    progress * 360f,       // 扫过的角度，随进度增加
                    false,
                    strokePaint
            );

            // 绘制倒计时文字
            // 文字垂直居中修正
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Shifts the baseline so the glyphs sit centered: with top -15 and bottom 4 the
            // baseline goes 5.5px below center.
            float textY = centerY - (fontMetrics.top + fontMetrics.bottom) / 2f;
            // textFormat must take exactly one integer argument; "%d秒" with 3 gives "3秒". The
            // device's default locale is used.
            String text = String.format(textFormat, remainingSeconds);
            canvas.drawText(text, centerX, textY, textPaint);
        } else {
            // 绘制一个X图标
            float halfIconSize = iconSize / 2;
            float left = centerX - halfIconSize; // 左上X坐标
            float top = centerY - halfIconSize;  // 左上Y坐标
            float right = centerX + halfIconSize; // 右下X坐标
            float bottom = centerY + halfIconSize; // 右下Y坐标
            
            // 绘制一个"X"图标,两条对角线
            canvas.drawLine(left, top, right, bottom, iconPaint);
            canvas.drawLine(right, top, left, bottom, iconPaint);
        }
    }
    /**
     * 开始倒计时
     */
    public void start() {
        // Clears queued messages first so restarting never runs two tick or animation chains at
        // once.
        stop(); // 先停止之前的倒计时

        finished = false;
        remainingSeconds = totalSeconds;
        progress = 0f;
        // Both progress calculations measure elapsed time from this value.
        startTime = System.currentTimeMillis();

        // 发送消息开始倒计时
        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);

        // 启动平滑进度动画
        handler.sendEmptyMessage(MSG_SMOOTH_PROGRESS);
    }

    /**
     * 停止倒计时
     */
    public void stop() {
        // Only removes queued messages; finished, remainingSeconds and progress keep their values,
        // so the view freezes as it is.
        handler.removeMessages(MSG_TICK);
        handler.removeMessages(MSG_SMOOTH_PROGRESS);
    }

    /**
     * 重置倒计时
     */
    public void reset() {
        stop();

        finished = false;
        remainingSeconds = totalSeconds;
        progress = 0f;

        invalidate();
    }

    /**
     * 设置总倒计时秒数
     *
     * @param seconds 秒数
     */
    public void setTotalSeconds(int seconds) {
        // Stops and resets the countdown; start() must be called again to run it.
        totalSeconds = seconds;
        // 重置倒计时
        reset();
    }

    /**
     * 设置背景颜色
     *
     * @param color 颜色值
     */
    public void setBackgroundColor(@ColorInt int color) {
        backgroundColor = color;
        fillPaint.setColor(backgroundColor);
        invalidate();
    }

    /**
     * 设置进度圆环颜色
     *
     * @param color 颜色值
     */
    public void setProgressColor(@ColorInt int color) {
        progressColor = color;
        strokePaint.setColor(progressColor);
        invalidate();
    }

    /**
     * 设置文字颜色
     *
     * @param color 颜色值
     */
    public void setTextColor(@ColorInt int color) {
        textColor = color;
        textPaint.setColor(textColor);
        invalidate();
    }

    /**
     * 设置跳过按钮图标颜色
     *
     * @param color 颜色值
     */
    public void setIconColor(@ColorInt int color) {
        iconColor = color;
        iconPaint.setColor(iconColor);
        invalidate();
    }

    /**
     * 设置文字大小
     *
     * @param size 文字大小（像素）
     */
    public void setTextSize(float size) {
        textSize = size;
        textPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextFormat(String format) {
        this.textFormat = format;
        invalidate();
    }

    public void setIconSize(float size) {
        this.iconSize = size;
        invalidate();
    }

    /**
     * 设置倒计时结束后是否自动关闭
     *
     * @param autoClose true表示自动关闭，false表示不自动关闭
     */
    public void setAutoCloseWhenFinished(boolean autoClose) {
        this.autoCloseWhenFinished = autoClose;
    }
    /**
     * 跳过按钮点击监听器接口
     */
    public interface SkipClickListener {
        void onSkip();
    }

    /**
     * 设置跳过按钮点击监听器
     *
     * @param listener 监听器
     */
    public void setOnSkipClickListener(SkipClickListener listener) {
        skipListener = listener;
    }

    /**
     * 设置倒计时结束监听器
     *
     * @param listener 监听器
     */
    public void setOnCountdownFinishedListener(CountdownFinishedListener listener) {
        finishedListener = listener;
    }

    /**
     * 内部Handler用于处理倒计时和动画
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_TICK:
                    // 倒计时每秒更新一次
                    if (remainingSeconds > 0) {
                        // The first tick comes one second after start(), so with totalSeconds 5
                        // the number shows 5 and reaches 0 about 5 seconds after start().
                        remainingSeconds--;

                        // 更新进度 (0-1)，与数字同步
                        long elapsed = System.currentTimeMillis() - startTime;
                        // Progress follows the wall clock and is capped at 1: 2500ms into a 5
                        // second countdown gives 0.5.
                        float tickProgress = Math.min(1.0f, elapsed / (float)(totalSeconds * 1000L));
                        progress = tickProgress;

                        invalidate();

                        // Another tick is queued only while seconds remain; reaching 0 ends the
                        // chain.
                        if (remainingSeconds > 0) {
                            // 继续下一秒倒计时
                            handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                        } else {
                            // 倒计时结束
                            finished = true;
                            // Forces a full ring even though the clock-based value may still be
                            // below 1.
                            progress = 1.0f;
                            invalidate();

                            // 通知倒计时结束
                            if (finishedListener != null) {
                                // Runs after the final redraw is requested; finishedListener is
                                // called once per start().
                                finishedListener.onFinished();
                            }
                        }
                    }
                    break;

                case MSG_SMOOTH_PROGRESS:
                    // 平滑动画更新进度条
                    if (!finished) {
                        // 获取当前已过时间
                        long elapsed = System.currentTimeMillis() - startTime;
                        // Same clock-based target as the tick, capped at 1.
                        float expectedProgress = Math.min(1.0f, elapsed / (float)(totalSeconds * 1000L));

                        // 平滑过渡到预期进度
                        if (progress < expectedProgress) {
                            // Moves at most 0.02 per 16ms frame toward the target and is clamped
                            // so it never passes it.
                            progress += 0.02f; // 每次增加2%以实现平滑动画
                            if (progress > expectedProgress) {
                                progress = expectedProgress;
                            }
                            invalidate();
                        }
                        // 继续平滑动画
                        handler.sendEmptyMessageDelayed(MSG_SMOOTH_PROGRESS, 16); // ~60fps
                    }
                    break;
            }
        }
    };

    /**
     * Separate codes let stop() remove each self-rescheduling chain on its own.
     */
    private static final int MSG_TICK = 1;              // 倒计时更新消息
    private static final int MSG_SMOOTH_PROGRESS = 2;   // 平滑进度更新消息
}
