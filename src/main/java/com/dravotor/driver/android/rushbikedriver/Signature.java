/*
 * The pad view collects touches into one Path that the activity can either reset or render into a
 * white-backed bitmap. Saving ends the activity with OK and the PNG bytes.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

/**
 * A pad to sign on with a finger. Save returns the drawing as PNG bytes in extra "BYTEARRAY".
 */
public class Signature extends Activity {
    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        signaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signaturePad)).addView(signaturePad);
    }

    public void onClearButtonClicked(View view) {
        // Resetting the shared Path removes every stroke, and invalidate redraws the empty pad.
        signaturePad.path.reset();
        signaturePad.invalidate();
    }

    public void onSaveButtonClicked(View view) {
        // The bitmap matches the pad's laid-out size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(signaturePad.getWidth(), signaturePad.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so painting it white first puts the black
        // strokes on a white background in the PNG.
        canvas.drawColor(Color.WHITE);
        signaturePad.draw(canvas);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        Intent intent = new Intent();
        intent.putExtra("BYTEARRAY", byteArrayOutputStream.toByteArray());
        setResult(RESULT_OK, intent);
        finish();
    }

    static class SignaturePad extends View {
        /**
         * Package-private so the activity can reset it; it holds every stroke since the last
         * clear.
         */
        final Path path = new Path();
        private final Paint paint = new Paint();

        SignaturePad(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down event starts a new subpath, so separate strokes are not joined; move and up
            // events extend the current one.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
