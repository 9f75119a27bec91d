/*
 * Renders a markdown component's text into a TextView with Markwon. The component is read from the
 * fragment arguments in onCreate, so it survives recreation.
 */
package co.pritavio.androidcore.view.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Markdown;
import co.pritavio.androidcore.view.BaseFragment;

import io.noties.markwon.Markwon;

public class MarkdownFragment extends BaseFragment {

    private static final String ARG_MARKDOWN = "MarkdownFragment.Markdown";
    private Markdown mMarkdown;

    public MarkdownFragment() {
    }

    public static MarkdownFragment newInstance(Markdown markdown) {
        MarkdownFragment fragment = new MarkdownFragment();
        Bundle args = new Bundle();
        // Stored in the arguments, so a recreated fragment gets the same component back.
        args.putSerializable(ARG_MARKDOWN, markdown);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarkdown = (Markdown) getArguments().getSerializable(ARG_MARKDOWN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.component_markdown, container, false);
        // A new Markwon instance parses the text on each view creation and sets the styled result
        // on the view.
        Markwon.create(requireContext()).setMarkdown(view, mMarkdown.fields.markdown);
        return view;
    }
}
