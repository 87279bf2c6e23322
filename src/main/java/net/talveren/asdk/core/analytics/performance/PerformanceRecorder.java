/*
 * A no-op recorder: every method ignores its input and both factories return null, so code written
 * against it runs with performance logging off. PerformanceManager overrides all four methods to
 * write logs.
 */
package net.talveren.asdk.core.analytics.performance;

import android.content.Context;

public class PerformanceRecorder {
	public PerformanceRecorder(Context context) {
	    // do nothing.
	}
	
    public PerformanceData createData(AnalyticsEvents.ScreenType screenType) {
        return null;
    }
    
    public PerformanceData createOffsetData(AnalyticsEvents.ScreenType screenType, int offset) {
        return null;
    }
    
    public void flush(PerformanceData data) {
        // do nothing.
    }
    
    public void record(PerformanceData data, String eventName) {
        // do nothing.
    }
}
