package uz.jamshid.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for ExactRatingBar (uz.jamshid.library): a bar of ten cells for a rating out of 10.
 * Touching the bar fills the cells up to the one under the finger; lifting the finger sets that
 * rating and reports it to the OnRatingBarChanged listener. Only the members the app calls are here.
 */
public class ExactRatingBar extends View {

    private static final int CELLS = 10;

    private float rating = 0;
    private OnRatingBarChanged onRatingBarChanged;

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnRatingBarChanged {
        void newRate(float rating);
    }

    public ExactRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        filledPaint.setColor(Color.rgb(255, 179, 0));
        emptyPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    public void setOnRatingBarChanged(OnRatingBarChanged onRatingBarChanged) {
        this.onRatingBarChanged = onRatingBarChanged;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ten cells of 28dp unless the layout asks for a size.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (CELLS * 28 * density), widthMeasureSpec), resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                rating = ratingAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                rating = ratingAt(event.getX());
                invalidate();
                performClick();
                if (onRatingBarChanged != null) onRatingBarChanged.newRate(rating);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // The cell under x, from 1 at the left edge to 10 at the right.
    private float ratingAt(float x) {
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) CELLS;
        if (cellWidth <= 0) return rating;
        int cell = (int) Math.floor((x - getPaddingLeft()) / cellWidth) + 1;
        return Math.max(1, Math.min(CELLS, cell));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) CELLS;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float gap = cellWidth / 10f;
        textPaint.setTextSize(Math.min(cellWidth, bottom - top) * 0.5f);
        for (int i = 0; i < CELLS; i++) {
            float left = getPaddingLeft() + i * cellWidth;
            canvas.drawRect(left + gap / 2, top, left + cellWidth - gap / 2, bottom, i < rating ? filledPaint : emptyPaint);
            float baseline = (top + bottom) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(i + 1), left + cellWidth / 2f, baseline, textPaint);
        }
    }
}
