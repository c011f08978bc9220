/*
 * A view that draws an 8-bit capture as connected line segments spanning its full width.
 * setSamples keeps the array and schedules a redraw. onDraw turns an all-silent capture into a
 * flat line, then fills a reused float buffer with four coordinates per segment. It draws them
 * with a 4-pixel, anti-aliased red paint.
 */
package audio.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;

public final class WaveformView extends View {
    private final Paint paint;
    /**
     * Reused between draws, with four floats (x0, y0, x1, y1) per segment; it grows when too small
     * and never shrinks.
     */
    private float[] points;
    /**
     * Latest capture, or null when there is nothing to draw.
     */
    private byte[] samples;

    public WaveformView(Context context) {
        super(context);
        paint = new Paint();
        initPaint();
    }

    private final void initPaint() {
        samples = null;
        paint.setStrokeWidth(4.0f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(242, 41, 41));
    }

    /**
     * The array is held by reference, so the silence fill in onDraw writes into the caller's
     * array.
     */
    public final void setSamples(byte[] bytes) {
        samples = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean silent;
        super.onDraw(canvas);
        byte[] currentSamples = samples;
        if (currentSamples == null) {
            return;
        }
        int length = currentSamples.length;
        int i = 0;
        // Silence shows up as only +-128 and +-1 values; draw it as a flat line
        while (true) {
            // Reaching the end means every value was -128, 1 or -1.
            if (i >= length) {
                silent = true;
                break;
            } else if (!(Math.abs(currentSamples[i]) == 128 || Math.abs(currentSamples[i]) == 1)) {
                silent = false;
                break;
            } else {
                i++;
            }
        }
        if (silent) {
            // -128 maps to level 0 below, which places every point on the vertical centre.
            Arrays.fill(samples, (byte) -128);
        }
        float[] currentPoints = points;
        if (currentPoints != null) {
            // With 0 or 1 samples, lastIndex is -1 or 0, so the loop below adds no segment.
            if (currentPoints.length < samples.length * 4) {
                points = new float[samples.length * 4];
            }
        } else {
            points = new float[samples.length * 4];
        }
        int index = 0;
        int lastIndex = samples.length - 1;
        while (index < lastIndex) {
            // Integer division before the float store, e.g. width 1000 with 5 samples gives x = 0,
            // 250, 500, 750, 1000.
            points[index * 4] = (getWidth() * index) / (samples.length - 1);
            // Adding 128 and wrapping to a byte maps -128 to 0, 0 to -128 and 127 to -1.
            byte startLevel = (byte) (samples[index] + 128);
            // With height 200: level 0 gives y = 100 (centre), and level -128 gives 100 + (-12800
            // / 128) = 0 (top).
            points[(index * 4) + 1] = (getHeight() / 2) + ((startLevel * (getHeight() / 2)) / 128);
            points[(index * 4) + 2] = (getWidth() * (index + 1)) / (samples.length - 1);
            byte endLevel = (byte) (samples[index + 1] + 128);
            points[(index * 4) + 3] = (getHeight() / 2) + ((endLevel * (getHeight() / 2)) / 128);
            index++;
        }
        canvas.drawLines(points, this.paint);
    }
}
