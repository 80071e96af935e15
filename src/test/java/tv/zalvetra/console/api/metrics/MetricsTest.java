/*
 * Robolectric tests of the OuyaMetrics client from getInstance, talking to a MetricsService
 * registered in a ConsoleHost under the framework package. They check that metrics logged before
 * the bind are queued and delivered in order, that a disconnect makes the next metric bind again,
 * that a queued metric is dropped if the service goes away before it runs, and that after shutdown
 * metrics wait for the next init. received() flattens what the service got into
 * category:message[:level] strings so lists can be compared in one assertion.
 */
package tv.zalvetra.console.api.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.RemoteBinder;
import tv.zalvetra.console.host.ConsoleHost;
import tv.zalvetra.console.internal.IMetricsService;
import tv.zalvetra.console.service.metrics.MetricsService;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    private final OuyaMetrics metrics = OuyaMetrics.getInstance();
    /**
     * Intent naming the framework's metrics service; tests use it to point the bind at other
     * binders.
     */
    private final Intent intent = new Intent().setClassName(ConsoleHost.FRAMEWORK_PACKAGE, MetricsService.class.getName());
    private ConsoleHost host;
    private MetricsService service;

    @Before
    public void setUp() {
        host = new ConsoleHost();
        service = host.registerService(ConsoleHost.FRAMEWORK_PACKAGE, MetricsService.class);
    }

    @After
    public void tearDown() {
        // The client is a process-wide singleton: flush what a test left queued, then disconnect.
        metrics.shutdown();
        metrics.onServiceConnected(null, service.onBind(intent));
        metrics.onServiceDisconnected(null);
    }

    /** Hands out the stand-in's binder as another process would see it: only through its Proxy. */
    private void serveRemotely() {
        // Wrapping the service binder in RemoteBinder means the client cannot reach the service
        // object directly, so every call is marshalled through the interface's Proxy.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                new RemoteBinder(service.onBind(intent)));
    }

    private List<String> received() {
        List<String> all = new ArrayList<>();
        for (MetricsService.Metric m : service.received) {
            // Only the "level" int is read from meta. A metric with null meta gets no third part,
            // as in "ui:menu".
            all.add(m.category + ":" + m.message + (m.meta != null ? ":" + m.meta.getInt("level") : ""));
        }
        return all;
    }

    @Test
    public void metricsQueueUntilConnectedThenGoStraightThrough() throws Exception {
        serveRemotely();
        Bundle meta = new Bundle();
        meta.putInt("level", 3);
        metrics.init(host.app);
        metrics.logMetric("started", "game", meta);
        metrics.logMetric("menu", "ui", null);
        // Nothing reaches the service until the host runs the bind.
        assertTrue(service.received.isEmpty());

        assertTrue(host.runUntil(() -> service.received.size() == 2));
        // Logged after the connection, this one must arrive third, after the two queued metrics.
        metrics.logMetric("quit", "game", null);

        assertEquals(List.of("game:started:3", "ui:menu", "game:quit"), received());
    }

    @Test
    public void afterADisconnectTheNextMetricBindsAgain() throws Exception {
        metrics.init(host.app);
        host.runUntil(() -> true);
        // The bind count read after this disconnect is the baseline; logging one metric must add
        // exactly one bind.
        metrics.onServiceDisconnected(null);
        int binds = shadowOf(host.app).getBoundServiceConnections().size();

        metrics.logMetric("again", "game", null);

        assertEquals(binds + 1, shadowOf(host.app).getBoundServiceConnections().size());
        assertTrue(host.runUntil(() -> service.received.size() == 1));
    }

    @Test
    public void queuedMetricIsDroppedWhenTheServiceWentAwayBeforeItRan() throws Exception {
        final List<String> got = new ArrayList<>();
        // Records the message, then disconnects the client while still handling it, so the second
        // queued metric finds no service and is never delivered.
        IMetricsService.MetricsServiceStub dying = new IMetricsService.MetricsServiceStub() {
            @Override
            public void logMetric(String message, String category, Bundle meta) {
                got.add(message);
                metrics.onServiceDisconnected(null);
            }
        };
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), dying);
        metrics.init(host.app);
        metrics.logMetric("first", "game", null);
        metrics.logMetric("second", "game", null);
        host.runUntil(() -> true);
        assertEquals(List.of("first"), got);

        // The dropped metric is not sent on the next connection.
        metrics.onServiceConnected(intent.getComponent(), service.onBind(intent));
        assertTrue(service.received.isEmpty());
    }

    @Test
    public void shutdownUnbindsAndLaterMetricsWaitForTheNextInit() throws Exception {
        metrics.init(host.app);
        host.runUntil(() -> true);
        metrics.shutdown();
        // shutdown leaves exactly one unbound connection.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        int binds = shadowOf(host.app).getBoundServiceConnections().size();

        metrics.logMetric("late", "game", null);

        // A metric logged after shutdown starts no bind and reaches nothing; the next init is what
        // delivers it.
        assertEquals(binds, shadowOf(host.app).getBoundServiceConnections().size());
        assertTrue(service.received.isEmpty());
        metrics.init(host.app);
        assertTrue(host.runUntil(() -> service.received.size() == 1));
    }
}
