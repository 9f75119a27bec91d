/*
 * Builds the payload for one analytics event, which sendAnalyticEvent sends as its body. The
 * constructor records the app package and version, the device make, model, OS version and locale.
 * It adds tenant and user id attributes when the stored preferences have them. Callers then add
 * further attributes and metrics before sending.
 */
package co.pritavio.androidcore.model.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import co.pritavio.androidcore.AnalyticsHelper;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AnalyticsBody {
	public AnalyticsBody(Context appContext, String type) {
		this.type = type;

		app_package = appContext.getApplicationContext().getPackageName();
		try {
			// If the package cannot be found, the error is printed and app_version stays null.
			app_version = appContext.getApplicationContext()
				.getPackageManager()
				.getPackageInfo(app_package, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		device_make = Build.MANUFACTURER;
		device_model = Build.MODEL;
		device_platform = "Android";
		device_platform_version = Build.VERSION.RELEASE;
		device_locale = Utils.toBcp47LanguageCode(Locale.getDefault());

		attributes = new HashMap<>();
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(appContext);

		// Each id attribute is added only when the matching stored object exists, so attributes
		// may start empty.
		if (preferenceHelper.getConfig() != null) {
			addAttribute(AnalyticsHelper.Attribute.TENANT_ID, preferenceHelper.getConfig().tenant_id);
		}

		if (preferenceHelper.getUser() != null) {
			addAttribute(AnalyticsHelper.Attribute.USER_ID, preferenceHelper.getUser().id);
		}

		metrics = new HashMap<>();
	}

	@Override
	public String toString() {
		return event_timestamp + type;
	}

	/**
	 * Field initializers run before the constructor body, so this holds the construction time in
	 * epoch milliseconds.
	 */
	public long event_timestamp = System.currentTimeMillis();
	public String type;
	public String app_package;
	public String app_version;
	public String device_make;
	public String device_model;
	public String device_platform;
	public String device_platform_version;
	public String device_locale;
	public Map<String, String> attributes;
	public Map<String, Integer> metrics;

	/**
	 * Keys the entry by the enum's name field; adding the same key again replaces the earlier
	 * value.
	 */
	public void addAttribute(AnalyticsHelper.Attribute key, String val) {
		attributes.put(key.name, val);
	}

	public void addMetric(AnalyticsHelper.Metric key, Integer val) {
		metrics.put(key.name, val);
	}
}
