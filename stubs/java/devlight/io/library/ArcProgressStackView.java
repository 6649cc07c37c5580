/*
 * Stand-in for the ArcProgressStackView library's ArcProgressStackView: a View that draws each of
 * its models as an arc, in the model's colour, from the top clockwise over progress out of 100;
 * later models sit inside the earlier ones. animateProgress only redraws.
 */
package devlight.io.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ArcProgressStackView extends View {

    /**
     * The stroke is always this width here, since the layout attributes are never read, unlike the
     * library, whose view takes its stroke width from them.
     */
    private static final float STROKE_DP = 6f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private List<Model> models = new ArrayList<>();

    public ArcProgressStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> models) {
        this.models = new ArrayList<>(models);
        invalidate();
    }

    /** Redraws the models at their current progress. */
    public void animateProgress() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_DP, getResources().getDisplayMetrics());
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float size = Math.min(right - left, bottom - top);
        float centreX = (left + right) / 2f;
        float centreY = (top + bottom) / 2f;
        arcPaint.setStrokeWidth(stroke);
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            float radius = size / 2f - stroke / 2f - i * stroke * 1.5f;
            if (radius <= 0f) {
                break;
            }
            float sweep = Math.max(0f, Math.min(model.getProgress(), 100f)) * 3.6f;
            if (sweep == 0f) {
                continue;
            }
            arcPaint.setColor(model.getColor());
            arcBounds.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
            canvas.drawArc(arcBounds, -90f, sweep, false, arcPaint);
        }
    }

    /** One arc: its progress out of 100 and colour (the title is not kept: none is drawn). */
    public static class Model {

        private final int color;
        private float progress;

        public Model(String title, float progress, int color) {
            this.progress = progress;
            this.color = color;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public int getColor() {
            return color;
        }
    }
}
