/*
 * Shows one image component with an optional caption. The Image arrives through the arguments
 * bundle, and onCreateView hands it to a PresizedImageView, starts the Picasso load and fills in
 * the caption text once the image has loaded.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Image;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.custom.PresizedImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The fragment used to show Image
 */
public class ImageFragment extends BaseFragment {
    private static final String ARG_IMAGE = "ImageFragment.Image";
    private Image mImage;

    public ImageFragment() {
    }

    /**
     * Creates a new instance of this fragment
     *
     * @param image Image component to render
     * @return ImageFragment instance
     */
    public static ImageFragment newInstance(Image image) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mImage = (Image) getArguments().getSerializable(ARG_IMAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());

        final View view = localInflater.inflate(R.layout.component_image, container, false);
        final PresizedImageView imageView = view.findViewById(R.id.image);
        final TextView textView = view.findViewById(R.id.caption);

        // An empty or null caption hides the text view entirely, so it takes no space. Otherwise
        // the view stays visible but is still blank until the load succeeds.
        if (TextUtils.isEmpty(mImage.fields.caption)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        imageView.setContentDescription(mImage.getAccessibilityLabel());
        imageView.setImageComponent(mImage);
        Picasso.get().load(mImage.fields.url)
                .placeholder(R.drawable.spinning_progress)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        textView.setText(mImage.fields.caption);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        return view;
    }
}
