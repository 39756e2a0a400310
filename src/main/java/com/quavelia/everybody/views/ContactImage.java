package com.quavelia.everybody.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round contact avatar: a filled circle in the contact's colour with its initial centred on it.
 * An image that is set (a loaded photo) is drawn over it, clipped to the same circle.
 */
public class ContactImage extends ImageView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private String initial = "";

    public ContactImage(Context context) {
        super(context);
        init();
    }

    public ContactImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Nothing but the image shows until setImage gives a colour.
        circlePaint.setColor(Color.TRANSPARENT);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setImage(int color, String initial) {
        circlePaint.setColor(color);
        this.initial = initial;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        canvas.drawCircle(cx, cy, radius, circlePaint);
        textPaint.setTextSize(radius);
        // Centres the text vertically: the baseline goes half the glyph height below the centre.
        canvas.drawText(initial, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
