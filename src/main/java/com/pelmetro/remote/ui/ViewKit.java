/*
 * Static palette and helpers for building light-themed views in code: dp-to-pixel conversion,
 * rounded and oval GradientDrawable backgrounds, styled TextViews, fixed-height spacers and
 * LinearLayout params. Every call builds and returns a new object.
 */
package com.pelmetro.remote.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 浅色现代风 UI 工具（品牌蓝 + 白卡片 + 大圆角）。纯代码构建视图。
 */
final class ViewKit {

    /**
     * A private constructor keeps the class static-only.
     */
    private ViewKit() {
    }

    // 品牌与中性色
    static final int PAGE = 0xFFF5F7FB;
    static final int SURFACE = 0xFFFFFFFF;
    static final int SOFT = 0xFFEEF3FD;
    static final int LINE = 0xFFE6EBF2;
    static final int TEXT = 0xFF1A2233;
    static final int SUB = 0xFF6B7789;
    static final int HINT = 0xFF9AA5B5;
    static final int BRAND = 0xFF2F6DF6;
    static final int BRAND_LIGHT = 0xFFE8F0FE;
    static final int BRAND_BORDER = 0xFFB7CDFB;
    static final int DANGER = 0xFFE5484D;
    static final int ONLINE = 0xFF16C784;
    static final int OFFLINE = 0xFFB9C2CF;

    static int dp(Context context, float value) {
        // Multiplies by screen density and adds 0.5 before truncating, which rounds to the nearest
        // pixel: at density 2.75, 16dp gives 44.5, which becomes 44, and 1dp gives 3.25, which
        // becomes 3.
        return (int) (context.getResources().getDisplayMetrics().density * value + 0.5f);
    }

    /** 实色圆角背景。 */
    static GradientDrawable roundRect(Context context, int fill, float radiusDp) {
        // A stroke width of 0 means no border is drawn, so the stroke colour argument is ignored.
        return roundRect(context, fill, 0, radiusDp, 0);
    }

    /** 圆角背景，可带描边。 */
    static GradientDrawable roundRect(Context context, int fill, int stroke, float radiusDp, float strokeWidthDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill);
        d.setCornerRadius(dp(context, radiusDp));
        // Zero or negative widths skip the border entirely.
        if (strokeWidthDp > 0) {
            d.setStroke(dp(context, strokeWidthDp), stroke);
        }
        return d;
    }

    /** 圆形背景。 */
    static GradientDrawable circle(Context context, int fill) {
        GradientDrawable d = new GradientDrawable();
        // No size is set, so the oval fills the view's bounds; a non-square view gets an ellipse.
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        return d;
    }

    /** 构建一个文本节点。 */
    static TextView text(Context context, String value, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(context);
        // Null is shown as an empty string.
        t.setText(value == null ? "" : value);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (bold) {
            // Non-bold text keeps the TextView's default typeface.
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    /** 固定高度的占位视图。 */
    static View spacer(Context context, float heightDp) {
        View v = new View(context);
        // One pixel wide, with the height converted from dp; the params only take effect inside a
        // LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, heightDp)));
        return v;
    }

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams matchWeight(float weight) {
        // Zero width plus weight shares a horizontal LinearLayout's free width in proportion to
        // the weights.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }
}
