/*
 * Lets the user pick a text colour and size in a dialog built in code: a palette of eight colours,
 * a preview label, a size slider and OK and Cancel buttons. Touching a palette cell sets the
 * colour and tints the preview. Moving the slider sets the size from 8 to 72 and rewrites the
 * label. OK passes size and colour to the listener and closes the dialog; Cancel only closes it.
 * The colour and the preview are static, shared by every instance, and written directly by the
 * static palette view.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

public class TextStyleDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ColorListener listener;
    private Context context;
    private int textSize;
    /**
     * Static so the nested palette view can store the picked colour; each new dialog overwrites it
     * in its constructor.
     */
    private static int color;
    /**
     * Set in onCreate; both the palette and the slider update it.
     */
    private static TextView preview;

    public interface ColorListener {
        public void onPicked(int dpitextsize, int color);
    }

    public TextStyleDialog(Context ctx, ColorListener listener, int initialSize, int initialColor) {
        super(ctx);
        this.context = ctx;
        this.listener = listener;
        textSize = initialSize;
        color = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ColorListener myListener = new ColorListener() {
            @Override
            public void onPicked(int dpitextsize, int color) {
                listener.onPicked(dpitextsize, color);
                TextStyleDialog.this.dismiss();
            }
        };
        LinearLayout lll = new LinearLayout(getContext());
        lll.setOrientation(LinearLayout.VERTICAL);
        lll.setGravity(Gravity.CENTER_HORIZONTAL);
        lll.setBaselineAligned(false);
        lll.addView(new ColorPaletteView(getContext(), myListener, color));

        preview = new TextView(getContext());
        preview.setText(context.getString(R.string.s_text_size) + " " + String.valueOf(textSize));
        preview.setPadding(5, 20, 10, 5);
        preview.setTextColor(color);
        preview.setBackgroundColor(0xFFAAAAAA);
        lll.addView(preview);

        SeekBar sb = new SeekBar(getContext());
        // Slider positions 0 to 64 map to sizes 8 to 72; an initial size of 20 starts at position
        // 12.
        sb.setMax(64);
        sb.setProgress(textSize - 8);
        sb.setPadding(10, 0, 10, 0);
        sb.setOnSeekBarChangeListener(this);
        lll.addView(sb);

        this.setContentView(lll);

        setTitle(R.string.s_choose_tsc);

        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER);
        l.setPadding(0, 10, 0, 0);

        Button btn = new Button(getContext());

        btn.setText(R.string.s_ok);
        btn.setId(R.id.bsp_subtdlg_ok);
        btn.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        btn.setLayoutParams(params);
        l.addView(btn);

        btn = new Button(getContext());
        btn.setText(R.string.s_cancel);
        btn.setId(R.id.bsp_subtdlg_cancel);
        btn.setOnClickListener(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        btn.setLayoutParams(params);
        l.addView(btn);
        lll.addView(l);
    }


    @Override
    public void onClick(View v) {
        // Reports the slider's size and the colour last touched in the palette, or the initial
        // colour if none was touched.
        if (v.getId() == R.id.bsp_subtdlg_ok) {
            listener.onPicked(textSize, color);
            dismiss();
        } else if (v.getId() == R.id.bsp_subtdlg_cancel) {
            dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Runs for every change, not only drags, so the label always shows the slider's size.
        textSize = 8 + progress;
        preview.setText(context.getString(R.string.s_text_size) + " " + String.valueOf(textSize));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    private static class ColorPaletteView extends View {
        /**
         * Placeholders; the constructor recomputes all four from the screen density.
         */
        private int cellSize = 50;
        private int cellGap = 10;
        private int viewWidth = (cellSize + cellGap) * 4 - cellGap;
        private int viewHeight = (cellSize + cellGap) * 2 - cellGap;
        /**
         * Row-major order: the first four colours fill the top row, the rest the bottom one.
         */
        private final int[] colors = {
                0xFFFFFFFF, 0xFFFFFF00, 0xFF00FF00, 0xFF80FFFF,
                0xFF0080FF, 0xFF0000FF, 0xFFFF0000, 0xFFFF8000
        };
        private Paint paint;

        ColorPaletteView(Context c, ColorListener listener, int initialColor) {
            super(c);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(32);
            cellSize = (int) dpToPx(40, c);
            cellGap = (int) dpToPx(8, c);
            // Four cells and three gaps across, two cells and one gap down: at 160 dpi, with 40
            // and 8 pixels, that is 184 by 88.
            viewWidth = (cellSize + cellGap) * 4 - cellGap;
            viewHeight = (cellSize + cellGap) * 2 - cellGap;
        }

        private float dpToPx(float dp, Context context){
            // 160 dpi is the baseline, so 40 dp is 40 px there and 80 px at 320 dpi.
            return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect r = new Rect();
            int y = 0;
            int color_index = 0;
            for (int i = 1; i <= 2; i++) {
                int x = 0;
                for (int j = 1; j <= 4; j++) {
                    // color_index advances with each cell, so the drawing order matches the colors
                    // array.
                    r.set(x, y, cellSize + x, cellSize + y);
                    paint.setColor(colors[color_index]);
                    canvas.drawRect(r, paint);
                    color_index++;
                    x += cellSize + cellGap;
                }
                y += cellSize + cellGap;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The palette always takes its computed size, whatever the parent offers.
            setMeasuredDimension(viewWidth, viewHeight);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    // Columns count from 1. With 40-pixel cells and 8-pixel gaps, x 50 gives 50/48
                    // truncated plus 1, column 2. The test below drops gap touches: x 45 gives
                    // column 1 but lies past 40, so nothing is picked.
                    int x_ind = (int) (x / (cellSize + cellGap)) + 1;
                    if (x_ind <= 4 && x <= (cellSize * x_ind + (x_ind - 1) * cellGap)) {
                        // cells of the second row follow the four of the first
                        if (y >= (cellSize + cellGap)) {
                            x_ind += 4;
                        }

                        // The colour changes on both down and move, so dragging across the palette
                        // updates the preview live.
                        if (x_ind > 0 && x_ind <= 8) {
                            preview.setTextColor(colors[x_ind - 1]);
                            color = colors[x_ind - 1];
                        }
                    }
                }
            }
            // Returning true keeps the gesture, so move events keep arriving.
            return true;
        }
    }
}
