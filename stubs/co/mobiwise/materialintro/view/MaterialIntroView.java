package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;

/**
 * Stand-in for MaterialIntroView (co.mobiwise.materialintro.view) and its Builder: after the
 * builder's delay, an overlay laid over the whole activity (added to its decor view) dims the
 * screen, clears a circle round the target and shows the info text beside it. It shows once per
 * usage id (remembered in the "material_intro_stand_in" SharedPreferences once tapped away, and
 * not stacked while one with the same id is up). A tap anywhere closes it, clicks the target when
 * performClick(true) was asked, and calls the listener with the usage id.
 * Only the members the app calls are here.
 */
public class MaterialIntroView extends FrameLayout {

    private static final String PREFERENCES = "material_intro_stand_in";

    private final Builder builder;
    private final TextView infoView;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();

    private float focusX;
    private float focusY;
    private float focusRadius;

    private MaterialIntroView(Builder builder) {
        super(builder.activity);
        this.builder = builder;
        setWillNotDraw(false);

        dimPaint.setColor(Color.argb(0xB0, 0, 0, 0));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(dp(2));

        infoView = new TextView(builder.activity);
        infoView.setText(builder.infoText);
        infoView.setTextColor(Color.BLACK);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoView.setBackgroundColor(Color.WHITE);
        int padding = (int) dp(12);
        infoView.setPadding(padding, padding, padding, padding);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        params.leftMargin = padding;
        params.rightMargin = padding;
        addView(infoView, params);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Where the target is on this overlay, which covers the window.
        View target = builder.target;
        int[] targetAt = new int[2];
        int[] overlayAt = new int[2];
        boolean targetShown = target != null && target.getWidth() > 0 && target.getHeight() > 0 && target.isShown();
        if (targetShown) {
            target.getLocationInWindow(targetAt);
            getLocationInWindow(overlayAt);
            focusX = targetAt[0] - overlayAt[0] + target.getWidth() / 2f;
            focusY = targetAt[1] - overlayAt[1] + target.getHeight() / 2f;
            // MINIMUM: the smallest circle, as wide as the target's shorter side, on its centre.
            focusRadius = Math.min(target.getWidth(), target.getHeight()) / 2f + dp(8);
        } else {
            focusRadius = 0;
        }

        // The text goes below a target in the top half of the screen, above one in the bottom
        // half, and in the middle when there is no target to point at.
        float textY;
        if (focusRadius == 0) {
            textY = (getHeight() - infoView.getHeight()) / 2f;
        } else if (focusY < getHeight() / 2f) {
            textY = focusY + focusRadius + dp(16);
        } else {
            textY = focusY - focusRadius - dp(16) - infoView.getHeight();
        }
        infoView.setY(Math.max(0, Math.min(getHeight() - infoView.getHeight(), textY)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (focusRadius > 0) {
            dimPath.addCircle(focusX, focusY, focusRadius, Path.Direction.CW);
        }
        canvas.drawPath(dimPath, dimPaint);
        if (focusRadius > 0) {
            canvas.drawCircle(focusX, focusY, focusRadius, ringPaint);
        }
        super.onDraw(canvas);
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;
        parent.removeView(this);
        preferences(getContext()).edit().putBoolean(builder.usageId, true).apply();
        if (builder.performClick && builder.target != null) {
            builder.target.performClick();
        }
        if (builder.listener != null) {
            builder.listener.onUserClicked(builder.usageId);
        }
    }

    public static class Builder {

        private final Activity activity;
        private int delayMillis;
        private boolean performClick;
        private View target;
        private String infoText;
        private String usageId;
        private MaterialIntroListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** MINIMUM, the only focus, is what the overlay clears: a small circle on the target's centre. */
        public Builder setFocusType(Focus focusType) {
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public Builder performClick(boolean performClick) {
            this.performClick = performClick;
            return this;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setInfoText(String infoText) {
            this.infoText = infoText;
            return this;
        }

        public Builder setUsageId(String usageId) {
            this.usageId = usageId;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            this.listener = listener;
            return this;
        }

        /** Lays the overlay over the activity after the delay, unless this usage id was already shown. */
        public void show() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || preferences(activity).getBoolean(usageId, false)) return;
                    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                    for (int i = 0; i < decor.getChildCount(); i++) {
                        View child = decor.getChildAt(i);
                        if (child instanceof MaterialIntroView && usageId.equals(((MaterialIntroView) child).builder.usageId)) return;
                    }
                    decor.addView(new MaterialIntroView(Builder.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }, delayMillis);
        }
    }
}
