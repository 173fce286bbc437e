/*
 * Drives the ad adapters the way the mediation core does. Each test builds adapters through the
 * three factories and loads them into the app's MainActivity with an extras map and an AdEventLog,
 * whose callbacks land as strings in mEvents. It then shows them and compares the recorded list.
 * Callbacks posted to the main looper run only when idle() drains it, so an assertion placed
 * before idle() proves an event came during the call itself. AdMob's initialised flag,
 * UnityRouter's placement map and the Unity Ads SDK's listener, readiness and placements are
 * static, so setUp resets them by reflection before every test, and Unity events are injected by
 * calling the SDK's recorded listener directly.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.dralerix.melteno.template.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.factory.DGAdBannerFactory;
import com.ixnotia.admediation.factory.DGAdInterstitialFactory;
import com.ixnotia.admediation.factory.DGAdRewardedVideoFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad adapters as the mediation core uses them: built by the factories, loaded with extras and
 * listeners in the app's Activity, then shown. The ad services are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdAdaptersTest {
    /**
     * The key the AdMob adapters read their unit id under; the banner's constant serves for the
     * interstitial and the rewarded video too.
     */
    private static final String UNIT_ID = GooglePlayServicesBanner.UNIT_ID_KEY;

    /**
     * Every callback of every AdEventLog made by log(), in arrival order and with its log's
     * prefix; tests compare it whole or clear it between phases.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    /**
     * The last listener log() built; the banner test reaches the loaded view through it, so it
     * must be read before another log() call replaces it.
     */
    private AdEventLog mLog;

    @Before
    public void setUp() throws Exception {
        // Process-wide state of the adapters and the ad services: start each test as a new process.
        SDKInitialState.isAdmobInitialized.set(false);
        // Each static is put back to what a fresh class load holds, so no test sees another test's
        // adapters, placements or SDK listener.
        setStatic(GooglePlayServicesBanner.class, "sAdSize", null);
        ((Map<?, ?>) getStatic(UnityRouter.class, "sUnityAdsListeners")).clear();
        setStatic(UnityAds.class, "sListener", null);
        setStatic(UnityAds.class, "sReady", false);
        ((Collection<?>) getStatic(UnityAds.class, "sPlacements")).clear();
        // The global rewarded-video listener is static too; clearing it keeps one test's log from
        // receiving another test's events.
        DGAdRewardedVideoCustomEvent.setGlobalAdListener(null);
        // setup() takes the Activity through create, start and resume, so the adapters get a
        // resumed Activity as in the running app.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void factoriesBuildTheAdaptersInTheBuildAndNullForOthers() {
        DGAdBannerCustomEvent banner = DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense);
        assertTrue(banner instanceof GooglePlayServicesBanner);
        // Each factory call builds a new adapter instance, so two loads never share one object.
        assertNotSame(banner, DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense));
        assertTrue(DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Adsense) instanceof GooglePlayServicesInterstitial);
        assertTrue(DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity) instanceof UnityInterstitial);
        assertTrue(DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Adsense) instanceof GooglePlayServicesRewardedVideo);
        assertTrue(DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Unity) instanceof UnityRewardedVideo);

        // Mapped but not in the build, and not mapped at all.
        assertNull(DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Facebook));
        // Unity has no banner mapping: getClassName gives null, and buildCustomEvent gives null as
        // well.
        assertNull(DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Unity));
        assertNull(DGAdBannerFactory.getClassName(DGAdPlatform.Unity));

        // isImplemented judges a class name: the Unity rewarded-video class is present, the one
        // looked up for Mopub is not.
        assertTrue(DGAdRewardedVideoFactory.isImplemented(DGAdRewardedVideoFactory.getClassName(DGAdPlatform.Unity)));
        assertFalse(DGAdRewardedVideoFactory.isImplemented(DGAdRewardedVideoFactory.getClassName(DGAdPlatform.Mopub)));
    }

    @Test
    public void admobBannerLoadsItsViewAndReportsClicksAndFailures() {
        DGAdBannerCustomEvent banner = DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense);
        // adWidth and adHeight are ints in dp; a 320x50 request matches a standard size exactly.
        banner.loadBanner(mActivity, log(""), extras(UNIT_ID, "banner-unit", "adWidth", 320, "adHeight", 50));
        // Nothing arrives during loadBanner itself; the answer waits on the main looper.
        assertEquals(List.of(), mEvents);
        idle();
        assertEquals(List.of("bannerLoaded 320x50"), mEvents);
        // The first AdMob load also sets the shared initialised flag that setUp clears.
        assertTrue(SDKInitialState.isAdmobInitialized.get());

        mEvents.clear();
        // No idle() runs here, so bannerClicked is reported during performClick itself.
        mLog.loadedView.performClick();
        assertEquals(List.of("bannerClicked"), mEvents);

        // A unit id the network refuses.
        mEvents.clear();
        // The same adapter is reloaded; the refusal arrives on the looper like a success, as
        // ADAPTER_CONFIGURATION_ERROR.
        banner.loadBanner(mActivity, log(""), extras(UNIT_ID, null, "adWidth", 320, "adHeight", 50));
        idle();
        assertEquals(List.of("bannerFailed ADAPTER_CONFIGURATION_ERROR"), mEvents);
    }

    @Test
    public void admobInterstitialLoadsShowsAndIsDismissed() {
        DGAdInterstitialCustomEvent interstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Adsense);
        interstitial.loadInterstitial(mActivity, log(""), extras(UNIT_ID, "interstitial-unit"));
        idle();
        assertEquals(List.of("interstitialLoaded"), mEvents);
        assertTrue(interstitial.isReady());

        interstitial.showInterstitial();
        idle();
        // One idle() delivers both shown and dismissed, with no user action between them.
        assertEquals(List.of("interstitialLoaded", "interstitialShown", "interstitialDismissed"), mEvents);
        // isReady turns true with the loaded event and false again after dismissal, so one load
        // serves one show.
        assertFalse(interstitial.isReady());
    }

    @Test
    public void admobRewardedVideoLoadsShowsAndRewards() {
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Adsense);
        video.loadRewardedVideo(mActivity, log(""), extras(UNIT_ID, "rewarded-unit"));
        idle();
        assertEquals(List.of("loadSuccess"), mEvents);

        video.show();
        idle();
        // A shown AdMob rewarded video reports started, completed and closed in that order after a
        // single idle(); the reward is heard as completed.
        assertEquals(List.of("loadSuccess", "started", "completed", "closed"), mEvents);
    }

    @Test
    public void unityInterstitialInitialisesUnityAdsLoadsAndShows() {
        DGAdInterstitialCustomEvent interstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity);
        interstitial.loadInterstitial(mActivity, log(""), extras("platform_game_id", "1234"));
        // Unity Ads is initialised during loadInterstitial, before any idle(), from
        // platform_game_id.
        assertTrue(UnityAds.isInitialized());
        idle();
        assertEquals(List.of("interstitialLoaded"), mEvents);

        interstitial.showInterstitial();
        idle();
        assertEquals(List.of("interstitialLoaded", "interstitialShown", "interstitialDismissed"), mEvents);
        // Once dismissed, the interstitial is no longer registered with UnityRouter for its
        // placement.
        assertNull(UnityRouter.getListener(UnityInterstitial.DEFAULT_PLACEMENT));
    }

    @Test
    public void unityRewardedVideoLoadsShowsAndRewards() {
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Unity);
        video.loadRewardedVideo(mActivity, log(""), extras("platform_game_id", "1234"));
        idle();
        assertEquals(List.of("loadSuccess"), mEvents);

        video.show();
        idle();
        // The Unity video gives the same four events as AdMob's, so the core sees one event order
        // for both networks.
        assertEquals(List.of("loadSuccess", "started", "completed", "closed"), mEvents);
    }

    @Test
    public void bannerTakesTheFirstStandardSizeThatHoldsTheRequest() {
        int[][] requests = {{320, 50}, {300, 100}, {400, 60}, {728, 90}, {300, 250}};
        // Each request gets a standard size at least as wide and as tall: 300x100 is too tall for
        // 320x50 and lands on 300x250; 400x60 is too wide for 320x50 and 300x250 and lands on
        // 468x60; 300x250 matches exactly.
        String[] expected = {"320x50", "300x250", "468x60", "728x90", "300x250"};
        for (int i = 0; i < requests.length; i++) {
            assertEquals("bannerLoaded " + expected[i], loadBanner(requests[i][0], requests[i][1]));
        }
        // 800 dp is wider than 728, the widest size here, so no size holds it and the load fails.
        assertEquals("bannerFailed ADAPTER_CONFIGURATION_ERROR", loadBanner(800, 90));
    }

    @Test
    public void adaptiveSettingGivesScreenWideBannersExceptTheExactRectangle() throws Exception {
        Bundle metaData = mActivity.getPackageManager()
                .getApplicationInfo(mActivity.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData;
        // The app's manifest meta-data has the adaptive flag off, which the size test above relies
        // on.
        assertFalse(metaData.getBoolean("Admob_AdaptiveBanner"));
        // The shadow exposes the installed package info, so the flag is turned on for this test's
        // process without editing the manifest.
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName())
                .applicationInfo.metaData.putBoolean("Admob_AdaptiveBanner", true);

        // An exact 300x250 request keeps the rectangle even with adaptive banners on.
        assertEquals("bannerLoaded 300x250", loadBanner(300, 250));
        int screenWidth = mActivity.getResources().getConfiguration().screenWidthDp;
        // A request that failed without the flag now becomes a banner as wide as the screen in dp
        // and 50 dp tall.
        assertEquals("bannerLoaded " + screenWidth + "x50", loadBanner(800, 90));
    }

    @Test
    public void missingExtrasAreReportedAtOnce() {
        // adHeight is missing here. Each of the five loads below fails during its own call, since
        // no idle() precedes the assertion.
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense)
                .loadBanner(mActivity, log(""), extras(UNIT_ID, "banner-unit", "adWidth", 320));
        DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Adsense)
                .loadInterstitial(mActivity, log(""), extras());
        DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Adsense)
                .loadRewardedVideo(mActivity, log(""), extras());
        // Unity Ads needs its game id to initialise.
        DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity)
                .loadInterstitial(mActivity, log(""), extras());
        // An empty game id is refused too, but the rewarded video reports
        // ADAPTER_CONFIGURATION_ERROR where the interstitial reported INTERNAL_ERROR for an absent
        // one.
        DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Unity)
                .loadRewardedVideo(mActivity, log(""), extras("platform_game_id", ""));
        assertEquals(List.of("bannerFailed ADAPTER_CONFIGURATION_ERROR",
                "interstitialFailed ADAPTER_CONFIGURATION_ERROR",
                "loadFailure ADAPTER_CONFIGURATION_ERROR",
                "interstitialFailed INTERNAL_ERROR",
                "loadFailure ADAPTER_CONFIGURATION_ERROR"), mEvents);
        // A refused load neither initialises Unity Ads nor leaves a router registration behind.
        assertFalse(UnityAds.isInitialized());
        assertNull(UnityRouter.getListener(UnityInterstitial.DEFAULT_PLACEMENT));
        assertNull(UnityRouter.getListener(UnityRewardedVideo.DEFAULT_PLACEMENT));
    }

    @Test
    public void showBeforeReadyEndsTheShowFlow() {
        // Each is shown before its load is answered. Unity's interstitial only logs.
        DGAdInterstitialCustomEvent admobInterstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Adsense);
        admobInterstitial.loadInterstitial(mActivity, log(""), extras(UNIT_ID, "interstitial-unit"));
        // An AdMob interstitial shown too early reports only interstitialDismissed, which still
        // closes the core's show flow.
        admobInterstitial.showInterstitial();
        DGAdInterstitialCustomEvent unityInterstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity);
        unityInterstitial.loadInterstitial(mActivity, log(""), extras("platform_game_id", "1234"));
        unityInterstitial.showInterstitial();
        DGAdRewardedVideoCustomEvent admobVideo = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Adsense);
        admobVideo.loadRewardedVideo(mActivity, log(""), extras(UNIT_ID, "rewarded-unit"));
        // Both rewarded videos report playbackError VIDEO_NOT_AVAILABLE instead of starting.
        admobVideo.show();
        DGAdRewardedVideoCustomEvent unityVideo = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Unity);
        // Only a zone id is given; Unity Ads was already initialised by the interstitial above,
        // and the expected list shows no load failure for this load.
        unityVideo.loadRewardedVideo(mActivity, log(""), extras("platform_zone_id", "bonus"));
        unityVideo.show();
        assertEquals(List.of("interstitialDismissed", "playbackError VIDEO_NOT_AVAILABLE",
                "playbackError VIDEO_NOT_AVAILABLE"), mEvents);
    }

    @Test
    public void unityRouterHandsEachPlacementItsOwnEvents() {
        DGAdInterstitialCustomEvent interstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity);
        // The prefixes "i " and "r " tell the two logs apart in the shared list.
        interstitial.loadInterstitial(mActivity, log("i "), extras("platform_game_id", "1234"));
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Unity);
        video.loadRewardedVideo(mActivity, log("r "),
                extras("platform_game_id", "1234", "platform_zone_id", "bonus"));
        // With empty extras this still gives bonus: the adapter keeps the zone id from its load.
        assertEquals("bonus", video.sdkPlacementId(extras()));
        idle();
        // Each placement's load reaches only its own adapter's log.
        assertEquals(List.of("i interstitialLoaded", "r loadSuccess"), mEvents);

        mEvents.clear();
        interstitial.showInterstitial();
        idle();
        assertEquals(List.of("i interstitialShown", "i interstitialDismissed"), mEvents);
        // Showing and dismissing the interstitial leaves the video's bonus registration in place.
        assertSame(video, UnityRouter.getListener("bonus"));
    }

    @Test
    public void invalidateLeavesANewerRegistrationForThePlacement() {
        DGAdInterstitialCustomEvent older = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity);
        older.loadInterstitial(mActivity, log("old "), extras("platform_game_id", "1234"));
        DGAdInterstitialCustomEvent newer = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity);
        // Both adapters register for the same default placement, and the newer replaces the older
        // in UnityRouter.
        newer.loadInterstitial(mActivity, log("new "), extras("platform_game_id", "1234"));

        // Invalidating the older adapter keeps the newer one's registration, so only the newer log
        // hears the load below.
        older.onInvalidate();
        assertSame(newer, UnityRouter.getListener(UnityInterstitial.DEFAULT_PLACEMENT));
        idle();
        assertEquals(List.of("new interstitialLoaded"), mEvents);
        newer.onInvalidate();
        assertNull(UnityRouter.getListener(UnityInterstitial.DEFAULT_PLACEMENT));
    }

    @Test
    public void unityErrorsAreIgnoredOnceLoaded() throws Exception {
        DGAdInterstitialCustomEvent interstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity);
        interstitial.loadInterstitial(mActivity, log(""), extras("platform_game_id", "1234"));
        // A Unity error during loading fails the load at once, with INTERNAL_ERROR becoming
        // NETWORK_INVALID_STATE; the loaded event still follows at idle().
        unitySdk().onUnityAdsError(UnityAds.UnityAdsError.INTERNAL_ERROR, "before ready");
        idle();
        // After the load is reported, an SDK error reaches no callback.
        unitySdk().onUnityAdsError(UnityAds.UnityAdsError.INTERNAL_ERROR, "after ready");
        assertEquals(List.of("interstitialFailed NETWORK_INVALID_STATE", "interstitialLoaded"), mEvents);
    }

    @Test
    public void aLostPlacementFailsTheLoadBeforeReadyAndExpiresAfter() throws Exception {
        String placement = UnityInterstitial.DEFAULT_PLACEMENT;
        DGAdInterstitialCustomEvent interstitial = DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Unity);
        interstitial.loadInterstitial(mActivity, log(""), extras("platform_game_id", "1234"));
        // A change to NO_FILL before ready removes the registration during the call, while the
        // failure itself waits for idle().
        unitySdk().onUnityAdsPlacementStateChanged(placement, UnityAds.PlacementState.WAITING, UnityAds.PlacementState.NO_FILL);
        assertNull(UnityRouter.getListener(placement));
        idle();
        assertEquals(List.of("interstitialFailed NO_FILL"), mEvents);

        mEvents.clear();
        // The reload passes no game id, because Unity Ads is initialised already.
        interstitial.loadInterstitial(mActivity, log(""), extras());
        unitySdk().onUnityAdsPlacementStateChanged(placement, UnityAds.PlacementState.READY, UnityAds.PlacementState.DISABLED);
        // No idle() precedes this assertion, so the reload's loaded event and the expiry both come
        // during the calls; DISABLED after READY expires the ad instead of failing it.
        assertEquals(List.of("interstitialLoaded", "interstitialExpired"), mEvents);
    }

    @Test
    public void unityRewardedVideoFinishStates() throws Exception {
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Unity);
        video.loadRewardedVideo(mActivity, log(""), extras("platform_game_id", "1234"));
        idle();
        mEvents.clear();
        String placement = UnityRewardedVideo.DEFAULT_PLACEMENT;
        for (UnityAds.FinishState state : UnityAds.FinishState.values()) {
            // Each finish ends the registration, so each round loads again with empty extras
            // before the finish is sent.
            video.loadRewardedVideo(mActivity, log(state + ": "), extras());
            unitySdk().onUnityAdsFinish(placement, state);
            assertNull(UnityRouter.getListener(placement));
        }
        // ERROR becomes a playback error, SKIPPED closes without completed, COMPLETED rewards and
        // then closes; with no idle() in the loop, all of these come during the calls.
        assertEquals(List.of("ERROR: loadSuccess", "ERROR: playbackError VIDEO_PLAYBACK_ERROR",
                "SKIPPED: loadSuccess", "SKIPPED: closed",
                "COMPLETED: loadSuccess", "COMPLETED: completed", "COMPLETED: closed"), mEvents);
    }

    @Test
    public void errorCodesMapToMediationCodes() {
        assertEquals(DGAdErrorCode.INTERNAL_ERROR, ConvertError.fromAdmob(AdRequest.ERROR_CODE_INTERNAL_ERROR));
        assertEquals(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR, ConvertError.fromAdmob(AdRequest.ERROR_CODE_INVALID_REQUEST));
        assertEquals(DGAdErrorCode.NO_CONNECTION, ConvertError.fromAdmob(AdRequest.ERROR_CODE_NETWORK_ERROR));
        assertEquals(DGAdErrorCode.NETWORK_NO_FILL, ConvertError.fromAdmob(AdRequest.ERROR_CODE_NO_FILL));
        // An AdMob code outside the four known ones, here 99, maps to UNSPECIFIED.
        assertEquals(DGAdErrorCode.UNSPECIFIED, ConvertError.fromAdmob(99));

        assertEquals(DGAdErrorCode.VIDEO_PLAYBACK_ERROR, UnityRouter.UnityAdsUtils.getErrorCode(UnityAds.UnityAdsError.VIDEO_PLAYER_ERROR));
        assertEquals(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR, UnityRouter.UnityAdsUtils.getErrorCode(UnityAds.UnityAdsError.INVALID_ARGUMENT));
        assertEquals(DGAdErrorCode.NETWORK_INVALID_STATE, UnityRouter.UnityAdsUtils.getErrorCode(UnityAds.UnityAdsError.INTERNAL_ERROR));
        // Unity's SHOW_ERROR is reported to the core as no fill.
        assertEquals(DGAdErrorCode.NETWORK_NO_FILL, UnityRouter.UnityAdsUtils.getErrorCode(UnityAds.UnityAdsError.SHOW_ERROR));
    }

    @Test
    public void theGlobalListenerHearsPlaybackAfterInvalidate() {
        // setUp clears this static listener again, so later tests don't hear this one's events.
        DGAdRewardedVideoCustomEvent.setGlobalAdListener(log("global "));
        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(DGAdPlatform.Adsense);
        video.loadRewardedVideo(mActivity, log(""), extras(UNIT_ID, "rewarded-unit"));
        idle();
        video.show();
        // Invalidate runs before idle(), so the playback events arrive after the adapter dropped
        // its own listener and go to the global one; the load had already gone to the adapter's
        // log.
        video.onInvalidate();
        idle();
        assertEquals(List.of("loadSuccess", "global started", "global completed", "global closed"), mEvents);
    }

    /** Loads a fresh AdMob banner of the requested size; answers its event with the loaded size. */
    private String loadBanner(int width, int height) {
        mEvents.clear();
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense)
                .loadBanner(mActivity, log(""), extras(UNIT_ID, "banner-unit", "adWidth", width, "adHeight", height));
        idle();
        // The list was cleared just before, so the first event is the load's answer, success or
        // failure.
        return mEvents.get(0);
    }

    /** A listener that records each callback under the prefix. */
    private AdEventLog log(String prefix) {
        // Replaces mLog, so only the latest log's loadedView stays reachable.
        mLog = new AdEventLog(prefix, mEvents::add);
        return mLog;
    }

    /** The listener Unity Ads was initialised with: UnityRouter's. */
    private static IUnityAdsExtendedListener unitySdk() throws Exception {
        // The SDK keeps the listener it was initialised with in a static field, and calling it
        // injects SDK events. It is null until a load in the current test initialises Unity Ads.
        return (IUnityAdsExtendedListener) getStatic(UnityAds.class, "sListener");
    }

    private static Map<String, Object> extras(Object... keysAndValues) {
        Map<String, Object> extras = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Takes alternating keys and values: extras("adWidth", 320) gives {adWidth=320}. Keys
            // must be Strings and values may be null, as for the refused unit id; an odd count
            // throws ArrayIndexOutOfBoundsException at the last key.
            extras.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, which is where the tests above receive
        // their load and show answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class, not inherited ones;
        // setAccessible lets the test reach private statics.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver works only because the field is static.
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Field.set unwraps a wrapper value such as Boolean when the field is primitive.
        field.set(null, value);
    }
}
