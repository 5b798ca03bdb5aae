/*
 * Contract for preparing a named interstitial ad and displaying one.
 */
package com.raldalor.games.common;

public interface IAdManager
{
	public void prepareInterstitialAd(String adName);
	public void displayInterstitialAd();
}
