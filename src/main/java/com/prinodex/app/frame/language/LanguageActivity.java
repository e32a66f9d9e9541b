/*
 * Lets the user pick English or Chinese from two rows. Each row click moves the check mark and
 * records the pending choice in saveLanguage. The confirm button hands that choice to
 * TextTool.setLanguageAndRestart, while the back control finishes without saving, so the stored
 * language changes only on confirm.
 */
package com.prinodex.app.frame.language;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.swipe.app.SwipeBackActivity;

public class LanguageActivity extends SwipeBackActivity implements View.OnClickListener {
	private View en;
	private View zh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		en = findViewById(R.id.iv_en);
		zh = findViewById(R.id.iv_zh);
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setVisibility(View.GONE);
		Button btnRight = findViewById(R.id.btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(text(R.string.sure));
		btnRight.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(text(R.string.language_config));
		// The stored language is marked first; -100 as the view id matches neither row, so only
		// the stored value picks the mark.
		saveLanguage = textTool.getLanguage();
		setCheck(saveLanguage, -100);
		findViewById(R.id.ll_en).setOnClickListener(this);
		findViewById(R.id.ll_zh).setOnClickListener(this);
		super.after();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left:
				finish();
				break;
			case R.id.btn_right:
			case R.id.right:
				setLanguage();
				break;
			// Only the two row layouts reach this branch; passing null lets the clicked view id
			// decide.
			default:
				setCheck(null, v.getId());
				break;
		}
	}

	private void setLanguage() {
		TextTool.setLanguageAndRestart(this, saveLanguage);
	}

	/**
	 * Pending choice, always EN, ZH or AUTO, rewritten by every setCheck call.
	 */
	private String saveLanguage;

	public void setCheck(String saveLanguage, int vId) {
		if (TextTool.EN.equals(saveLanguage) || vId == R.id.ll_en) {
			en.setVisibility(View.VISIBLE);
			zh.setVisibility(View.INVISIBLE);
			this.saveLanguage = TextTool.EN;
		} else if (TextTool.ZH.equals(saveLanguage) || vId == R.id.ll_zh) {
			en.setVisibility(View.INVISIBLE);
			zh.setVisibility(View.VISIBLE);
			this.saveLanguage = TextTool.ZH;
		} else {
			en.setVisibility(View.INVISIBLE);
			zh.setVisibility(View.INVISIBLE);
			this.saveLanguage = TextTool.AUTO;
		}
	}
}
