// Stands in for amulyakhare's TextDrawable: text centered in a filled circle.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {
    private final String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int textColor, int color) {
        super(new OvalShape());
        mText = text;
        getPaint().setColor(color);
        mTextPaint.setColor(textColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, r.centerX(), y, mTextPaint);
    }

    public static class Builder {
        private int mTextColor;

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, mTextColor, color);
        }
    }
}
