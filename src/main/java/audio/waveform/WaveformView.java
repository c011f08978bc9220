package audio.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class WaveformView extends View {
    private final Paint paint;
    private float[] points;
    private byte[] samples;

    public WaveformView(Context context) {
        super(context);
        paint = new Paint();
        Intrinsics.checkNotNull(context);
        initPaint();
    }

    private final void initPaint() {
        samples = null;
        paint.setStrokeWidth(4.0f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(242, 41, 41));
    }

    public final void setSamples(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        samples = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        byte silent;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        byte[] currentSamples = samples;
        if (currentSamples == null) {
            return;
        }
        Intrinsics.checkNotNull(currentSamples);
        byte[] scannedSamples = currentSamples;
        int length = scannedSamples.length;
        int i = 0;
        // Silence shows up as only +-128 and +-1 values; draw it as a flat line
        while (true) {
            // An empty array counts as silent.
            if (i >= length) {
                silent = 1;
                break;
            } else if (!(Math.abs(scannedSamples[i]) == 128 || Math.abs(scannedSamples[i]) == 1)) {
                silent = 0;
                break;
            } else {
                i++;
            }
        }
        if (silent != 0) {
            byte[] silentSamples = samples;
            Intrinsics.checkNotNull(silentSamples);
            Arrays.fill(silentSamples, (byte) -128);
        }
        float[] currentPoints = points;
        if (currentPoints != null) {
            Intrinsics.checkNotNull(currentPoints);
            byte[] sizeSamples = samples;
            Intrinsics.checkNotNull(sizeSamples);
            // The buffer only grows and holds four floats per sample (x0, y0, x1, y1). For
            // example, 1024 samples need 4096 floats. A smaller capture keeps the larger array.
            if (currentPoints.length < sizeSamples.length * 4) {
                byte[] grownSamples = samples;
                Intrinsics.checkNotNull(grownSamples);
                points = new float[grownSamples.length * 4];
            }
        } else {
            byte[] newSamples = samples;
            Intrinsics.checkNotNull(newSamples);
            points = new float[newSamples.length * 4];
        }
        int index = 0;
        byte[] lineSamples = samples;
        Intrinsics.checkNotNull(lineSamples);
        int lastIndex = lineSamples.length - 1;
        // n samples give n-1 segments, so one sample draws nothing and the divisions below never
        // hit zero.
        while (index < lastIndex) {
            float[] startXPoints = points;
            Intrinsics.checkNotNull(startXPoints);
            byte[] startXSamples = samples;
            Intrinsics.checkNotNull(startXSamples);
            // Integer division truncates x to whole pixels; width 1080 with 1024 samples puts
            // index 1 at 1080/1023 = 1.
            startXPoints[index * 4] = (getWidth() * index) / (startXSamples.length - 1);
            float[] startYPoints = points;
            Intrinsics.checkNotNull(startYPoints);
            byte[] startYSamples = samples;
            Intrinsics.checkNotNull(startYSamples);
            // Adding 128 in byte arithmetic wraps the unsigned waveform around 0: raw 0x80 becomes
            // 0, which is mid-height, and 0xFF becomes 127.
            byte startLevel = (byte) (startYSamples[index] + 128);
            // With height 400, level 127 gives 200 + 198 = 398 and level -128 gives 0, so the
            // range spans the view.
            startYPoints[(index * 4) + 1] = (getHeight() / 2) + ((startLevel * (getHeight() / 2)) / 128);
            float[] endXPoints = points;
            Intrinsics.checkNotNull(endXPoints);
            byte[] endXSamples = samples;
            Intrinsics.checkNotNull(endXSamples);
            endXPoints[(index * 4) + 2] = (getWidth() * (index + 1)) / (endXSamples.length - 1);
            float[] endYPoints = points;
            Intrinsics.checkNotNull(endYPoints);
            byte[] endYSamples = samples;
            Intrinsics.checkNotNull(endYSamples);
            byte endLevel = (byte) (endYSamples[index + 1] + 128);
            endYPoints[(index * 4) + 3] = (getHeight() / 2) + ((endLevel * (getHeight() / 2)) / 128);
            index++;
        }
        float[] linePoints = points;
        Intrinsics.checkNotNull(linePoints);
        canvas.drawLines(linePoints, this.paint);
    }
}
