/*
 * No-op IAdManager: preparing and displaying interstitial ads both do nothing.
 */
package com.raldalor.games.common;

public class DumbAdManager implements IAdManager
{
	public DumbAdManager()
	{
		super();
	}

	@Override
	public void prepareInterstitialAd(String adName)
	{

	}

	@Override
	public void displayInterstitialAd()
	{

	}
}
