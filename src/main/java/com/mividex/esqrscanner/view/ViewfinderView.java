/*
 * Draws the scanner overlay over the camera preview, using the framing rect from CameraManager
 * shrunk by 60 px on each side. It draws a dark mask outside that frame, blue L-shaped corners, a
 * scan line image that moves down 5 px per draw, a bold label above the frame, a hint below it,
 * and result points. Each onDraw schedules a redraw of the framing rect after 10 ms, which drives
 * the animation. Result points are drawn large once, then small on the next draw, then dropped.
 */
package com.mividex.esqrscanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.util.AssetBitmapLoader;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类主要用于对识别界面上的装饰方法。
 */
public final class ViewfinderView extends View {
    private StaticLayout hintLayout;
    private Paint maskPaint;
    private int scanLineY;
    private TextPaint textPaint;
    private String hintText = "请扫描二维码";

    /**
     * Static and overwritten by each constructor. It scales the text sizes, the text offsets and
     * the corner length.
     */
    private static float density;

    private StaticLayout labelLayout;
    private String labelText;
    /**
     * True until the first draw, which places the scan line at the frame's top.
     */
    private boolean firstFrame;
    private Rect frameRect;

    private Rect scanLineRect;
    // 识别界面定点长度
    private int cornerLength;
    private List<ResultPoint> previousResultPoints;
    private List<ResultPoint> resultPoints;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    private ViewfinderView(Context context, AttributeSet attrset) {
        super(context, null);
        labelText = "扫码";
        firstFrame = true;
        frameRect = new Rect();
        density = context.getResources().getDisplayMetrics().density;
        // Corners are 20 dp long; at density 3.0 that is 60 px.
        cornerLength = (int) (density * 20F);
        maskPaint = new Paint();
        textPaint = new TextPaint();
        resultPoints = new ArrayList<>(5);
        scanLineRect = new Rect();
    }

    /**
     * 设置标题文本内容
     *
     * @param labelText 标题文本内容
     */
    public final void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    /**
     * 设置提示文本内容
     *
     * @param hintText 提示文本内容
     */
    public final void setHintText(String hintText) {
        this.hintText = hintText;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Rect rect = CameraManager.get().getFramingRect();
        // With no framing rect, nothing is drawn and no redraw is scheduled. The animation then
        // stops until the view is invalidated again.
        if (rect == null) {
            return;
        }
        // 识别框左上角坐标
        frameRect.left = rect.left + 60;
        frameRect.top = rect.top + 60;
        // 识别框右下角坐标
        frameRect.right = rect.right - 60;
        frameRect.bottom = rect.bottom - 60;
        // Rebuilt on every draw, so a new setHintText value appears on the next frame.
        hintLayout = new StaticLayout(
                hintText,
                textPaint,
                frameRect.right - frameRect.left,
                Layout.Alignment.ALIGN_NORMAL,
                1.0F,
                0.0F,
                false);
        // Built only on the first draw, so setLabelText changes the label only if it is called
        // before then.
        if (labelLayout == null) {
            labelLayout = new StaticLayout(
                    labelText,
                    textPaint,
                    frameRect.right - frameRect.left,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0F,
                    0.0F,
                    true);
        }
        // 获得画布宽高
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // 设置阴影颜色
        maskPaint.setColor(0x60000000);
        // 绘制上半部分阴影
        canvas.drawRect(0.0F, 0.0F, canvasWidth, frameRect.top, maskPaint);
        // 绘制左半部分阴影
        canvas.drawRect(0.0F, frameRect.top, frameRect.left, frameRect.bottom + 1, maskPaint);
        // 绘制右半部分阴影
        canvas.drawRect(frameRect.right + 1, frameRect.top, canvasWidth, frameRect.bottom + 1, maskPaint);
        // 绘制下半部分阴影
        canvas.drawRect(0.0F, frameRect.bottom + 1, canvasWidth, canvasHeight, maskPaint);
        // 设置识别区域边框颜色
        maskPaint.setColor(0xff54d2ff);
        // 绘制左上角定点边框
        canvas.drawRect(frameRect.left, frameRect.top, frameRect.left + cornerLength, frameRect.top + 10, maskPaint);
        canvas.drawRect(frameRect.left, frameRect.top, frameRect.left + 10, frameRect.top + cornerLength, maskPaint);

        // 绘制右上角定点边框
        canvas.drawRect(frameRect.right - cornerLength,
                frameRect.top,
                frameRect.right,
                frameRect.top + 10,
                maskPaint);
        canvas.drawRect(frameRect.right - 10,
                frameRect.top,
                frameRect.right,
                frameRect.top + cornerLength,
                maskPaint);

        // 绘制左下角定点边框
        canvas.drawRect(frameRect.left,
                frameRect.bottom - 10,
                frameRect.left + cornerLength,
                frameRect.bottom,
                maskPaint);
        canvas.drawRect(frameRect.left,
                frameRect.bottom - cornerLength,
                frameRect.left + 10,
                frameRect.bottom,
                maskPaint);

        // 绘制右下角定点边框
        canvas.drawRect(frameRect.right - cornerLength,
                frameRect.bottom - 10,
                frameRect.right,
                frameRect.bottom,
                maskPaint);
        canvas.drawRect(frameRect.right - 10,
                frameRect.bottom - cornerLength,
                frameRect.right,
                frameRect.bottom,
                maskPaint);
        if (firstFrame) {
            firstFrame = false;
            scanLineY = frameRect.top;
        }
        // 绘制扫描线
        scanLineY += 5;
        if (scanLineY >= frameRect.bottom) {
            scanLineY = frameRect.top;
        }
        int scanLineHeight = 18;
        scanLineRect.set(frameRect.left, scanLineY, frameRect.right, scanLineY + scanLineHeight);
        // The image is stretched into an 18 px tall strip across the frame's width. When the
        // loader returns null, no line is drawn.
        Bitmap bitmap = AssetBitmapLoader.loadAssetBitmap("es_qrcode_scan_line_blue.png");
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, scanLineRect, maskPaint);
        }
        // 绘制标题文本
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(density * 20F);
        textPaint.setAlpha(248);
        textPaint.setTypeface(Typeface.create("System", Typeface.BOLD));
        // 设置文本绘制位置
        canvas.translate(frameRect.left, frameRect.top - 30F * density);
        labelLayout.draw(canvas);
        textPaint.setTextSize(density * 16F);
        textPaint.setAlpha(136);
        // This and the two translates below return the canvas origin to (0, 0). Here y goes to 0,
        // then to bottom + 30 dp for the hint, then back to 0, and x returns from the frame's left
        // edge.
        canvas.translate(0.0F, -frameRect.top + density * 30F);
        // 绘制提示文本
        canvas.translate(0.0F, frameRect.bottom + density * 30F);
        hintLayout.draw(canvas);
        canvas.translate(-frameRect.left, -frameRect.bottom - density * 30F);

        // Swaps the lists. Current points are drawn at radius 6 and alpha 160, offset by the
        // frame's top-left corner, and become the previous points; a new empty list takes their
        // place.
        List<ResultPoint> currentPoints = resultPoints;
        List<ResultPoint> lastPoints = previousResultPoints;
        if (currentPoints.isEmpty()) {
            previousResultPoints = null;
        } else {
            resultPoints = new ArrayList<>(5);
            previousResultPoints = currentPoints;
            maskPaint.setColor(0xc0ffff00);
            maskPaint.setAlpha(160);
            synchronized (currentPoints) {
                for (ResultPoint resultPoint : currentPoints) {
                    canvas.drawCircle((int) resultPoint.getX() + frameRect.left, (int) resultPoint.getY() + frameRect.top, 6F, maskPaint);
                }

            }
        }
        // The prior draw's points are drawn once more, smaller and at alpha 80. On the next draw
        // they are replaced or cleared.
        if (lastPoints != null) {
            maskPaint.setColor(0xc0ffff00);
            maskPaint.setAlpha(80);
            synchronized (lastPoints) {
                for (ResultPoint resultPoint : lastPoints) {
                    canvas.drawCircle((int) resultPoint.getX() + frameRect.left, (int) resultPoint.getY() + frameRect.top, 3F, maskPaint);
                }
            }
        }
        // 延时重新绘制识别界面
        postInvalidateDelayed(10L, rect.left, rect.top, rect.right, rect.bottom);
    }
}
