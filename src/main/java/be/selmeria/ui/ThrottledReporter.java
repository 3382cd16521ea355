package be.selmeria.ui;

import com.crashlytics.android.Crashlytics;

public class ThrottledReporter {
	private final long intervalMillis;
	private long lastReportTime = 0;

	public ThrottledReporter(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public void report(Exception e) {
		long now = System.currentTimeMillis();
		// lastReportTime moves only on a report, so at most one exception per intervalMillis is
		// reported while they keep coming.
		if (lastReportTime + intervalMillis <= now) {
			Crashlytics.logException(e);
			lastReportTime = now;
		}
	}
}
