/*
 * Fills three link buttons and a feedback button: the language picks which configured links and
 * page titles the three buttons use, while their labels come from the same keys either way. A link
 * opens WebActivity inside the app with the URL and a localized title; feedback builds an email
 * intent to the configured address and lets the user choose the app that sends it.
 */
package com.evrinex.autocadws.platform.app.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.app.manager.AndroidConfiguration;
import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.web.WebActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

/**
 * Links to the product's pages on social sites, from the configuration, and a feedback email.
 * Chinese users get the sites of their country.
 */
public class SocialActivity extends ManagedActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.social);
		
		// Any language code containing "zh" selects the Chinese sites.
		boolean chinese = AndroidPlatformServices.getCurrentLanguage().contains("zh");
		if (chinese)
		{
			setupLink(R.id.social_btnFirst, "social_btnFirst_title", AndroidConfiguration.sinaBlogLink, "social_sinablogview_title");
			setupLink(R.id.social_btnSecond, "social_btnSecond_title", AndroidConfiguration.microBlogLink, "social_microblogview_title");
			setupLink(R.id.social_btnThird, "social_btnThird_title", AndroidConfiguration.todouLink, "social_todouview_title");
		}
		else
		{
			setupLink(R.id.social_btnFirst, "social_btnFirst_title", AndroidConfiguration.facebookLink, "social_facebookview_title");
			setupLink(R.id.social_btnSecond, "social_btnSecond_title", AndroidConfiguration.twitterLink, "social_twitterview_title");
			setupLink(R.id.social_btnThird, "social_btnThird_title", AndroidConfiguration.youTubeLink, "social_youtubeview_title");
		}
		
		Button feedback = (Button) findViewById(R.id.social_btnFourth);
		feedback.setText(AndroidPlatformServices.localize("social_btnFourth_title"));
		feedback.setOnClickListener(feedbackClickListener);
	}
	
	/**
	 * Binds one button: its label from titleKey, and a click that starts WebActivity through the
	 * manager with url and the localized pageTitleKey.
	 */
	private void setupLink(int buttonId, String titleKey, final String url, final String pageTitleKey)
	{
		Button button = (Button) findViewById(buttonId);
		button.setText(AndroidPlatformServices.localize(titleKey));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SocialActivity.this, WebActivity.class);
				intent.putExtra(WebActivity.URL_EXTRA, url);
				// The page title is localized when the button is clicked, not when it is set up.
				intent.putExtra(WebActivity.TITLE_EXTRA, AndroidPlatformServices.localize(pageTitleKey));
				NAndroidAppManager.getInstance().startActivity(intent, false);
			}
		});
	}
	
	private View.OnClickListener feedbackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			// EXTRA_EMAIL takes an array of recipients, here the single configured address.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {AndroidConfiguration.feedbackEmail});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, AndroidPlatformServices.localize("sendUsFeedback"));
			// When no app can handle the chooser, the exception is caught and a toast says the
			// device cannot send email, so the activity keeps running.
			try
			{
				startActivity(Intent.createChooser(emailIntent, AndroidPlatformServices.localize("emailUs")));
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(SocialActivity.this, AndroidPlatformServices.localize("deviceCannotSendEmail"), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
