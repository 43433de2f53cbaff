/*
 * Adds facts about the app and the device to a parameter map. They are read from the Context, the
 * Build class and the default Locale at the moment apply runs.
 */
package com.velsavex.statistics.params;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velsavex.statistics.params.base.ParamProvider;

import java.util.Locale;
import java.util.Map;

/**
 * 设备与应用的基础参数：包名、应用版本、系统版本、机型和语言
 */
public class AndroidBasicParams implements ParamProvider {
	private Context context;

	public AndroidBasicParams(Context context) {
		this.context = context;
	}

	@Override
	public void apply(Map<String, Object> params) {
		String appVersion = "";
		try {
			// A missing package leaves the empty string. versionName itself may be null, which the
			// put below turns into an empty string.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.put("package_name", context.getPackageName());
		params.put("app_version", appVersion == null ? "" : appVersion);
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("device_model", Build.MODEL);
		// The default Locale is read on each call, so a language change shows in the next map
		// built.
		params.put("language", Locale.getDefault().getLanguage());
	}
}
