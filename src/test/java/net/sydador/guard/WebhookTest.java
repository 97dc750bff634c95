/*
 * Checks what the plugin posts to its webhook. Before each test an HTTPS server on a free loopback
 * port serves /hook with the key from localhost.p12 and puts every request body into a queue.
 * Tests start the plugin with that URL, trigger op or deop attempts, and take bodies in arrival
 * order, failing if none comes within ten seconds.
 */
package net.sydador.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The webhook posts to an HTTPS receiver on this machine, whose certificate the test JVM trusts. */
class WebhookTest {
    @TempDir
    Path folder;

    /**
     * Filled by the receiver's handler thread and drained by the test thread, so a blocking queue
     * hands bodies across.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private HttpsServer receiver;

    @BeforeEach
    void startReceiver() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream stream = getClass().getResourceAsStream("/localhost.p12")) {
            store.load(stream, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the defaults; only the receiver presents a
        // certificate here.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which started reads back to build the webhook
        // URL.
        receiver = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.setHttpsConfigurator(new HttpsConfigurator(context));
        receiver.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
    }

    @AfterEach
    void stopReceiver() {
        receiver.stop(0);
    }

    private ServerHarness started(String webhookSettings) throws Exception {
        return new ServerHarness(folder, "password: pw\nwebhook:\n  enabled: true\n  url: https://localhost:"
                + receiver.getAddress().getPort() + "/hook\n" + webhookSettings);
    }

    private String received() throws InterruptedException {
        // poll waits up to ten seconds and gives null when nothing came, which fails the test with
        // that message.
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull(body, "no request arrived");
        return body;
    }

    @Test
    void failedOpIsPostedAsTheConfiguredEmbed() throws Exception {
        // Every embed setting is overridden and the description uses all four placeholders, so the
        // whole JSON body can be compared exactly.
        started("  username: Guard Bot\n  embed-title: Operators\n  embed-color: 255\n  footer: Test server\n"
                + "  embed-description: '%sender% tried %action% on %target%: %result%'\n").type("op Steve WRONG");
        assertEquals("{\"username\":\"Guard Bot\",\"embeds\":[{\"title\":\"Operators\",\"description\":"
                + "\"CONSOLE tried OP on Steve: invalid-password\",\"color\":255,\"footer\":{\"text\":\"Test server\"}}]}", received());
    }

    @Test
    void switchesHttpAndQuickRepeatsSendNothing() throws Exception {
        // Deop attempts are off, so the console's wrong deop is not posted; of the two identical
        // wrong ops only the first is expected, the second being a quick repeat.
        ServerHarness server = started("  events:\n    deop-attempts: false\n").type("join Alex");
        server.type("deop Steve WRONG", "op Steve WRONG", "op Steve WRONG");
        assertTrue(received().contains("CONSOLE attempted OP for Steve. Result: invalid-password."));
        // With an http URL, Alex's op must not be sent; the check for no failure warning at the
        // end confirms no request was tried.
        server.set("url: https:", "url: http:");
        server.type("as Alex /op Bob x");
        server.set("url: http:", "url: https:");
        server.set("deop-attempts: false", "deop-attempts: true");
        // The leading spaces matter: set replaces every occurrence, and bare op-attempts: true
        // would also match inside the deop-attempts line just switched on.
        server.set("    op-attempts: true", "    op-attempts: false");
        server.type("as Alex /op Bob x", "as Alex /deop Bob x");
        assertTrue(received().contains("Alex attempted DEOP for Bob. Result: no-permission."));
        // Nothing else may have arrived: not the repeated op, not the http-era op, not the op sent
        // after op attempts were switched off.
        assertTrue(bodies.isEmpty());
        assertFalse(server.said("[AmethystGuard] WARNING: Discord webhook request failed"), "the http URL was tried");
    }

    @Test
    void requestsPerSecondAreCapped() throws Exception {
        // With one request a second allowed, the console's op is sent and Alex's op in the same
        // second is dropped; had it been delayed instead, the next body would be Alex's OP, not
        // his DEOP.
        ServerHarness server = started("  max-requests-per-second: 1\n").type("join Alex");
        server.type("op Steve WRONG", "as Alex /op Bob x");
        assertTrue(received().contains("CONSOLE attempted OP"));
        // After a full second the cap lets the next request through.
        Thread.sleep(1000);
        server.type("as Alex /deop Bob x");
        assertTrue(received().contains("Alex attempted DEOP"));
    }
}
