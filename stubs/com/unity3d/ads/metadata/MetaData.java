// Stand-in for Unity Ads 3.x (not served here): settings handed to the SDK; commit keeps them for
// the process.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> sCommitted = new HashMap<>();

    private final Map<String, Object> mValues = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        mValues.put(key, value);
    }

    public void commit() {
        sCommitted.putAll(mValues);
    }
}
