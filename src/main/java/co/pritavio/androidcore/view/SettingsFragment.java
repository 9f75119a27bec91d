/*
 * Builds the settings screen from a preference XML, then hides or shows entries by app state read
 * from PreferenceHelper: guest mode or base app, plan type, and whether an about text exists.
 * Clicks on known preference keys are handled in onPreferenceTreeClick, which opens the about page
 * through the host's OnPageSelectedListener, opens privacy or terms links, shows the licenses or
 * change-password dialog, logs out or changes tenant. mPrefs must be set before super.onCreate,
 * since PreferenceFragmentCompat builds the preferences during that call. The host activity must
 * implement OnPageSelectedListener.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import co.pritavio.androidcore.LinkHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.tenant.PublicConfig;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

/**
 * Settings Fragment
 * <p>
 * Shows the app settings
 * </p>
 */
public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Log tag used when the version lookup fails.
	 */
	private static final String TAG = SettingsFragment.class.getName();
	private PreferenceHelper mPrefs;
	/**
	 * Taken from the host activity in onAttach; a host that does not implement the interface fails
	 * there with a ClassCastException.
	 */
	private OnPageSelectedListener mPageListener;

	public SettingsFragment() {
		// Required empty public constructor
	}

	/**
	 * Create a new instance of the settings fragment
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		mPageListener = (OnPageSelectedListener)context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate because PreferenceFragmentCompat calls
		// onCreatePreferences from inside its onCreate, and that method reads mPrefs.
		mPrefs = PreferenceHelper.getInstance(getActivity());

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A null page with the settings label tells the host that settings, not a content page, is
		// the active screen.
		mPageListener.onPageResumed(null, getString(R.string.menu_settings));

		// Set the action bar title
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getString(R.string.menu_settings));
	}

	/**
	 * Load the preference screen and set the summaries
	 * @param savedInstanceState
	 * @param rootKey
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Every entry in the XML starts out present; the steps below remove or hide some of them.
		addPreferencesFromResource(R.xml.prefs);

        // Remove the user section in guest mode or in the base app
        if(mPrefs.isGuestMode() || mPrefs.isBaseApp()) {
            // The whole user category is removed here, which is why setUsernameSummary runs only
            // in the other branch, where the username preference still exists.
            Preference preferenceCategory = findPreference(getString(R.string.settings_user_category));
            getPreferenceScreen().removePreference(preferenceCategory);
        } else {
            // set username summary
            setUsernameSummary();
        }

        // Show change tenant only for plan type base and group
        if (mPrefs.getConfig().application.plan_type.equals(PublicConfig.PLAN_TYPE_BASE) ||
                mPrefs.getConfig().application.plan_type.equals(PublicConfig.PLAN_TYPE_GROUP)) {
            // Tenant switching is offered only for the base and group plan types; every other plan
            // hides it.
            findPreference(getString(R.string.settings_change_tenant_key)).setVisible(true);
        } else {
            findPreference(getString(R.string.settings_change_tenant_key)).setVisible(false);
        }

		// set version summary
		setVersionSummary();

        // Show or Hide the about settings menu depending on if there is an about page
        if(TextUtils.isEmpty(mPrefs.getApplication().about)) {
            // TextUtils.isEmpty treats both a null and an empty about text as having no about
            // page.
            findPreference(getString(R.string.settings_about_key)).setVisible(false);
        } else {
            findPreference(getString(R.string.settings_about_key)).setVisible(true);
        }
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// Keys are compared against string resources; each handled key returns true to mark the
		// click consumed, and any other key falls through to the default handling.
		if (preference.getKey().equals(getString(R.string.settings_about_key))) {
			// The about page is opened through the host listener, which handles page navigation.
			mPageListener.onPageSelected(mPrefs.getAboutPage());
		} else if(preference.getKey().equals(getString(R.string.settings_privacy_key))) {
			// Privacy and terms addresses come from PreferenceHelper and are opened by LinkHelper.
			LinkHelper.openLink(getActivity(), mPrefs.getPrivacyUri());
		} else if (preference.getKey().equals(getString(R.string.settings_terms_key))) {
			LinkHelper.openLink(getActivity(), mPrefs.getTermsUri());
		} else if (preference.getKey().equals(getString(R.string.settings_acknowledgements_key))) {
			showLicensesDialog();
		} else if (preference.getKey().equals(getString(R.string.settings_change_password_key))) {
			showChangePasswordDialog();
		} else if (preference.getKey().equals(getString(R.string.settings_logout_key))) {
			// Logout and tenant change are delegated to helpers that act on the host activity.
			Utils.logout(getActivity());
		} else if (preference.getKey().equals(getString(R.string.settings_change_tenant_key))) {
		    mPrefs.changeTenant(getActivity());
        } else {
			return super.onPreferenceTreeClick(preference);
		}
		return true;
	}

	/**
	 * Show the change password dialog
	 */
	private void showChangePasswordDialog() {
		ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
		// Shown through the fragment manager under the tag change_password.
		changePasswordDialog.show(getFragmentManager(), "change_password");
	}

    /**
	 * Set the version string
	 */
	private void setVersionSummary() {
		Preference versionPref = findPreference(getString(R.string.settings_version_key));
		try {
			// Reads the installed package's version name; if the package cannot be found the error
			// is logged and the summary keeps whatever the XML gave it.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionPref.setSummary(pInfo.versionName);
		} catch(PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Set the username
	 */
	private void setUsernameSummary() {
		Preference usernamePref = findPreference(getString(R.string.settings_username_key));
		// The username comes from the stored user in PreferenceHelper.
		usernamePref.setSummary(mPrefs.getUser().username);
	}

	/**
	 * Display the licensing dialog
	 */
	public void showLicensesDialog() {

		final ApacheSoftwareLicense20 apache = new ApacheSoftwareLicense20();
		final MITLicense mit = new MITLicense();

		// One notice per bundled library, each paired with the Apache 2.0 or MIT license object
		// created above.
		Notices notices = new Notices();
		notices.addNotice(new Notice("Android Support Libraries", "https://source.android.com/", "Copyright (C) 2014 The Android Open Source Project", apache));
		notices.addNotice(new Notice("Picasso", "http://square.github.io/", "Copyright 2013 Square, Inc.", apache));
		notices.addNotice(new Notice("Retrofit", "http://square.github.io/", "Copyright 2013 Square, Inc.", apache));
		notices.addNotice(new Notice("gson", "https://developers.google.com/", "Copyright 2008 Google Inc.", apache));
		notices.addNotice(new Notice("android-iconify", "http://joanzapata.com/", "Copyright 2015 Joan Zapata", apache));
		notices.addNotice(new Notice("FloatingActionButton", "", "Copyright 2015 Dmytro Tarianyk", apache));
		notices.addNotice(new Notice("TextDrawable", "", "Copyright (c) 2014 Amulya Khare", mit));
		notices.addNotice(new Notice("RoundedImageView", "", "Copyright (c) 2017, Vincent Mi", apache));
		notices.addNotice(new Notice("CarouselView", "", "Copyright 2016 Sayyam.", apache));
		notices.addNotice(new Notice("MarkdownView", "http://fer.as/", "Copyright 2011 Feras Alnatsheh", apache));
		notices.addNotice(new Notice("Seismic", "http://square.github.io/", "Copyright 2012 Square, Inc.", apache));
		notices.addNotice(new Notice("MaterialDrawer", "http://mikepenz.com", "Copyright 2016 Mike Penz", apache));
		notices.addNotice(new Notice("commons-codec", "http://www.apache.org", "Copyright 2016 The Apache Software Foundation", apache));
		notices.addNotice(new Notice("PinView", "https://chaosleong.github.io/", "Copyright 2017 Chaos Leong", apache));
		notices.addNotice(new Notice("AndroidDeviceNames", "https://jaredrummler.com", "Copyright (C) 2015 Jared Rummler", apache));
		notices.addNotice(new Notice("Markwon", "https://noties.io/ ", "Copyright 2019 Dimitry Ivanov (legal@noties.io)", apache));

		LicensesDialog.Builder builder = new LicensesDialog.Builder(getActivity());
		// setIncludeOwnLicense(true) adds the licenses dialog library's own notice to the list
		// shown.
		builder.setTitle(R.string.open_source_libraries_title).setNotices(notices).setIncludeOwnLicense(true);
		builder.build().show();
	}
}
