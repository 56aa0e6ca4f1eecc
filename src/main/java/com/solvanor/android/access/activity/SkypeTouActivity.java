/*
 * Terms-of-use screen opened for a result. It shows the terms link as tappable HTML and, on Agree,
 * returns RESULT_OK with the marketing checkbox state under EXTRA_MARKETING_OPTIONS. Leaving
 * without Agree sets no OK result.
 */
package com.solvanor.android.access.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvanor.android.access.R;

public class SkypeTouActivity extends BaseAcivity {
	
	public static final String EXTRA_MARKETING_OPTIONS = "marketing";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.skype_tou);
		
		String tou_link = getString(R.string.tou_link);
		TextView tou = (TextView) findViewById(R.id.tou_link_text);
		// fromHtml turns the link markup into spans, and LinkMovementMethod makes those spans
		// respond to taps.
		Spanned s = Html.fromHtml(tou_link);
		tou.setText(s);
		tou.setLinkTextColor(getResources().getColor(R.color.white));
		tou.setMovementMethod(LinkMovementMethod.getInstance());

		// Button handling
		Button agree = (Button) findViewById(R.id.tou_agree_button);
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Find checkbox
				CheckBox offers = (CheckBox) findViewById(R.id.tou_marketing_option);
				// Send back to activity
				Intent ret = new Intent();
				// The checkbox is read at click time, so its latest state is what the caller
				// receives.
				ret.putExtra(EXTRA_MARKETING_OPTIONS, offers.isChecked());
				setResult(RESULT_OK, ret);
				finish();
			}
		});
	}
}
