// Stand-in for the colour picker library, which no registry serves here: a dialog that picks a
// colour by hue (and brightness and alpha where enabled), starting at the initial colour, with a
// swatch of it as the indicator and its hex value where shown.
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerPopup {

    public interface ColorPickerObserver {
        void onColorPicked(int color);
    }

    private final Builder builder;
    private final float[] hsv = new float[3];
    private int alpha;

    private ColorPickerPopup(Builder builder) {
        this.builder = builder;
    }

    /**
     * The parent view is ignored and an AlertDialog is shown, while the library opens a popup
     * window over that parent.
     */
    public void show(View parent, final ColorPickerObserver observer) {
        Context context = builder.context;
        // Saturation keeps the initial colour's value because no control changes hsv[1], whereas
        // the library picks hue and saturation together on a colour wheel.
        Color.colorToHSV(builder.initialColor, hsv);
        alpha = builder.enableAlpha ? Color.alpha(builder.initialColor) : 255;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View indicator = new View(context);
        final TextView value = new TextView(context);
        if (builder.showIndicator) {
            layout.addView(indicator, LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (48 * context.getResources().getDisplayMetrics().density));
        }
        if (builder.showValue) {
            layout.addView(value);
        }
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                indicator.setBackgroundColor(color());
                value.setText(String.format("#%08X", color()));
            }
        };
        // hue in degrees, then brightness and alpha in hundredths where enabled
        addSeekBar(layout, 360, (int) hsv[0], new SeekBarListener() {
            @Override
            void onChanged(int progress) {
                hsv[0] = progress;
            }
        }, update);
        if (builder.enableBrightness) {
            addSeekBar(layout, 100, Math.round(hsv[2] * 100), new SeekBarListener() {
                @Override
                void onChanged(int progress) {
                    hsv[2] = progress / 100f;
                }
            }, update);
        }
        if (builder.enableAlpha) {
            addSeekBar(layout, 255, alpha, new SeekBarListener() {
                @Override
                void onChanged(int progress) {
                    alpha = progress;
                }
            }, update);
        }
        update.run();

        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(builder.okTitle, (dialog, which) -> observer.onColorPicked(color()))
                .setNegativeButton(builder.cancelTitle, null)
                .show();
    }

    private int color() {
        return Color.HSVToColor(alpha, hsv);
    }

    private static void addSeekBar(LinearLayout layout, int max, int progress,
                                   final SeekBarListener listener, final Runnable update) {
        SeekBar seekBar = new SeekBar(layout.getContext());
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onChanged(progress);
                update.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(seekBar);
    }

    private abstract static class SeekBarListener {
        abstract void onChanged(int progress);
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.RED;
        private boolean enableBrightness = true;
        private boolean enableAlpha;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int initialColor) {
            this.initialColor = initialColor;
            return this;
        }

        public Builder enableBrightness(boolean enableBrightness) {
            this.enableBrightness = enableBrightness;
            return this;
        }

        public Builder enableAlpha(boolean enableAlpha) {
            this.enableAlpha = enableAlpha;
            return this;
        }

        public Builder okTitle(String okTitle) {
            this.okTitle = okTitle;
            return this;
        }

        public Builder cancelTitle(String cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        public Builder showIndicator(boolean showIndicator) {
            this.showIndicator = showIndicator;
            return this;
        }

        public Builder showValue(boolean showValue) {
            this.showValue = showValue;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
