/*
 * Renders a single carousel component as a fragment. newInstance stores the Carousel in the
 * arguments bundle, and onCreate reads it back along with the preference helper. onCreateView then
 * configures a CarouselView from it. Each slide's image, accessibility text and tap action are set
 * lazily through an ImageListener when the view asks for a position, and a change listener keeps
 * the title and caption in step with the visible slide. A tap on a linked slide records an action
 * event and then either opens an app page through the host's OnPageSelectedListener or passes a
 * URL to handleLink.
 */
package co.pritavio.androidcore.view.component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Carousel;
import co.pritavio.androidcore.model.component.Link;
import co.pritavio.androidcore.model.component.PageLink;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.OnPageSelectedListener;
import co.pritavio.androidcore.view.custom.carousel.CarouselView;
import co.pritavio.androidcore.view.custom.carousel.OnCarouselViewChanged;

import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.ImageListener;

/**
 * The fragment used to show the carousel component
 */
public class CarouselFragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the Carousel and onCreate retrieves it.
     */
    private static final String ARG_CAROUSEL = "CarouselFragment.Carousel";
    private Carousel mCarousel;
    private OnPageSelectedListener mPageSelectedListener;

    public CarouselFragment() {
    }

    /**
     * Creates a new instance of this fragment
     *
     * @param carousel Carousel component to render
     * @return CarouselFragment instance
     */
    public static CarouselFragment newInstance(Carousel carousel) {
        CarouselFragment fragment = new CarouselFragment();
        Bundle args = new Bundle();
        // The carousel travels as a Serializable in the fragment arguments, so a recreated
        // fragment finds the same component under the same key in onCreate.
        args.putSerializable(ARG_CAROUSEL, carousel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mPrefs is assigned here because the slide click listeners use it later to resolve page
        // ids and the current page.
        mPrefs = PreferenceHelper.getInstance(getActivity());
        if (getArguments() != null) {
            mCarousel = (Carousel) getArguments().getSerializable(ARG_CAROUSEL);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The hosting context must implement OnPageSelectedListener; any other context makes this
        // cast throw ClassCastException.
        mPageSelectedListener = (OnPageSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());

        final View view = localInflater.inflate(R.layout.component_carousel, container, false);
        final CarouselView carouselView = view.findViewById(R.id.carousel_view);
        final AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        final boolean accessibilityServices = accessibilityManager.isTouchExplorationEnabled(); // returns true if TalkBack is active

        // While touch exploration is on, a fixed 1000000 replaces the configured interval, so
        // slides change far less often than the usual configured values. Otherwise scroll_interval
        // is multiplied by 1000, so a value of 5 gives 5000.
        if (accessibilityServices) {
            carouselView.setSlideInterval(1000000);
        } else {
            carouselView.setSlideInterval(mCarousel.fields.scroll_interval * 1000);
        }
        // The page count comes from the items list, and the first item's title and caption are
        // shown up front, so items must hold at least one entry or get(0) throws.
        carouselView.setPageCount(mCarousel.fields.items.size());
        carouselView.setFillColor(ColorHelper.getPrimaryColor(getActivity()));
        carouselView.setPageTransformer(CarouselView.TRANSFORMER_FADE);
        carouselView.setTitle(mCarousel.fields.items.get(0).fields.title);
        carouselView.setCaption(mCarousel.fields.items.get(0).fields.caption);
        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                final Carousel.Fields.CarouselItem item = mCarousel.fields.items.get(position);

                // The description joins title and caption with a period. For a linked item it is
                // replaced below by the same text prefixed with a two-finger swipe hint.
                imageView.setContentDescription(item.fields.title + "." + item.fields.caption);

                if (item.fields.image != null) {
                    Picasso.get().load(item.fields.image.fields.url)
                            .placeholder(R.drawable.spinning_progress)
                            .into(imageView);
                }

                if (item.fields.link != null) {
                    imageView.setContentDescription("Multi-page view. swipe with two fingers to switch pages." + item.fields.title + "." + item.fields.caption);
                    if (item.fields.link instanceof PageLink) {
                        final PageLink link = (PageLink) item.fields.link;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The event is recorded before navigation. The target Page is
                                // looked up by id in preferences and handed to the host together
                                // with the page currently shown.
                                mCarousel.recordActionEvent(mAnalytics, mPrefs);
                                Page page = mPrefs.getPageById(link.fields.page_id);
                                mPageSelectedListener.onPageSelected(page, mPrefs.getCurrentPage());
                            }
                        });
                    } else if (item.fields.link instanceof Link) {
                        final Link link = (Link) item.fields.link;

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCarousel.recordActionEvent(mAnalytics, mPrefs);
                                handleLink(link.fields.url);
                            }
                        });
                    }
                }
            }
        });

        // Keeps the title and caption in sync with the slide at the new position, replacing the
        // first-item text set above.
        carouselView.setOnViewChangedListener(new OnCarouselViewChanged() {
            @Override
            public void onViewChanged(int position) {
                carouselView.setTitle(mCarousel.fields.items.get(position).fields.title);
                carouselView.setCaption(mCarousel.fields.items.get(position).fields.caption);
            }
        });

        return view;
    }
}
