/*
 * Runs TCPServer and TCPClient over loopback, each on its own thread, and checks how lines are
 * routed between them. Each test uses its own fixed port (47311, 47312 or 47313) so that servers
 * from other tests cannot collide. Received lines go into CopyOnWriteArrayLists because listener
 * callbacks arrive on the socket threads while the test thread reads the lists.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TCPTest {
    private static TCPClient client(int port, List<String> received) {
        TCPClient client = new TCPClient("127.0.0.1", port);
        // The client listener gets three values, and only the message text is kept.
        client.setMessageRecievedListener((id, message, guid) -> received.add(message));
        // run blocks while the connection lasts, so each client gets its own thread.
        new Thread(client::run).start();
        return client;
    }

    /** Sends until the line shows up, since a client takes its writer only once running. */
    private static void sendUntil(TCPClient client, String line, BooleanSupplier arrived) throws InterruptedException {
        // Tries up to 100 times at 50 ms, about five seconds. Receivers may get the line more than
        // once, so checks use contains.
        for (int i = 0; i < 100 && !arrived.getAsBoolean(); i++) {
            client.sendMessage(line);
            Thread.sleep(50);
        }
        assertTrue(arrived.getAsBoolean());
    }

    @Test
    public void autoBroadcastRelaysToTheOtherClientsOnly() throws Exception {
        TCPServer server = new TCPServer(47311);
        server.setAutoBroadcast(true);
        List<String> heard = new CopyOnWriteArrayList<>();
        server.setMessageRecievedListener((message, guid) -> heard.add(message));
        new Thread(server::run).start();

        List<String> atA = new CopyOnWriteArrayList<>();
        List<String> atB = new CopyOnWriteArrayList<>();
        TCPClient a = client(47311, atA);
        // Client b is needed only as a receiver, so only its list is kept.
        client(47311, atB);
        sendUntil(a, "hello b", () -> atB.contains("hello b"));
        // Under auto-broadcast, the sender does not get its own line back, yet the server's
        // listener still hears it.
        assertTrue(atA.isEmpty());
        assertTrue(heard.contains("hello b"));
        server.disconnect();
    }

    @Test
    public void withoutBroadcastTheListenerGetsTrimmedLinesAndServerSendsToOne() throws Exception {
        TCPServer server = new TCPServer(47312);
        List<String> heard = new CopyOnWriteArrayList<>();
        List<String> senders = new CopyOnWriteArrayList<>();
        server.setMessageRecievedListener((message, guid) -> {
            heard.add(message);
            senders.add(guid);
        });
        new Thread(server::run).start();

        List<String> atA = new CopyOnWriteArrayList<>();
        List<String> atB = new CopyOnWriteArrayList<>();
        TCPClient a = client(47312, atA);
        TCPClient b = client(47312, atB);
        sendUntil(b, "from b", () -> heard.contains("from b"));
        // The line arrives at the listener trimmed, so "  ping  " is looked up as "ping".
        sendUntil(a, "  ping  ", () -> heard.contains("ping"));
        assertTrue(atB.isEmpty());

        // the server itself answers a alone, and does not hear itself
        server.broadcastMessage("pong", "server", senders.get(heard.indexOf("ping")));
        Host.idleUntil(() -> atA.contains("pong"));
        // The pause gives any stray delivery to b time to arrive before its list is checked for
        // emptiness.
        Thread.sleep(200);
        assertTrue(atB.isEmpty());
        assertFalse(heard.contains("pong"));
        server.disconnect();
    }

    @Test
    public void runOnAPortInUseEndsWithABadSocket() throws Exception {
        // Holding port 47313 open makes the server's bind fail. run then returns on the test
        // thread with getBadSocket true.
        try (ServerSocket taken = new ServerSocket(47313)) {
            TCPServer server = new TCPServer(47313);
            server.run();
            assertTrue(server.getBadSocket());
        }
    }
}
