/*
 * Robolectric tests for the launcher and its menu, the market link's branches,
 * AspectRatioImageView's measuring and the interstitial helper's action timing and paused-item
 * tracking. Each test builds its activities itself. MarketHelper.market and
 * InterstitialHelperBase's receiver and fields are static, so a test that changes them must put
 * them back: the @After method resets the market, and the receiver test unregisters at its end.
 */
package com.pelverel.lagubaliunited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@After
	public void resetMarket() {
		// The market is static, so a value set by one test would steer the link branch of the
		// tests that follow.
		MarketHelper.market = null;
	}

	/** The README's start: the application runs, the launcher shows its entries. */
	@Test
	public void launcherStarts() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertNotNull(AndromoApplication.getAppContext());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		StringBuilder shown = new StringBuilder(activity.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.append("\n  ").append(list.getAdapter().getItem(i));
		}
		System.out.println(shown);
		// The one entry beyond SCREENS is the market link, which clickMarketEntry finds in the
		// last position.
		assertEquals(MainActivity.SCREENS.length + 1, list.getAdapter().getCount());
	}

	@Test
	public void settingsOpenFromTheLauncherMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
	}

	/**
	 * Opens a fresh launcher, clicks its last entry and returns the intent it started, or null
	 * when nothing started.
	 */
	private Intent clickMarketEntry() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getChildAt(last), last, last);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void marketLinkOpensThePlayStoreOrFallsBackToTheWeb() {
		// Nothing resolves a market: intent yet, so the link falls back to the web address.
		assertEquals("http://play.google.com/store/apps/details?id=com.pelverel.lagubaliunited", clickMarketEntry().getDataString());

		Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.pelverel.lagubaliunited"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.android.vending";
		info.activityInfo.name = "Store";
		// Once a store activity resolves the market: intent, the same click opens that intent
		// instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, info);
		assertEquals("market://details?id=com.pelverel.lagubaliunited", clickMarketEntry().getDataString());
	}

	@Test
	public void marketLinkTakesTheAmazonAndOtherBranches() {
		MarketHelper.market = "amazon";
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.pelverel.lagubaliunited", clickMarketEntry().getDataString());

		// A sub-link Amazon has no form for shows the toast and opens nothing.
		final Context app = RuntimeEnvironment.getApplication();
		final Resources res = app.getResources();
		// These resources answer the sub-link string with a developer form and pass every other id
		// to the real resources.
		final Resources developerLink = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market241156_sublink ? "developer?id=Someone" : res.getString(id);
			}
		};
		// The altered resources sit behind getApplicationContext() only, since that is the context
		// the link code is handed here.
		ContextWrapper context = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return new ContextWrapper(app) {
					@Override
					public Resources getResources() {
						return developerLink;
					}
				};
			}
		};
		new Market241156().runIntent(context);
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		MarketHelper.market = "other";
		// An unknown market name starts no activity at all.
		assertNull(clickMarketEntry());
	}

	/**
	 * Measures a view inside a 400 by 400 parent with a 200 by 100 drawable, a 2:1 ratio. The
	 * parentId attribute names that parent, so with a width ratio of 0.5 the width is capped at
	 * 400 * 0.5 = 200.
	 */
	private AspectRatioImageView measure(String adjust, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.parentId, "@id/settings")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.settings);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		parent.addView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawableRatio() {
		// Width match: 300 wide gives 150 high, but the parent limit (400 * 0.5) caps the width at 200.
		AspectRatioImageView view = measure("width", 300, 300);
		assertEquals(100, view.getMeasuredHeight());
		// Height match: 100 high gives 100 * 2 = 200 wide, which is just inside the 200 cap.
		view = measure("height", 100, 100);
		assertEquals(200, view.getMeasuredWidth());
		// Both flags: 180 wide fits under the cap, and the ratio gives it a height of 90 in place
		// of the 300 offered.
		view = measure("width|height", 180, 300);
		assertEquals(180, view.getMeasuredWidth());
		assertEquals(90, view.getMeasuredHeight());
	}

	/** An ad network's interstitial as the ad SDK would subclass the helper. */
	static class Interstitial extends InterstitialHelperBase {
		/**
		 * Each call to showAd reads this value, so the test can switch the ad state between calls.
		 */
		int adState;
		/**
		 * When false, displayAd reports that no ad was shown.
		 */
		boolean displays = true;

		@Override
		protected int getAdState() {
			return adState;
		}

		@Override
		protected boolean canShowAd(Activity activity) {
			return true;
		}

		@Override
		protected boolean isAdReady() {
			return true;
		}

		@Override
		protected boolean displayAd(Activity activity) {
			return displays;
		}

		@Override
		protected void loadAd() {
		}
	}

	/**
	 * JUnit makes a new test object for each test method, so this count starts at 0 in every test.
	 */
	private int runs;
	private final Runnable action = new Runnable() {
		@Override
		public void run() {
			runs++;
		}
	};

	@Test
	public void interstitialRunsThePendingActionOncePerAdState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Interstitial ad = new Interstitial();

		// BEFORE_SHOW runs the action inside showAd, before the ad is shown.
		ad.adState = AdState.BEFORE_SHOW;
		ad.showAd(activity, action);
		assertEquals(1, runs);

		// AFTER_SHOW runs it once the ad is displayed, and the later completeAdFlow does not run
		// it a second time.
		ad.adState = AdState.AFTER_SHOW;
		ad.showAd(activity, action);
		assertEquals(2, runs);
		ad.completeAdFlow();
		assertEquals(2, runs);

		// ON_COMPLETE waits for completion: an abort does not run the action, the first
		// completeAdFlow does and the second does nothing.
		ad.adState = AdState.ON_COMPLETE;
		ad.showAd(activity, action);
		ad.abortAdFlow();
		assertEquals(2, runs);
		ad.completeAdFlow();
		ad.completeAdFlow();
		assertEquals(3, runs);

		// ON_COMPLETE_OR_ABORT also runs the action when the flow is aborted.
		ad.adState = AdState.ON_COMPLETE_OR_ABORT;
		ad.showAd(activity, action);
		ad.abortAdFlow();
		assertEquals(4, runs);

		// If the ad cannot be displayed, showAd runs the action at once, even though the state
		// would wait for completion.
		ad.adState = AdState.ON_COMPLETE;
		ad.displays = false;
		ad.showAd(activity, action);
		assertEquals(5, runs);
	}

	@Test
	public void interstitialKeepsTheItemThePlayerPausedOn() {
		Context app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.registerStateReceiver(app);
		// The helper records a paused item only while it is waiting for a resume, and it clears
		// that flag once it has done so.
		InterstitialHelperBase.awaitingResume = true;
		Intent paused = new Intent("com.pelverel.lagubaliunited.broadcast.STATE_CHANGED");
		paused.putExtra("com.pelverel.lagubaliunited.extra.STATE", "Paused");
		paused.putExtra("com.pelverel.lagubaliunited.extra.CURRENT_ITEM", new AudioItem("song1.ogg", "Song", "", AudioItem.SourceType.ASSET));
		app.sendBroadcast(paused);
		// Broadcasts reach the receiver only after the main looper runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Song", InterstitialHelperBase.resumeItem.title);
		assertTrue(!InterstitialHelperBase.awaitingResume);
		// The receiver is static, so it is removed here to keep it out of later tests.
		InterstitialHelperBase.unregisterStateReceiver(app);
	}
}
