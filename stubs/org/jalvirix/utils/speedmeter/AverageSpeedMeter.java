package org.jalvirix.utils.speedmeter;

import java.util.ArrayDeque;

/**
 * Stand-in for the library's averaging speed meter: keeps the newest samples within a time
 * window and reports their average speed in KiB per second.
 */
public class AverageSpeedMeter {

    private final long               windowMicros;
    private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>();
    private long                     bytes   = 0;
    private long                     micros  = 0;

    public AverageSpeedMeter(final int windowMillis) {
        this.windowMicros = windowMillis * 1000L;
    }

    /**
     * Adds a sample, then drops the oldest while the samples span more than the window (the
     * newest sample always stays).
     */
    public synchronized void putSpeedMeter(final long bytes, final long timeMicros) {
        this.samples.addLast(new long[] { bytes, timeMicros });
        this.bytes += bytes;
        this.micros += timeMicros;
        while (this.micros > this.windowMicros && this.samples.size() > 1) {
            final long[] oldest = this.samples.removeFirst();
            this.bytes -= oldest[0];
            this.micros -= oldest[1];
        }
    }

    /**
     * KiB per second over the kept samples; 0 while no time was measured.
     */
    public synchronized long getSpeedMeter() {
        if (this.micros <= 0) {
            return 0;
        }
        return (long) (this.bytes / (this.micros / 1000000d) / 1024);
    }
}
