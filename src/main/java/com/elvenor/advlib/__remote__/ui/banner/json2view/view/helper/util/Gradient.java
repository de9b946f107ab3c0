/*
 * Builder for a GradientDrawable whose settings arrive as template strings. Set the colors before
 * buildGradientDrawable. Any setter left uncalled keeps its default: a linear top-to-bottom
 * gradient with a radius of 0.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * A GradientDrawable described by strings: colors "#AARRGGBB-#AARRGGBB", the gradient type and
 * orientation by their GradientDrawable names (e.g. "LINEAR_GRADIENT", "TOP_BOTTOM") and the
 * radius in dp.
 */
public class Gradient {

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private int[] colors;
        private int gradientType = GradientDrawable.LINEAR_GRADIENT;
        private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        private float gradientRadius;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder colors(String colors) {
            // "#FF000000-#FFFFFFFF" splits into two colors; Color.parseColor throws
            // IllegalArgumentException for a part it cannot read.
            String[] parts = colors.split("-");
            this.colors = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                this.colors[i] = Color.parseColor(parts[i].trim());
            }
            return this;
        }

        public Builder gradientType(String name) {
            try {
                // Reads GradientDrawable's public static int constant of that name, e.g.
                // "RADIAL_GRADIENT"; any lookup failure becomes an IllegalArgumentException.
                gradientType = GradientDrawable.class.getField(name).getInt(null);
            } catch (Exception e) {
                throw new IllegalArgumentException("no gradient type " + name, e);
            }
            return this;
        }

        public Builder orientation(String name) {
            // Enum valueOf throws IllegalArgumentException for an unknown name.
            orientation = GradientDrawable.Orientation.valueOf(name);
            return this;
        }

        public Builder gradientRadius(String dp) {
            // Stored in pixels; GradientDrawable uses the radius only for radial gradients.
            gradientRadius = ICliUtils.PixelUtils.dp2px(context, Float.parseFloat(dp));
            return this;
        }

        public GradientDrawable buildGradientDrawable() {
            GradientDrawable drawable = new GradientDrawable(orientation, colors);
            drawable.setGradientType(gradientType);
            drawable.setGradientRadius(gradientRadius);
            return drawable;
        }
    }
}
