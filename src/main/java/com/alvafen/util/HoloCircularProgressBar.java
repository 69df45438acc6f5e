package com.alvafen.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring with a progress arc drawn on a canvas. Angles are in degrees, clockwise from the top (12
 * o'clock), so {@link com.alvafen.domain.schedule.Time#convertToAngle()} puts midnight at the
 * bottom and noon at the top. Progress is a fraction of the full turn (0..1). The dial may also
 * hold several sections (arcs), each with its own start angle and progress, as WeekDials sets
 * them. Selected, the arcs take the accent colour, otherwise a grey one; with borders, the edges of
 * the ring are outlined.
 */
public class HoloCircularProgressBar extends View {

    protected static final int TRACK_COLOR = Color.parseColor("#DDE1E6");
    protected static final int SELECTED_PROGRESS_COLOR = Color.parseColor("#F5A623");
    protected static final int UNSELECTED_PROGRESS_COLOR = Color.parseColor("#8593A2");
    protected static final int BORDER_COLOR = Color.parseColor("#2A2F38");

    /** One arc of the dial: where it starts (degrees) and how much of the turn it covers (0..1). */
    public static class Section {
        private final float startAngle;
        private final float progress;

        public Section(final float startAngle, final float progress) {
            this.startAngle = startAngle;
            this.progress = progress;
        }

        public float getStartAngle() {
            return startAngle;
        }

        public float getProgress() {
            return progress;
        }
    }

    public static Section createSection(final float startAngle, final float progress) {
        return new Section(startAngle, progress);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    private float progress = 0f;
    private float startAngle = 0f;
    private boolean hasBorders = false;
    private List<Section> sections = new ArrayList<>();
    private int trackColor = TRACK_COLOR;
    private Integer progressColor;

    public HoloCircularProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /** @param progress the covered fraction of the turn; clamped to 0..1. */
    public void setProgress(final float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setStartAngle(final float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setSectionsList(final List<Section> sections) {
        this.sections = sections == null ? new ArrayList<Section>() : sections;
        invalidate();
    }

    public void setHasBorders(final boolean hasBorders) {
        this.hasBorders = hasBorders;
        invalidate();
    }

    @Override
    public void setSelected(final boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    protected void setTrackColor(final int color) {
        trackColor = color;
        invalidate();
    }

    /** A fixed colour for the arcs, in place of the selected/unselected ones. */
    protected void setProgressColor(final int color) {
        progressColor = color;
        invalidate();
    }

    /**
     * A dial is round: it takes a square. A side given exactly sets it (within what the other side
     * allows); otherwise it is 48dp, or less if it must.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int preferred = Math.round(48 * getResources().getDisplayMetrics().density);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = resolveSize(preferred, widthMeasureSpec);
        final int height = resolveSize(preferred, heightMeasureSpec);
        int side = Math.min(width, height);
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            side = heightMode == MeasureSpec.AT_MOST ? Math.min(width, MeasureSpec.getSize(heightMeasureSpec)) : width;
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            side = widthMode == MeasureSpec.AT_MOST ? Math.min(height, MeasureSpec.getSize(widthMeasureSpec)) : height;
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }
        final float strokeWidth = Math.max(2f * getResources().getDisplayMetrics().density, diameter / 10f);
        final float radius = (diameter - strokeWidth) / 2f;
        final float centerX = getPaddingLeft() + width / 2f;
        final float centerY = getPaddingTop() + height / 2f;
        ringBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(trackColor);
        canvas.drawArc(ringBounds, 0f, 360f, false, trackPaint);

        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor != null ? progressColor
                : (isSelected() ? SELECTED_PROGRESS_COLOR : UNSELECTED_PROGRESS_COLOR));
        drawArc(canvas, startAngle, progress);
        for (final Section section : sections) {
            drawArc(canvas, section.getStartAngle(), section.getProgress());
        }

        if (hasBorders) {
            canvas.drawCircle(centerX, centerY, radius + strokeWidth / 2f, borderPaint);
            canvas.drawCircle(centerX, centerY, radius - strokeWidth / 2f, borderPaint);
        }
    }

    private void drawArc(final Canvas canvas, final float fromAngle, final float fraction) {
        if (fraction <= 0f) {
            return;
        }
        // Canvas angles start at 3 o'clock; the dial's start at 12 o'clock.
        canvas.drawArc(ringBounds, fromAngle - 90f, Math.min(1f, fraction) * 360f, false, progressPaint);
    }
}
