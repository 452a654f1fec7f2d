package com.telvinix.flurry;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rewards API's answer: each element with an installTime attribute is one rewarded
 * install.
 */
public class RewardParser extends DefaultHandler {
	private final List<FlurryReward> mRewardContainer = new ArrayList<FlurryReward>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Any element with the attribute counts, not only Install. A non-numeric value makes
		// parseLong throw, which ends the parse.
		String installTime = attributes.getValue("installTime");
		if (installTime != null) {
			mRewardContainer.add(new FlurryReward(Long.parseLong(installTime.trim())));
		}
	}

	/**
	 * This returns the live list, filled while parsing goes on. Read it after parse returns.
	 */
	public List<FlurryReward> getRewardContainer() {
		return mRewardContainer;
	}
}
