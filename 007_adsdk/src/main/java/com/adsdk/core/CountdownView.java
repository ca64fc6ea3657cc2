/*
 * Draws a circular countdown: a filled circle, a clockwise arc from the top that shows progress,
 * and the remaining seconds as text, which switches to an × icon once finished. XML attributes set
 * the colours, sizes, total seconds and text format, and then the paints, the click listener and
 * the timer handler are built. start posts two kinds of main-thread message. What 1 ticks once a
 * second, decrementing remainingSeconds and finishing at zero. What 2 runs about every 16 ms and
 * eases progress toward the elapsed wall-clock time. reset and cancelTimers remove both kinds, and
 * a click is reported as a skip only after completion.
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

import com.union.core.R;

/**
 * 倒计时UI实现
 */
public class CountdownView extends View {

  /**
   * 跳过点击监听
   */
  public interface SkipClickListener {

    void onSkipClick();
  }

  /**
   * 倒计时结束通知
   */
  public interface FinishedListener {

    void onFinished();
  }


  //背景色
  public int backgroundColor = Color.parseColor("#33000000");
  //倒计时前景色
  public int progressColor = Color.WHITE;
  //倒计时文本颜色
  public int textColor = Color.WHITE;
  //图标颜色
  public int iconColor = Color.WHITE;

  //文字大小
  public float textSize = 14;
  //进度线条粗细
  public float strokeWidth = 2;
  //总秒数
  public int totalSeconds = 5;
  //剩余秒数
  public int remainingSeconds = 5;
  //文字格式
  public String textFormat = "%d";
  //图标大小
  public float iconSize = 16;
  //图标线条粗细
  public float iconStrokeWidth = 2;

  //是否完成
  public boolean finished = false;
  //倒计时进度
  public float progress = 0;

  public Paint backgroundPaint;
  public Paint progressPaint;
  public Paint textPaint;
  public Paint iconPaint;
  public RectF progressRect;


  /**
   * Wall-clock start of the current run in milliseconds; both message kinds measure elapsed time
   * from it.
   */
  public long startTime;
  public Handler handler;


  // 是否倒计时结束后自动关闭 view
  public boolean autoCloseWhenFinished = false;


  public SkipClickListener skipListener;
  public FinishedListener finishedListener;


  public CountdownView(Context context) {
    this(context, null);
  }

  public CountdownView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * All constructors end here; initAttributes must run before any draw or setter call, because it
   * creates the paints and the handler they use.
   */
  public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // 初始化属性
    initAttributes(context, attrs, defStyleAttr);

  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int width = getWidth();
    int height = getHeight();
    float centerX = width / 2f;
    float centerY = height / 2f;
    // The radius is inset by half the stroke so that the arc stays inside the view; for example, a
    // 40×60 view with stroke 2 gives a radius of 20 - 1 = 19, centred at (20, 30).
    float radius = Math.min(width, height) / 2f - strokeWidth / 2;


    //绘制圆形背景
    canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

    if (!finished) {
      //绘制进度
      float left = centerX - radius;
      float top = centerY - radius;
      float right = centerX + radius;
      float bottom = centerY + radius;
      // A start angle of -90 puts zero at twelve o'clock, and the sweep is 360 × progress, so
      // progress 0.25 draws a quarter circle clockwise.
      canvas.drawArc(left, top, right, bottom, -90, 360 * progress, false, progressPaint);

      //绘制倒计时文本
      String text = String.format(textFormat, remainingSeconds);
      //修正文本位置使其居中
      float textY = centerY - (textPaint.getFontMetrics().top + textPaint.getFontMetrics().bottom)
          / 2;
      // The baseline is shifted by minus the average of the font metrics' top and bottom; with top
      // -15 and bottom 4 it sits 5.5 px below the centre.
      canvas.drawText(text, centerX, textY, textPaint);

    } else {

      //绘制"×"图标
      float iconRadius = iconSize / 2;
      // The × spans iconSize on each axis around the centre, independent of the circle's radius.
      float iconLeft = centerX - iconRadius;
      float iconTop = centerY - iconRadius;
      float iconRight = centerX + iconRadius;
      float iconBottom = centerY + iconRadius;

      // 绘制×图标
      canvas.drawLine(iconLeft, iconTop, iconRight, iconBottom, iconPaint);
      canvas.drawLine(iconRight, iconTop, iconLeft, iconBottom, iconPaint);
    }
  }


  /**
   * 开始倒计时
   */
  public void start() {
    // Removing queued messages first means that calling start again restarts the countdown instead
    // of running two chains at once.
    cancelTimers();
    finished = false;
    remainingSeconds = totalSeconds;
    progress = 0;
    startTime = System.currentTimeMillis();

    // The first one-second tick arrives after a delay, while the animation chain starts
    // immediately.
    handler.sendEmptyMessageDelayed(1, 1000);
    handler.sendEmptyMessage(2);
  }


  public void cancelTimers() {
    handler.removeMessages(1);
    handler.removeMessages(2);
  }

  /**
   * 重置倒计时
   */
  public void reset() {
    // Unlike start, reset leaves both chains stopped and only redraws the initial state.
    cancelTimers();
    finished = false;
    remainingSeconds = totalSeconds;
    progress = 0;
    invalidate();
  }

  //———————— 公共方法和配置方法 ————————

  /**
   * 设置总秒数
   */
  public void setTotalSeconds(int seconds) {
    // Changing the total also stops any running countdown, through reset.
    this.totalSeconds = seconds;
    reset();
  }

  /**
   * 设置背景颜色
   */
  public void setBackgroundColor(@ColorInt int color) {
    this.backgroundColor = color;
    backgroundPaint.setColor(color);
    invalidate();
  }

  /**
   * 设置进度颜色
   */
  public void setProgressColor(@ColorInt int color) {
    this.progressColor = color;
    progressPaint.setColor(color);
    invalidate();
  }

  /**
   * 设置文字颜色
   */
  public void setTextColor(@ColorInt int color) {
    this.textColor = color;
    textPaint.setColor(color);
    invalidate();
  }

  /**
   * 设置图标颜色
   */
  public void setIconColor(@ColorInt int color) {
    this.iconColor = color;
    iconPaint.setColor(color);
    invalidate();
  }

  /**
   * 设置文字大小
   */
  public void setTextSize(float textSize) {
    this.textSize = textSize;
    textPaint.setTextSize(textSize);
    invalidate();
  }

  /**
   * 设置文字格式（例如："%ds" 表示 "5s"）
   */
  public void setTextFormat(String format) {
    // The format gets a single int argument, remainingSeconds, on every draw.
    this.textFormat = format;
    invalidate();
  }

  /**
   * 设置图标尺寸
   */
  public void setIconSize(float size) {
    this.iconSize = size;
    invalidate();
  }

  /**
   * 设置是否在倒计时结束后自动关闭 view
   */
  public void setAutoCloseWhenFinished(boolean autoClose) {
    this.autoCloseWhenFinished = autoClose;
  }


  public void setOnSkipClickListener(SkipClickListener listener) {
    this.skipListener = listener;
  }


  public void setOnCountdownFinishedListener(FinishedListener listener) {
    this.finishedListener = listener;
  }

  //———————— 私有方法和配置方法 ————————

  public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    // Each read falls back to the current field value when its attribute is absent; getString has
    // no fallback, so a null text format is replaced with "%d" below.
    TypedArray ta = context.obtainStyledAttributes(
        attrs,
        R.styleable.PrilaRen_CountdownView,
        defStyleAttr,
        0  // 不使用默认样式资源
    );

    try {
      backgroundColor = ta.getColor(R.styleable.PrilaRen_CountdownView_prilaren_backgroundColor,
          backgroundColor);
      progressColor = ta.getColor(R.styleable.PrilaRen_CountdownView_prilaren_progressColor,
          progressColor);
      textColor = ta.getColor(R.styleable.PrilaRen_CountdownView_prilaren_textColor, textColor);
      iconColor = ta.getColor(R.styleable.PrilaRen_CountdownView_prilaren_iconColor, iconColor);

      textSize = ta.getDimension(R.styleable.PrilaRen_CountdownView_prilaren_textSize, textSize);
      strokeWidth = ta.getDimension(R.styleable.PrilaRen_CountdownView_prilaren_strokeWidth, strokeWidth);
      totalSeconds = ta.getInteger(R.styleable.PrilaRen_CountdownView_prilaren_totalSeconds, totalSeconds);
      textFormat = ta.getString(R.styleable.PrilaRen_CountdownView_prilaren_textFormat);
      if (textFormat == null) {
        textFormat = "%d";
      }

      iconSize = ta.getDimension(R.styleable.PrilaRen_CountdownView_prilaren_iconSize, iconSize);
      iconStrokeWidth = ta.getDimension(R.styleable.PrilaRen_CountdownView_prilaren_strokeWidth,
          iconStrokeWidth);
      autoCloseWhenFinished = ta.getBoolean(
          R.styleable.PrilaRen_CountdownView_prilaren_autoCloseWhenFinished, autoCloseWhenFinished);

    } finally {
      ta.recycle();  // 释放资源
    }

    // 初始化剩余秒数
    remainingSeconds = totalSeconds;
    progress = 0;


    // 初始化绘图工具
    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    backgroundPaint.setColor(backgroundColor);
    backgroundPaint.setStyle(Paint.Style.FILL);

    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setColor(progressColor);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(strokeWidth);
    // Round caps give the ends of the progress arc rounded tips.
    progressPaint.setStrokeCap(Paint.Cap.ROUND);

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(textColor);
    textPaint.setTextSize(textSize);
    // Centre alignment makes the x passed to drawText the horizontal middle of the text, which
    // matches centerX in onDraw.
    textPaint.setTextAlign(Paint.Align.CENTER);

    iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    iconPaint.setColor(iconColor);
    iconPaint.setStyle(Paint.Style.STROKE);
    iconPaint.setStrokeWidth(iconStrokeWidth);
    iconPaint.setStrokeCap(Paint.Cap.ROUND);

    progressRect = new RectF();

    // 设置点击事件
    setOnClickListener(v -> {
      // Clicks before the end are ignored; a skip is reported only once the countdown is finished
      // or progress has reached 1.
      if (skipListener != null && (finished || progress >= 1.0f)) {
        skipListener.onSkipClick();
      }
    });

    // The handler is bound to the main looper, so every state change and invalidate from the
    // timers happens on the UI thread.
    handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
          // A tick that arrives when remainingSeconds is already 0 does nothing and posts no
          // follow-up.
          if (remainingSeconds > 0) {
            remainingSeconds--;
            // Each tick snaps progress to elapsed time over total time; for example, a total of 5
            // seconds with 2000 ms elapsed gives 2000 / 5000 = 0.4, capped at 1.
            float targetProgress = Math.min(1f,
                (float) (System.currentTimeMillis() - startTime) / (totalSeconds * 1000L));
            progress = targetProgress;
            invalidate();
            if (remainingSeconds > 0) {
              handler.sendEmptyMessageDelayed(1, 1000);
            } else {
              // Reaching zero marks the countdown finished, which stops the animation chain at its
              // next message and switches onDraw to the icon.
              finished = true;
              progress = 1.0f;
              invalidate();

              if (finishedListener != null) {
                finishedListener.onFinished();
              }
            }
          }
        } else if (msg.what == 2) {
          if (!finished) {
            float targetProgress = Math.min(1f,
                (float) (System.currentTimeMillis() - startTime) / (totalSeconds * 1000L));
            // Moves progress up by 0.02 per frame toward the wall-clock target without passing it.
            // The chain keeps reposting until the countdown is finished.
            if (progress < targetProgress) {
              // At 0.02 per 16 ms frame, a lag of 0.1 behind the target closes in five frames,
              // about 80 ms.
              progress += 0.02f;
              if (progress > targetProgress) {
                progress = targetProgress;
              }
              invalidate();
            }
            handler.sendEmptyMessageDelayed(2, 16);
          }
        }
      }
    };
  }
}
