/*
 * Wraps the app's Resources for localized strings and switches the UI language between English and
 * Simplified Chinese. init stores the single instance, and getInstance re-applies the language
 * kept in AppConfig on every call. The change methods first save the new code in AppConfig and
 * then apply it to Resources. After that they either restart from SplashActivity or recreate the
 * current activity.
 */
package com.prinodex.app.frame.language;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.begin.SplashActivity;

import java.util.Locale;

public class TextTool {
	public static String ZH = "zh_CN";
	public static String EN = "en";
	public static String AUTO = "auto";

	private TextTool(Resources resource) {
		resources = resource;
	}

	/**
	 * Must run before getInstance, which uses the static instance without a null check.
	 */
	public static void init(Resources resource) {
		tool = new TextTool(resource);
	}

	public static TextTool getInstance() {
		tool.setLanguage(AppConfig.getInstance().getLanguage());
		return tool;
	}

	private Resources resources;

	private static TextTool tool;

	public String getText(int id) {
		return resources.getString(id);
	}

	public String[] getStringArray(int id) {
		return resources.getStringArray(id);
	}

	/**
	 * Only EN maps to English; ZH, AUTO, null or any other code all give Simplified Chinese. The
	 * chosen locale is also cached for getLocale.
	 */
	public void setLanguage(String language) {
		Configuration config = resources.getConfiguration();
		config.locale = EN.equals(language) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
		locale = config.locale;
		resources.updateConfiguration(config, null);
		resources.flushLayoutCache();
	}

	public String getDefault() {
		return ZH;
	}

	private Locale locale;

	public Locale getLocale() {
		if (locale == null) locale = resources.getConfiguration().locale;
		return locale;
	}

	public String getLanguage() {
		return AppConfig.getInstance().getLanguage();
	}

	/**
	 * Does nothing for a null context or empty code. ZH maps to Simplified Chinese; any other code
	 * becomes a bare language locale, so "en" gives new Locale("en").
	 */
	public static void updateResource(Context context, String language) {
		if (context != null && !TextUtils.isEmpty(language)) {
			Resources resources = context.getResources();
			Configuration config = resources.getConfiguration();
			if (ZH.equals(language)) {
				config.locale = Locale.SIMPLIFIED_CHINESE;
			} else {
				config.locale = new Locale(language);
			}
			resources.updateConfiguration(config, null);
		}
	}

	public void changeLanguageAsk(final Activity activity) {
		String saveLanguage;
		String title;
		String sure;
		String cancel;
		// Toggles: from EN the target is ZH, and from ZH, AUTO or anything else it is EN; the
		// dialog text is written in the target language.
		final String language = getLanguage();
		if (EN.equals(language)) {
			saveLanguage = ZH;
			title = "确定要切换语言吗?";
			sure = "确定";
			cancel = "取消";
		} else {
			saveLanguage = EN;
			title = "Are you sure you want to switch languages?";
			sure = "Done";
			cancel = "Cancel";
		}
		final String finalSaveLanguage = saveLanguage;
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
				.setPositiveButton(sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int i) {
						setLanguageAndRestart(activity, finalSaveLanguage);
						alertDialog.dismiss();
					}
				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog1, int which) {
						dialog1.dismiss();
					}
				}).create();
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void setLanguageAndRestart(Activity activity, String saveLanguage){
		// Saving first matters: getInstance re-applies whatever AppConfig holds, so it already
		// applies the new code.
		AppConfig.getInstance().setLanguage(saveLanguage);
		TextTool tool = TextTool.getInstance();
		TextTool.init(activity.getResources());
		tool.setLanguage(saveLanguage);

		// The UI is restarted from SplashActivity with the CLEAR_TOP and NEW_TASK flags, then the
		// application reloads its language setting.
		Intent intent = new Intent(activity, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		MainApplication.getMainApp().initLanguage();
	}

	public void changeLanguageNoAsk(Activity activity) {
		TextTool.init(activity.getResources());
		String language = getLanguage();
		// Any stored value other than EN, AUTO included, switches to EN.
		language = TextTool.EN.equals(language) ? TextTool.ZH : TextTool.EN;
		AppConfig.getInstance().setLanguage(language);
		setLanguage(language);
		// recreate rebuilds this activity so its views reload text from the updated Resources.
		activity.recreate();
		MainApplication.getMainApp().initLanguage();
	}
}
