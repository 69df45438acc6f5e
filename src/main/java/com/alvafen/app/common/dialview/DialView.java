/*
 * Draws a circular dial with grey rings, 48 tick markers and text labels for a model's items. It
 * marks a selected index range by painting a wedge with a shader over a pre-rendered highlighted
 * copy of the dial. configure links a DialModel, a DialMeasure that maps item indices to angles
 * and points, and a gesture detector whose DialControl shares that same measure and model, so
 * touch input and drawing agree on positions. onMeasure makes the view square and sizes the paints
 * and the measure; onDraw layers background, labels and selection; makeDialAnimation tweens the
 * wedge from a previous selection to the model's current one. configure must run before the view
 * is measured, drawn or touched.
 */
package com.alvafen.app.common.dialview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.alvafen.R;
import com.alvafen.app.device.schedule.ScheduleDialModel;
import com.alvafen.util.FontUtils;

public class DialView extends View {

    private Paint scalePaintLight, scalePaintDark, scaleHiglightPaint,
            backgroundPaint, innerPaint, highlightPaint, highlightInnerPaint,
            highlightShaderPaint, pointPaint, pointFillPaint, fillPaint, linePaint;

    private Typeface normalTypeface, boldTypeface;

    /**
     * Divides the dial radius to give the stroke width of the outer grey ring and of the highlight
     * ring; a radius of 275 gives a stroke of 100.
     */
    private float backgroundCircleRadiusDivisor = 2.75f;

    /**
     * Divides the radius to give the stroke width of the inner ring, plain and highlighted; a
     * radius of 300 gives 10.
     */
    private int innerCircleRadiusDivisor = 30;

    private DialModel<?> model;

    private DialMeasure measure;

    /**
     * Handed to DialMeasure; configure sets it to 12, replacing any value read from the layout
     * attribute.
     */
    private float offset;

    private GestureDetectorCompat detector;

    /**
     * Bounds of the highlight wedge, covering the whole square view; set in onMeasure.
     */
    private RectF highlightSweepOval;

    /**
     * True while a DialAnimation runs, making drawHighlight use mStartDegrees and mSweepDegrees
     * instead of angles from the current selection.
     */
    private boolean animate = false;

    private float mStartDegrees, mSweepDegrees, mStartDegreesNew, mSweepDegreesNew;

    private float mStartDegreesOld, mSweepDegreesOld;

    /**
     * Tweens the highlight wedge over 750 ms from the selection stored by makeDialAnimation to the
     * model's current selection.
     */
    public class DialAnimation extends Animation {

        long duration = 750;

        public DialAnimation() {
            double oldStartRad = measure.angleFor(lastSelectedFrom);
            double oldEndRad = measure.angleFor(lastSelectedTo);
            // When the end lies before the start a full turn is added, so start minus end is a
            // negative sweep drawn back from the end angle; start 5.5 and end 0.5 rad become a
            // start of about 388.6 degrees and a sweep of about -73.5 degrees.
            if (oldEndRad < oldStartRad) oldEndRad += 2 * Math.PI;

            mStartDegreesOld = (float) Math.toDegrees(oldEndRad);
            mSweepDegreesOld = (float) Math.toDegrees(oldStartRad - oldEndRad);

            double newStartRad = measure.angleFor(model.selectedFrom);
            double newEndRad = measure.angleFor(model.selectedTo);
            if (newEndRad < newStartRad) newEndRad += 2 * Math.PI;

            mStartDegreesNew = (float) Math.toDegrees(newEndRad);
            mSweepDegreesNew = (float) Math.toDegrees(newStartRad - newEndRad);

            // Switches drawHighlight to the tweened fields until onAnimationEnd clears the flag.
            animate = true;

            setDuration(duration);
            setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        }

        // Blends the highlighted arc from the previous selection to the new one.
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float start2 = mStartDegreesNew;
            // Start and sweep are blended linearly between old and new; an old sweep of -90 and a
            // new one of -180 at interpolatedTime 0.5 give -135.
            float sweep2 = mSweepDegreesNew * interpolatedTime + mSweepDegreesOld * (1 - interpolatedTime);
            start2 = start2 * interpolatedTime + mStartDegreesOld * (1 - interpolatedTime);

            mStartDegrees = start2;
            mSweepDegrees = sweep2;

            // Redraws on every frame so onDraw picks up the new arc.
            invalidate();
        }
    }

    public DialView(Context context) {
        super(context);
        init();
    }

    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DialView);
        try {
            init();
            // Attribute index 0, defaulting to 0, is kept only until configure overwrites offset.
            offset = a.getFloat(0, 0.00f);
        } finally {
            a.recycle();
        }
    }

    /**
     * Rebuilds the measure and detector from the model's item counts, so a new model also gets a
     * fresh index-to-angle mapping.
     */
    public void configure(DialModel<?> model) {
        this.model = model;
        model.setView(this);

        offset = 12;
        measure = new DialMeasure(offset, model.getItemsCount(), model.getMainItemsCount());

        detector = new GestureDetectorCompat(getContext(), new DialControl(measure, model));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling goes through DialControl; the detector's result decides whether the
        // event is consumed.
        return detector.onTouchEvent(event);
    }

    private void init() {
        // In the layout editor default typefaces are used and a ScheduleDialModel is configured,
        // so the preview has a model to draw.
        if (!isInEditMode()) {
            normalTypeface = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
            boldTypeface = FontUtils.getTypeface(FontUtils.Fonts.REGULAR);
        } else {
            normalTypeface = Typeface.DEFAULT;
            boldTypeface = Typeface.DEFAULT_BOLD;
            configure(new ScheduleDialModel());
        }

        scalePaintLight = new Paint();
        scalePaintLight.setColor(getResources().getColor(android.R.color.white));
        scalePaintLight.setStyle(Paint.Style.FILL_AND_STROKE);
        scalePaintLight.setTextAlign(Paint.Align.CENTER);
        scalePaintLight.setTypeface(normalTypeface);
        scalePaintLight.setAntiAlias(true);

        // Copies the light paint's style, alignment and typeface, then changes only the colour.
        scalePaintDark = new Paint(scalePaintLight);
        scalePaintDark.setColor(getResources().getColor(android.R.color.black));
        scalePaintDark.setAntiAlias(true);

        scaleHiglightPaint = new Paint(scalePaintLight);
        scaleHiglightPaint.setColor(getResources().getColor(R.color.main));
        scaleHiglightPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(getResources().getColor(R.color.greyBackground));
        backgroundPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(getResources().getColor(R.color.neutral_light));

        // Copies the highlight paint as it stands here, a stroke in the neutral colour; its width
        // is set later in onMeasure.
        pointPaint = new Paint(highlightPaint);

        highlightInnerPaint = new Paint(highlightPaint);
        highlightInnerPaint.setColor(getResources().getColor(R.color.main));
        highlightInnerPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(getResources().getColor(R.color.main));

        pointFillPaint = new Paint(fillPaint);
        pointFillPaint.setAntiAlias(true);

        innerPaint = new Paint();
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setColor(getResources().getColor(R.color.grey_3));
        innerPaint.setAntiAlias(true);

        highlightSweepOval = new RectF();
        highlightShaderPaint = new Paint();
        highlightShaderPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5);
        linePaint.setColor(getResources().getColor(R.color.black_30_opacity));
        linePaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dimension;
        if (isInEditMode()) {
            // In the editor the side is fixed at 980 pixels.
            dimension = 980;
            setMeasuredDimension(dimension, dimension);
        } else {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int width = chooseDimension(widthMode, widthSize);
            int height = chooseDimension(heightMode, heightSize);
            // A width of exactly 1080 and a height of at most 1920 give a side of 1080; an
            // unspecified height leaves the width alone in charge; an unspecified width falls back
            // to 640.
            dimension = heightMode != MeasureSpec.UNSPECIFIED ? Math.min(width, height) : width;
            setMeasuredDimension(dimension, dimension);
        }
        float dim = dimension;
        // Label sizes scale with the side; a 1080 side gives 64.8 pixel text.
        scalePaintLight.setTextSize(0.06f * dim);
        scalePaintDark.setTextSize(0.06f * dim);
        scaleHiglightPaint.setTextSize(0.06f * dim);
        pointPaint.setStrokeWidth(0.005f * dim);

        // The radius and center used below come from this update.
        measure.update(dimension, dimension);

        highlightPaint.setStrokeWidth((float) (measure.getRadius() / backgroundCircleRadiusDivisor));
        highlightInnerPaint.setStrokeWidth((float) (measure.getRadius()) / innerCircleRadiusDivisor);

        highlightSweepOval.set(0, 0, dim, dim);
        // Clearing the shader makes the next drawHighlight rebuild the highlighted bitmap at the
        // new size.
        highlightShaderPaint.setShader(null);
    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else return getPreferredSize();
    }

    private int getPreferredSize() {
        return 640;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // The order sets the layering: rings and markers, then labels, then the selection on top.
        drawBackground(canvas);
        drawScale(canvas, scalePaintLight, scalePaintDark);

        drawSelection(canvas);

        canvas.restore();
    }

    private void drawSelection(Canvas canvas) {
        // A full range becomes a highlighted wedge, a start alone an outlined circle; with neither
        // set nothing is added.
        if (model.selectedTo != null) {
            drawHighlight(canvas);
        } else if (model.selectedFrom != null) {
            drawPoint(canvas, model.selectedFrom, false);
        }
    }

    private void drawHighlight(Canvas canvas) {
        double startRad = measure.angleFor(model.selectedFrom);
        double endRad = measure.angleFor(model.selectedTo);
        float startRotation;
        float rotation;

        // Same wrap as in DialAnimation, so the static and animated arcs agree.
        if (endRad < startRad) {
            endRad = endRad + 2 * Math.PI;
        }
        // The wedge and end caps are painted with this shader, so within the selection they show
        // the highlighted rings, markers and labels from the cached bitmap.
        initializeShaderPaint(model.selectedFrom, model.selectedTo);

        startRotation = (float) Math.toDegrees(endRad);
        rotation = (float) Math.toDegrees(startRad - endRad);

        drawScale(canvas, scalePaintLight, scalePaintDark);
        drawShaderPoint(canvas, model.selectedFrom, true);
        drawShaderPoint(canvas, model.selectedTo, false);

        // During an animation the tweened angles replace the ones just computed.
        if (!animate) {
            canvas.drawArc(highlightSweepOval, startRotation, rotation, true, highlightShaderPaint);
        } else {
            canvas.drawArc(highlightSweepOval, mStartDegrees, mSweepDegrees, true, highlightShaderPaint);
        }
        // Icons come after the wedge so they stay visible over it.
        drawSunrise(canvas);
        drawSunset(canvas);
    }

    private void drawSunrise(Canvas canvas) {
        if (model.isSunrise()) {
            drawIcon(canvas, R.drawable.sunrise, model.getSunriseToIndex());
        }
    }

    private void drawSunset(Canvas canvas) {
        if (model.isSunset()) {
            drawIcon(canvas, R.drawable.sunset, model.getSunsetIndex());
        }
    }

    private void drawIcon(Canvas canvas, int drawable, int index) {
        PointF point = measure.pointForIndex(index);
        // The circle is a seventh of the dial radius; the bitmap is decoded on each draw and
        // stretched into the square bounding that circle.
        float radius = (float) (measure.getRadius() / 7.0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), drawable);
        RectF rect = new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
        canvas.drawCircle(point.x, point.y, radius, scalePaintLight); // Filled circle behind the icon
        canvas.drawBitmap(icon, null, rect, null);
    }

    private void initializeShaderPaint(int fromIndex, int toIndex) {
        // Renders only when no shader is cached; since onMeasure clears it, the same bitmap is
        // otherwise reused across draws.
        if (highlightShaderPaint.getShader() == null) {
            // The bitmap matches the view size, so shader pixels line up with view coordinates.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float radius = (float) measure.getRadius();
            PointF point = measure.getCenter();
            canvas.drawCircle(point.x, point.y, radius, highlightPaint);
            // Inner ring at the same radius as in drawBackground, in the highlight colour.
            canvas.drawCircle(point.x, point.y, radius / 1.25f, highlightInnerPaint);

            point = measure.pointForIndex(fromIndex);
            // One 2048th of the dial radius makes a near-point circle that the thick highlight
            // stroke turns into a round dot.
            radius = (float) measure.getRadius() / 2048;

            canvas.drawCircle(point.x, point.y, radius, highlightPaint);

            point = measure.pointForIndex(toIndex);
            radius = (float) measure.getRadius() / 2048;

            canvas.drawCircle(point.x, point.y, radius, highlightPaint);
            drawMarkers(canvas,true);
            // Both paints are the highlight paint, so every label is drawn in the highlight
            // colour, in range or not.
            drawScale(canvas, scaleHiglightPaint, scaleHiglightPaint);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            highlightShaderPaint.setShader(shader);
        }
    }

    private void drawPoint(Canvas canvas, int fromIndex, boolean filled) {
        PointF point = measure.pointForIndex(fromIndex);
        // An eighth of the dial radius; the unfilled form uses pointPaint's thin stroke.
        float radius = (float) measure.getRadius() / 8;

        if (filled) {
            canvas.drawCircle(point.x, point.y, radius, pointFillPaint);
        } else {
            canvas.drawCircle(point.x, point.y, radius, pointPaint);
        }
    }

    // Draws the end cap only on full-hour indices; an end index just past the hour snaps back to it.
    private void drawShaderPoint(Canvas canvas, int index, boolean from) {
        boolean doDraw = false;
        // An end index of 13 gives rest 1 and is drawn at 12; a start of 13, or any index with
        // rest 2 or 3, draws no cap.
        int rest = index % 4;
        if (rest == 0)
            doDraw = true;
        else if (!from && rest == 1) {
            doDraw = true;
            index -= rest;
        }

        if (doDraw) {
            PointF point = measure.pointForIndex(index);
            float radius = (float) measure.getRadius() / 8;

            canvas.drawCircle(point.x, point.y, radius, highlightShaderPaint);
        }
    }

    private void drawBackground(Canvas canvas) {
        float radius = (float) measure.getRadius();
        PointF point = measure.getCenter();

        innerPaint.setStrokeWidth(radius / innerCircleRadiusDivisor);
        // With radius 400 the inner ring sits at 320 with a stroke about 13.3 wide, and the outer
        // stroke is about 145.5.
        canvas.drawCircle(point.x, point.y, radius / 1.25f, innerPaint);

        backgroundPaint.setStrokeWidth(radius / backgroundCircleRadiusDivisor);
        canvas.drawCircle(point.x, point.y, radius, backgroundPaint);
        // Markers go last so they lie over both rings.
        drawMarkers(canvas, false);
    }

    private void drawMarkers(Canvas canvas, boolean highlighted) {
        if (highlighted) {
            linePaint.setColor(getResources().getColor(R.color.main));
        } else {
            linePaint.setColor(getResources().getColor(R.color.black_30_opacity));
        }
        // 360 / 7.5 gives 48 ticks; each rotation adds to the last, so the first tick is at 7.5
        // degrees and the last at 360.
        float degree = 7.5f;
        int hourLineLength = (int) getResources().getDimension(R.dimen.schedule_dial_markers_hour);
        int halfHourLineLength = (int) getResources().getDimension(R.dimen.schedule_dial_markers_half_hour);
        float sidePadding = getResources().getDimension(R.dimen.schedule_dial_markers_gap);
        // Negative, so translating by it moves from the center up to the gap inside the edge, and
        // each tick is drawn from there toward the center; both axes use the width because
        // onMeasure makes the view square.
        float smallRadius = sidePadding - (getWidth() / 2);

        canvas.save();
        canvas.translate(getWidth() / 2, getWidth() / 2);
        int i = 0;
        for (float angle = 0; angle < 360; angle += degree) {
            canvas.rotate(degree);
            canvas.save();
            canvas.translate(0, smallRadius);
            // Even ticks get the half-hour length and odd ticks the hour length, so they alternate
            // starting with a short tick at 7.5 degrees.
            if (i % 2 == 0) {
                canvas.drawLine(0, 0, 0, halfHourLineLength, linePaint);
            } else {
                canvas.drawLine(0, 0, 0, hourLineLength, linePaint);
            }
            canvas.restore();
            i++;
        }
        canvas.restore();
    }

    private void drawScale(Canvas canvas, Paint textPaint, Paint mainTextPaint) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        float dim = getWidth();

        // Sizes are reset on every pass because a special item enlarges them; all three paints are
        // reset, whichever two were passed in.
        for (int i = 0; i < model.getMainItemsCount(); i++) {
            scalePaintLight.setTextSize(0.06f * dim);
            scalePaintDark.setTextSize(0.06f * dim);
            scaleHiglightPaint.setTextSize(0.06f * dim);

            scalePaintLight.setTextScaleX(0.9f);
            scalePaintDark.setTextScaleX(0.9f);
            scaleHiglightPaint.setTextScaleX(0.9f);

            int index = model.mainIndex(i);
            PointF position = measure.pointForIndex(index);

            // Ascent is negative, so this moves the baseline down by half the ascent height, less
            // 5 pixels, to centre the label on its point; an ascent of -60 gives 25.
            float scaleTextY = -(scalePaintLight.ascent() / 2) - 5;

            textPaint.setTypeface(normalTypeface);
            mainTextPaint.setTypeface(normalTypeface);

            String time = model.displayItemAt(index);
            if (model.isSpecialItem(time)) {
                textPaint.setTypeface(boldTypeface);
                mainTextPaint.setTypeface(boldTypeface);
                scalePaintLight.setTextSize(0.08f * dim);
                scalePaintDark.setTextSize(0.08f * dim);
                scaleHiglightPaint.setTextSize(0.08f * dim);
                // Special labels get the bold face, text a third larger and a baseline shift 1.2
                // times larger.
                scaleTextY *= 1.2f;
            }

            // In-range items use the second paint: dark on the plain dial, the highlight colour in
            // the shader bitmap.
            if (model.indexIsInRange(index)) {
                canvas.drawText(time, position.x, position.y + scaleTextY, mainTextPaint);
            } else {
                canvas.drawText(time, position.x, position.y + scaleTextY, textPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Previous selection, read by the DialAnimation constructor as the arc to start from.
     */
    private Integer lastSelectedTo;
    private Integer lastSelectedFrom;

    /**
     * Takes the end first, then the start; both are stored before DialAnimation is built, and the
     * animation just started is returned.
     */
    public Animation makeDialAnimation(int lastTo, int lastFrom) {
        this.lastSelectedTo = lastTo;
        this.lastSelectedFrom = lastFrom;
        startAnimation(new DialAnimation());
        return getAnimation();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Back to the static arc computed from the model's current selection.
        animate = false;
        invalidate();
    }
}
