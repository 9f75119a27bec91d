package co.pritavio.androidcore.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.Menu;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.model.component.Component;

import java.util.List;

/**
 * Page Fragment
 * <p>
 * Represents a page model with one or more components
 * </p>
 */
public class PageFragment extends BaseFragment {

	private static final String TAG = PageFragment.class.getName();
	private static final String ARG_PAGE = "PageFragment.Page";
	private static final String ARG_MENU = "PageFragment.Menu";
	private static final String ARG_FROM_PAGE = "PageFragment.FromPage";
	private static final String ARG_FROM_MESSAGE = "PageFragment.FromMessage";

	private Page mPage;                      // The current page
	private Menu mMenu;                      // The menu that the page is in
	private Page mFromPage;                  // The previous page (used for analytics)
	private Message mFromMessage;            // The previous message (used for analytics)
	private PreferenceHelper mPrefs;        // App preferences
	private OnPageSelectedListener mPageListener;
	private long mEnterTime;                 // The time the page was opened

	public PageFragment() {
		// Required empty public constructor
	}

	/**
	 * Overload for navigation that does not come from a message; the previous message is passed on
	 * as null.
	 */
	public static PageFragment newInstance(Page page, Menu menu, Page fromPage) {
		return newInstance(page, menu, fromPage, null);
	}

	/**
	 * Create a new instance of the page fragment
	 * @param page Page to load
	 * @param menu Menu that this page is in
	 * @param fromPage Previous page (used for analytics)
	 * @param fromMessage Previous message (used for analytics)
	 */
	public static PageFragment newInstance(Page page, Menu menu, Page fromPage, Message fromMessage) {
		// All four values go into the arguments bundle so they come back when the system recreates
		// the fragment. fromPage and fromMessage may be null.
		PageFragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_PAGE, page);
		args.putSerializable(ARG_MENU, menu);
		args.putSerializable(ARG_FROM_PAGE, fromPage);
		args.putSerializable(ARG_FROM_MESSAGE, fromMessage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceHelper.getInstance(getActivity());
		mEnterTime = 0;

		// Get the arguments
		mPage = (Page)getArguments().getSerializable(ARG_PAGE);
		mMenu = (Menu)getArguments().getSerializable(ARG_MENU);
		mFromPage = (Page)getArguments().getSerializable(ARG_FROM_PAGE);
		mFromMessage = (Message)getArguments().getSerializable(ARG_FROM_MESSAGE);

		// Reset the current menu and page
		mPrefs.setCurrentMenu(mMenu);
		// The current menu and page are recorded as soon as the fragment is created, before any
		// component is added.
		mPrefs.setCurrentPage(mPage);

		// Components are added only on first creation. After a restore, the child fragment manager
		// brings back the existing component fragments, so adding them again would duplicate them.
		if(savedInstanceState == null) {
			// Initialize the components on the page
			// Each component represented by a different fragment
			addComponents(this, R.id.component_container, mPage.components);
		}
	}

	/**
	 * Adds a fragment for each component into the parent's container, as for a page and for a
	 * component collection.
	 */
	public static void addComponents(Fragment parent, int containerId, List<Component> components) {
		for(Component component : components) {
			// Components without their required data are left out and only logged, so a page
			// can show fewer components than it holds.
			if(component.hasRequiredData()) {
				parent.getChildFragmentManager().beginTransaction()
						.add(containerId, component.getFragment(), component.id)
						.commitAllowingStateLoss();
			} else {
				Log.d(TAG, "component does not have required fields. name: " + component.name + ", type: " + component.key);
			}
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The host activity must implement OnPageSelectedListener, or this cast throws
		// ClassCastException on attach.
		mPageListener = (OnPageSelectedListener)context;
	}

	@Override
	public void onResume() {
		super.onResume();

		// These are set again on every resume, so the stored values match this page each time it
		// comes back to the foreground.
		mPrefs.setCurrentMenu(mMenu);
		mPrefs.setCurrentPage(mPage);

		// Set the action bar title
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(mPage.name);

		// Notify the listener that the page resumed
		mPageListener.onPageResumed(mPage, mMenu == null ? "" : mMenu.name);

		// Start of the visible interval that onPause measures.
		mEnterTime = System.currentTimeMillis();
	}

	@Override
	public void onPause() {
		super.onPause();

		// ** Start of Page Tracking Analytics
		double timeInPage = (System.currentTimeMillis() - mEnterTime) / 1000.0;

		mAnalytics.sendPageViewedEvent(mPage, mFromPage, mFromMessage, timeInPage);
		// ** End of Page Tracking Analytics
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_page, container, false);
	}

}
