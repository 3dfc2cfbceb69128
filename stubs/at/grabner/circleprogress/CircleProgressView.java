package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for CircleProgressView (at.grabner.circleprogress): a ring whose arc, drawn clockwise
 * from the top, covers value out of max value in the bar colours (blended from the first to the
 * last along the arc), over a pale rim, with the text in the middle when the text mode is TEXT.
 * Only the members the app calls are here.
 */
public class CircleProgressView extends View {

    private float value = 0;
    private float maxValue = 100;
    private int[] barColors = new int[]{Color.DKGRAY};
    private String text = "";
    private TextMode textMode;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setBarColor(int... barColors) {
        this.barColors = barColors;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square of 100dp unless the layout asks for a size.
        int fallback = (int) (100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(fallback, widthMeasureSpec), resolveSize(fallback, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float stroke = size / 10f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        rimPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, rimPaint);

        float fraction = maxValue > 0 ? Math.max(0f, Math.min(1f, value / maxValue)) : 0f;
        if (fraction > 0) {
            barPaint.setStrokeWidth(stroke);
            if (barColors.length > 1) {
                // The colours spread over the drawn arc only. The sweep starts at 3 o'clock; turn it
                // so the first colour sits at the top.
                float[] positions = new float[barColors.length];
                for (int i = 0; i < barColors.length; i++) {
                    positions[i] = fraction * i / (barColors.length - 1);
                }
                Shader shader = new SweepGradient(cx, cy, barColors, positions);
                Matrix matrix = new Matrix();
                matrix.setRotate(-90, cx, cy);
                shader.setLocalMatrix(matrix);
                barPaint.setShader(shader);
            } else {
                barPaint.setShader(null);
                barPaint.setColor(barColors.length == 1 ? barColors[0] : Color.DKGRAY);
            }
            canvas.drawArc(arcBounds, -90, 360 * fraction, false, barPaint);
        }

        if (textMode == TextMode.TEXT && text != null) {
            textPaint.setTextSize(radius * 0.8f);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, textPaint);
        }
    }
}
