/*
 * Shows the app's about page. onCreate inflates the layout and calls init, which reveals the
 * privacy and user-agreement entries, hides the right header button, makes the left button close
 * the page and fills in the version line. The two public click methods hand off to PrivacyAtivity.
 */
package com.prinodex.app.frame.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.PrivacyAtivity;
import com.swipe.app.SwipeBackActivity;

/**
 * 这是关于APP信息页面
 */
public class MoreAboutInfonActivity extends SwipeBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutinfo);
		init();
		// Called last, once the layout is set and init has configured the views.
		super.after();
	}

	private void init() {
		View privacy = findViewById(R.id.privacy);
		View userprivacy = findViewById(R.id.userprivacy);
		privacy.setVisibility(View.VISIBLE);
		userprivacy.setVisibility(View.VISIBLE);
		findViewById(R.id.right).setVisibility(View.INVISIBLE);
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = findViewById(R.id.title);
		title.setText(R.string.app_name);
		TextView tv_version = findViewById(R.id.tv_version);
		MainApplication main = MainApplication.getMainApp();
		// The app version and the local W3 version are joined with a dot; for "2.1" and 5 the
		// label reads "V2.1.5 for Android".
		String version = main.getVersionName() + "."+ main.getW3LocalVersion();
		tv_version.setText("V" + version + " for Android");
	}

	/**
	 * Has the public (View) form that a layout android:onClick attribute needs; the view argument
	 * is not read.
	 */
	public void skipPrivacy(View v) {
		PrivacyAtivity.skipPrivacy(this);
	}

	public void skipUserPrivacy(View v) {
		PrivacyAtivity.skipUserAgreement(this);
	}
    

}
