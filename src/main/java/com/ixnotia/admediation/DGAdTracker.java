/*
 * Turns ad analytics counts into MeltenoUserTrack events on a timer. setEnableTrack toggles
 * analytics and starts or stops the timer, and setIntervalMills restarts the timer while tracking
 * is on. stopCollect always runs before startCollect, so at most one timer is held. On each tick,
 * onCollect takes a snapshot from DGAdAnalytics, walks the per-platform counters under each
 * placement and then the per-placement request counts. It sends every positive count along with
 * ids that parseId cuts from the keys.
 */
package com.ixnotia.admediation;

import com.degoo.diguogameshow.MeltenoUserTrack;
import com.ixnotia.admediation.analytics.DGAdAnalytics;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that periodically sends ad analytics counts to MeltenoUserTrack while tracking is
 * enabled.
 */
public class DGAdTracker {
    /**
     * Created lazily. getInstance is synchronized so that concurrent first calls share one
     * instance.
     */
    static private DGAdTracker mInstance = null;

    /**
     * 1000 * 60 = 60000 ms.
     */
    private static final long sIntervalMills = 1000 * 60;   // 1 minute

    static public synchronized DGAdTracker getInstance() {
        if( mInstance == null ) {
            mInstance = new DGAdTracker();
        }

        return mInstance;
    }

    private DGAdTimer mTimer = null;
    private boolean mEnableTrack = false;
    /**
     * A value of zero or less makes startCollect skip creating a timer, so nothing is sent.
     */
    private long mIntervalMills = sIntervalMills;

    public boolean isEnableTrack() {
        return mEnableTrack;
    }

    /**
     * The analytics flag is forwarded on every call, but the timer is rebuilt only when the value
     * changes. Turning tracking off stops the timer without starting a new one.
     */
    public void setEnableTrack( boolean enable ) {
        DGAdAnalytics.getInstance().setAllowAnalysis(enable);

        if( mEnableTrack != enable ) {
            mEnableTrack = enable;

            stopCollect();

            if( mEnableTrack ) {
                startCollect();
            }
        }
    }

    public long getIntervalMills() {
        return mIntervalMills;
    }

    /**
     * Example: setting 30000 while enabled stops the old timer and starts one with 30000, while
     * setting 0 stops it and starts none. While disabled, the value is only stored for the next
     * start.
     */
    public void setIntervalMills( long intervalMills ) {
        if( mIntervalMills != intervalMills ) {
            mIntervalMills = intervalMills;

            if( mEnableTrack ) {
                stopCollect();
                startCollect();
            }
        }
    }

    /**
     * Returns the text before the last underscore, so "main_banner_2" gives "main_banner". A key
     * without an underscore gives null, which is passed to traceAdEcpm unchanged.
     */
    String parseId(String placementOrPlatformOrNetwork) {
        final int index = placementOrPlatformOrNetwork.lastIndexOf('_');
        if( -1 != index ) {
            return placementOrPlatformOrNetwork.substring(0, index);
        }

        return null;
    }

    void onCollect() {
        DGAdLog.d("onCollect");
        // An empty snapshot means there is nothing to send this tick.
        JSONObject data = DGAdAnalytics.getInstance().collectData(true);
        if( data.length() == 0 ) {
            DGAdLog.d("onCollect no data");
            return;
        }

        DGAdLog.d("onCollect....");
        try {
            // Expected shape: platforms maps a placement key to platform keys, each holding an
            // object of counters.
            if( !data.isNull("platforms") ) {
                JSONObject platforms = data.getJSONObject("platforms");
                Iterator<String> placementsKeys = platforms.keys();
                while (placementsKeys.hasNext()) {
                    String placementKey = placementsKeys.next();
                    String placementId = parseId(placementKey);
                    JSONObject placementPlatforms = platforms.getJSONObject(placementKey);
                    Iterator<String> platformKeys = placementPlatforms.keys();
                    while (platformKeys.hasNext()) {
                        final String platformKey = platformKeys.next();
                        final String platformId = parseId(platformKey);
                        JSONObject platform = placementPlatforms.getJSONObject(platformKey);
                        // Each counter is sent as its own event, and missing, null or non-positive
                        // counts are skipped. For example, clicks 3 with impressions 0 produces a
                        // single clicks event with count 3.
                        if( !platform.isNull("clicks") ) {
                            int count = platform.getInt("clicks");
                            if( count > 0 ) {
                                DGAdLog.d("traceAdEcpm:clicks;placement:%s;platform:%s;count:%d", placementKey, platformKey, count);
                                MeltenoUserTrack.traceAdEcpm("clicks", placementId, placementKey, platformId, platformKey, count);
                            }
                        }

                        if( !platform.isNull("impressions") ) {
                            int count = platform.getInt("impressions");
                            if( count > 0 ) {
                                DGAdLog.d("traceAdEcpm:impressions;placement:%s;platform:%s;count:%d", placementKey, platformKey, count);
                                MeltenoUserTrack.traceAdEcpm("impressions", placementId, placementKey, platformId, platformKey, count);
                            }
                        }

                        if( !platform.isNull("sdk_requests") ) {
                            int count = platform.getInt("sdk_requests");
                            if( count > 0 ) {
                                DGAdLog.d("traceAdEcpm:sdk_requests;placement:%s;platform:%s;count:%d", placementKey, platformKey, count);
                                MeltenoUserTrack.traceAdEcpm("sdk_requests", placementId, placementKey, platformId, platformKey, count);
                            }
                        }

                        if( !platform.isNull("filled_requests") ) {
                            int count = platform.getInt("filled_requests");
                            if( count > 0 ) {
                                DGAdLog.d("traceAdEcpm:filled_requests;placement:%s;platform:%s;count:%d", placementKey, platformKey, count);
                                MeltenoUserTrack.traceAdEcpm("filled_requests", placementId, placementKey, platformId, platformKey, count);
                            }
                        }
                    }
                }
            }
        } catch(JSONException e) {
            DGAdLog.e(e.getMessage());
        }
        // This is a separate try, so a malformed platforms section stops only that walk, at its
        // first bad entry; placement requests are still sent.
        try {
            if( !data.isNull("placements") ) {
                JSONObject placements = data.getJSONObject("placements");
                Iterator<String> placementKeys = placements.keys();
                while( placementKeys.hasNext() ) {
                    String placementKey = placementKeys.next();
                    String placementId = parseId(placementKey);

                    JSONObject placement = placements.getJSONObject(placementKey);
                    if( !placement.isNull("requests") ) {
                        final int count = placement.getInt("requests");
                        if( count > 0 ) {
                            DGAdLog.d("traceAdEcpm:requests:%d", count);
                            // Placement-level requests carry an empty platform id and key.
                            MeltenoUserTrack.traceAdEcpm("requests", placementId, placementKey, "","", count);
                        }
                    }
                }
            }
        } catch(JSONException e) {
            DGAdLog.e(e.getMessage());
        }
    }

    /**
     * Creates nothing when the interval is zero or less. Otherwise it builds a DGAdTimer with
     * mIntervalMills that calls onCollect, then starts it with scheduleNow.
     */
    void startCollect() {
        if( mIntervalMills > 0 ) {
            DGAdLog.d("startCollect");
            mTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onCollect();
                }
            }, mIntervalMills, true);
            mTimer.scheduleNow();
        }
    }

    /**
     * Invalidates and drops the current timer. When no timer is held, it only logs.
     */
    void stopCollect() {
        DGAdLog.d("stopCollect");
        if( mTimer != null ) {
            mTimer.invalidate();
            mTimer = null;
        }
    }
}
