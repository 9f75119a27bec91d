/*
 * Renders a hero component by inflating a container layout and adding a view built for the single
 * component the hero wraps. newInstance and onCreate pass the Hero through the arguments bundle.
 * onCreateView checks the inner component's type and delegates to getImageView or getCarouselView;
 * any other type leaves the container empty. Carousel slides are bound lazily through an
 * ImageListener. A linked slide records an action event and then either asks the host activity to
 * open a page or hands a URL to handleLink.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Carousel;
import co.pritavio.androidcore.model.component.Component;
import co.pritavio.androidcore.model.component.Hero;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.PresizedImageView;
import co.pritavio.androidcore.view.custom.carousel.CarouselView;
import co.pritavio.androidcore.view.custom.carousel.OnCarouselViewChanged;

import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.ImageListener;

/**
 * The fragment used to show the hero component
 */
public class HeroFragment extends BaseFragment {
    private static final String ARG_HERO = "HeroFragment.Hero";
    private Hero mHero;
    private OnPageSelectedListener mPageSelectedListener;

    public HeroFragment() {
    }

    /**
     * Creates a new instance of this fragment
     *
     * @param hero Hero component to render
     * @return HeroFragment instance
     */
    public static HeroFragment newInstance(Hero hero) {
        HeroFragment fragment = new HeroFragment();
        Bundle args = new Bundle();
        // The Hero is stored as a Serializable and read back under the same key in onCreate, so
        // the fragment can be rebuilt from its arguments.
        args.putSerializable(ARG_HERO, hero);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHero = (Hero) getArguments().getSerializable(ARG_HERO);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting context must implement OnPageSelectedListener, otherwise this cast throws
        // ClassCastException.
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());

        final View view = localInflater.inflate(R.layout.component_hero, container, false);
        final ViewGroup layoutContainer = view.findViewById(R.id.layout_container);
        Component heroComponent = mHero.fields.component;
        // Child views are inflated against container for layout parameters but not attached to it,
        // then added to layoutContainer. A component that is neither Image nor Carousel adds
        // nothing.
        if (heroComponent instanceof Image) {
            layoutContainer.addView(getImageView(getActivity(), container, (Image) heroComponent));
        } else if (heroComponent instanceof Carousel) {
            layoutContainer.addView(getCarouselView(getActivity(), container, (Carousel) heroComponent));
        }
        return view;
    }

    private View getImageView(Context context, ViewGroup container, final Image image) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layoutView = layoutInflater.inflate(R.layout.layout_image, container, false);
        final PresizedImageView imageView = layoutView.findViewById(R.id.image);

        // The image component is handed to PresizedImageView before loading starts, and the
        // spinner placeholder shows until Picasso delivers the bitmap.
        imageView.setContentDescription(image.getAccessibilityLabel());
        imageView.setImageComponent(image);
        Picasso.get().load(image.fields.url).placeholder(R.drawable.spinning_progress).into(imageView);

        return layoutView;
    }

    private View getCarouselView(Context context, ViewGroup container, final Carousel carousel) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());

        View carouselLayout = localInflater.inflate(R.layout.component_carousel, container, false);
        final CarouselView carouselView = carouselLayout.findViewById(R.id.carousel_view);

        // The interval here does not change for touch exploration, so a scroll_interval of 4
        // always becomes 4000. The first item's texts are shown up front, so items must not be
        // empty.
        carouselView.setSlideInterval(carousel.fields.scroll_interval * 1000);
        carouselView.setPageCount(carousel.fields.items.size());
        carouselView.setFillColor(ColorHelper.getPrimaryColor(getActivity()));
        carouselView.setPageTransformer(CarouselView.TRANSFORMER_FADE);
        carouselView.setTitle(carousel.fields.items.get(0).fields.title);
        carouselView.setCaption(carousel.fields.items.get(0).fields.caption);
        // The carousel's own content description mirrors the visible caption and is updated with
        // it on each slide change.
        carouselView.setContentDescription(carousel.fields.items.get(0).fields.caption);
        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                Carousel.Fields.CarouselItem item = carousel.fields.items.get(position);

                // A slide without an image gets neither a bitmap nor a content description from
                // this listener.
                if (item.fields.image != null) {
                    imageView.setContentDescription(item.fields.image.getAccessibilityLabel());
                    Picasso.get().load(item.fields.image.fields.url)
                            .placeholder(R.drawable.spinning_progress)
                            .into(imageView);
                }

                if (item.fields.link != null) {
                    if (item.fields.link instanceof PageLink) {
                        final PageLink link = (PageLink) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both link types record the event on the carousel before acting.
                                // A PageLink resolves its page id through preferences and passes
                                // the page to the host with the current page, while a plain Link
                                // goes to handleLink.
                                carousel.recordActionEvent(mAnalytics, mPrefs);
                                Page page = mPrefs.getPageById(link.fields.page_id);
                                mPageSelectedListener.onPageSelected(page, mPrefs.getCurrentPage());
                            }
                        });
                    } else if (item.fields.link instanceof Link) {
                        final Link link = (Link) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                carousel.recordActionEvent(mAnalytics, mPrefs);
                                handleLink(link.fields.url);
                            }
                        });
                    }
                }
            }
        });

        // Title, caption and content description are refreshed together, so the description always
        // matches the caption of the slide now shown.
        carouselView.setOnViewChangedListener(new OnCarouselViewChanged() {
            @Override
            public void onViewChanged(int position) {
                carouselView.setTitle(carousel.fields.items.get(position).fields.title);
                carouselView.setCaption(carousel.fields.items.get(position).fields.caption);
                carouselView.setContentDescription(carousel.fields.items.get(position).fields.caption);
            }
        });

        return carouselLayout;
    }
}
