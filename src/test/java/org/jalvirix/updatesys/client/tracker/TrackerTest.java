/*
 * Tests that a JDUpdateClient reports its package download to the server's track log and that an
 * item it cannot send stays queued. After a download the queue must be empty. With the server
 * stopped, a queued traffic log entry must survive runTrack, and a new client on the same working
 * directory must read that item first.
 */
package org.jalvirix.updatesys.client.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.fenreto.update.JDUpdateClient;
import org.jalvirix.updatesys.ServerTestSupport;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.transport.exchange.TrackDataItem;
import org.jalvirix.updatesys.transport.exchange.TrackDataType;
import org.jalvirix.updatesys.transport.exchange.TrafficLog;
import org.junit.Test;

public class TrackerTest extends ServerTestSupport {

    private JDUpdateClient client(final File wd) throws Exception {
        return new JDUpdateClient(setupWithKey("app", wd, server.getPublicKey(), server.getBaseUrl()), new ImplBuilder());
    }

    @Test
    public void downloadsAreTrackedAndKeptUntilTheServerConfirms() throws Exception {
        revision("app", 1, "a.txt", "one");
        final File wd = tmp.newFolder("wd");
        final JDUpdateClient client = client(wd);
        client.runUpdateCheck();
        client.createPackage();
        client.runPackageDownload(null);
        final String log = read(new File(repo, "app/track.log"));
        // The server's track.log must hold an OK status and the text /m.
        assertTrue(log, log.contains("\"status\":\"OK\"") && log.contains("/m"));
        assertNull("all sent", client.getTracker().getNextTrackDataItem());

        // With the server stopped, runTrack cannot deliver the item; building a new client on the
        // same directory shows the item was stored on disk, not only held in memory.
        server.stop();
        final TrackDataItem item = new TrackDataItem(new TrafficLog("http://127.0.0.1:1/package"), TrackDataType.TRAFFIC_LOG);
        client.getTracker().putNextTrackDataItem(item);
        client.getTracker().runTrack();
        assertEquals("kept in the track config", item.getId(), client(wd).getTracker().getNextTrackDataItem().getId());
    }
}
