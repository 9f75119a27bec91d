/*
 * Shows a ViewPager of centre-cropped images in a FrameLayout. The pages come from an
 * ImageListener, and the page count is set from outside rather than read from data. A main-looper
 * Handler advances one page per interval and wraps to the first page. dispatchDraw paints the page
 * dots over the pager and the title and caption views. Changing the count, the interval or the
 * attachment state restarts the timer, so at most one slide is pending. The dots are redrawn on
 * every page change.
 */
package co.pritavio.androidcore.view.custom.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.pritavio.androidcore.R;

import com.synnapps.carouselview.ImageListener;

/**
 * Pages of images that advance on a timer (wrapping around), with a title, a caption and a row of
 * page dots in the fill colour drawn over them.
 */
public class CarouselView extends FrameLayout {

    /** Fades the pages in and out while they slide. */
    public static final int TRANSFORMER_FADE = 1;

    private final ViewPager mPager;
    private final TextView mTitleView;
    private final TextView mCaptionView;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    /**
     * Bound to the main looper so each slide runs on the UI thread, where the pager may be
     * changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageListener mImageListener;
    private int mPageCount;
    private int mSlideInterval;

    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with 3 pages, page 2 moves to (2 + 1) % 3 = 0. The runnable then
            // reposts itself, so sliding continues until restartSliding or onDetachedFromWindow
            // removes it.
            mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mPageCount, true);
            mHandler.postDelayed(this, mSlideInterval);
        }
    };

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_carousel, this, true);
        mPager = findViewById(R.id.carousel_pager);
        mTitleView = findViewById(R.id.carousel_title);
        mCaptionView = findViewById(R.id.carousel_caption);
        // Four density-independent pixels in real pixels, for example 8 px at density 2.
        mDotRadius = 4 * getResources().getDisplayMetrics().density;
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The dots read the current item while drawing, so a new page needs a redraw.
                invalidate();
            }
        });
    }

    public void setSlideInterval(int slideInterval) {
        mSlideInterval = slideInterval;
        restartSliding();
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        // The adapter's getCount reads mPageCount, so the pager must be told the count changed.
        mPager.getAdapter().notifyDataSetChanged();
        restartSliding();
    }

    public void setFillColor(int color) {
        mDotPaint.setColor(color);
        invalidate();
    }

    public void setPageTransformer(int transformer) {
        // Any value other than TRANSFORMER_FADE clears the transformer. With fade, a page half a
        // width off centre (position 0.5) is drawn at alpha 0.5, and pages a full width or more
        // away are fully transparent.
        mPager.setPageTransformer(false, transformer != TRANSFORMER_FADE ? null : new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                page.setAlpha(1 - Math.min(1, Math.abs(position)));
            }
        });
    }

    public void setTitle(String title) {
        setText(mTitleView, title);
    }

    public void setCaption(String caption) {
        setText(mCaptionView, caption);
    }

    public void setImageListener(ImageListener imageListener) {
        mImageListener = imageListener;
        mPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Each call adds another page-change listener, so listeners from earlier calls keep being
     * notified.
     */
    public void setOnViewChangedListener(final OnCarouselViewChanged listener) {
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                listener.onViewChanged(position);
            }
        });
    }

    private void setText(TextView view, String text) {
        view.setText(text);
        // A null or empty text also hides the view, so it takes no room in the layout.
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * The timer runs only while attached, with more than one page and a positive interval.
     */
    private void restartSliding() {
        // Always removes any pending slide first, so calling this repeatedly never stacks several
        // timers.
        mHandler.removeCallbacks(mSlideRunnable);
        if (isAttachedToWindow() && mPageCount > 1 && mSlideInterval > 0) {
            mHandler.postDelayed(mSlideRunnable, mSlideInterval);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartSliding();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting runnable, so the handler doesn't keep sliding a detached view.
        mHandler.removeCallbacks(mSlideRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A single page, or none, gets no dots.
        if (mPageCount < 2) {
            return;
        }
        float step = mDotRadius * 3;
        // Centres the row: with an 8 px radius the step is 24 px, so 3 pages on a 400 px width
        // start at x = (400 - 48) / 2 = 176. That puts the dots at 176, 200 and 224, centred on
        // 200, one diameter above the bottom edge.
        float x = (getWidth() - step * (mPageCount - 1)) / 2;
        float y = getHeight() - mDotRadius * 2;
        for (int i = 0; i < mPageCount; i++) {
            // The current page's dot is opaque and the others are faint.
            mDotPaint.setAlpha(i == mPager.getCurrentItem() ? 255 : 90);
            canvas.drawCircle(x + i * step, y, mDotRadius, mDotPaint);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its own ImageView, so the identity check matches a view to
            // its page.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Needs an image listener whenever the page count is positive, since every page asks
            // it for the image.
            mImageListener.setImageForPosition(position, imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
