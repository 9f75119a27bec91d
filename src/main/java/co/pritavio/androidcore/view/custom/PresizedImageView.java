package co.pritavio.androidcore.view.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import co.pritavio.androidcore.model.component.Image;

/**
 * An ImageView that takes the height given by its image component's width/height proportion, so
 * the layout doesn't jump when the bitmap arrives.
 */
public class PresizedImageView extends AppCompatImageView {

    private Image mImage;

    public PresizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageComponent(Image image) {
        mImage = image;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without both dimensions the proportion is unknown, so the normal measuring applies.
        if (mImage == null || mImage.fields.width <= 0 || mImage.fields.height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * mImage.fields.height / mImage.fields.width);
    }
}
