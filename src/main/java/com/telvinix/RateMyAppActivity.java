/*
 * Shows the rate screen: rateMyApp packs the six texts into extras and starts this activity, and
 * onCreate reads them back into the header, the body and three buttons. Each button logs its own
 * event through FlurryAgentWrapper and finishes the activity; only the rate button first opens
 * rateLink with a view intent.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvinix.flurry.FlurryAgentWrapper;

/**
 * The "rate this game" screen: rate opens the rate link, each button logs its RateIt event.
 */
public class RateMyAppActivity extends Activity {

	/**
	 * The extra keys must match the getStringExtra keys in onCreate; cancelText labels the
	 * no-thanks button and has no action of its own.
	 */
	public static void rateMyApp(Activity activity, String header, String text, String cancelText,
			String rateText, String remindText, String rateLink) {
		Intent intent = new Intent(activity, RateMyAppActivity.class);
		intent.putExtra("header", header);
		intent.putExtra("text", text);
		intent.putExtra("cancelText", cancelText);
		intent.putExtra("rateText", rateText);
		intent.putExtra("remindText", remindText);
		intent.putExtra("rateLink", rateLink);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_my_app);
		// Final so that the rate listener can read rateLink when it is clicked rather than now.
		final Intent intent = getIntent();
		((TextView) findViewById(R.id.rate_my_app_header)).setText(intent.getStringExtra("header"));
		((TextView) findViewById(R.id.rate_text)).setText(intent.getStringExtra("text"));

		Button rate = (Button) findViewById(R.id.button_rate_it);
		rate.setText(intent.getStringExtra("rateText"));
		rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgentWrapper.onRateIt();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("rateLink"))));
				// finish comes after the view intent, so going back from the store page does not
				// return to this screen.
				finish();
			}
		});

		Button remind = (Button) findViewById(R.id.button_remind_me_later);
		remind.setText(intent.getStringExtra("remindText"));
		remind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgentWrapper.onRemindMeLater();
				finish();
			}
		});

		Button noThanks = (Button) findViewById(R.id.button_no_thanks);
		noThanks.setText(intent.getStringExtra("cancelText"));
		noThanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgentWrapper.onNoThanks();
				finish();
			}
		});
	}
}
