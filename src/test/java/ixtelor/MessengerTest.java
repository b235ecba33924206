/*
 * Exercises Messenger against the echo port 7777 that StandIn.root() serves: a query returns the
 * echoed line, a refused connect can be retried, and a read timeout leaves the receive timeout
 * unchanged.
 */
package ixtelor;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class MessengerTest
{
    @Test
    public void queryGetsThePeersReplyLine() throws Exception
    {
        StandIn.root();
        Messenger messenger = new Messenger("localhost");
        messenger.connect(2000);
        assertEquals("HELLO", messenger.query("HELLO"));
        messenger.disconnect();
    }

    @Test
    public void aConnectCanBeRetriedAfterARefusal() throws Exception
    {
        StandIn.root();
        int closedPort;
        // Binds an ephemeral port and closes it at once, leaving a port number expected to refuse
        // connections.
        try (ServerSocket unused = new ServerSocket(0))
        {
            closedPort = unused.getLocalPort();
        }
        Messenger messenger = new Messenger("localhost", closedPort, 2000);
        try
        {
            messenger.connect();
            fail("connected to a closed port");
        } catch (IOException expected)
        {
        }
        // The same instance is reused after the failed connect; the new port is expected to apply
        // to the next connect.
        messenger.setPort(7777);
        messenger.connect();
        assertEquals("AGAIN", messenger.query("AGAIN"));
        messenger.disconnect();
    }

    @Test
    public void aReceiveThatTimesOutKeepsTheReceiveTimeout() throws Exception
    {
        StandIn.root();
        Messenger messenger = new Messenger("localhost", 7777, 2000, 10000);
        messenger.connect();
        try
        {
            // Nothing is sent, so the echo port stays silent and the 200 ms read times out; 10000
            // must still be the receive timeout afterwards.
            messenger.receive(200);
            fail("a line arrived that nobody sent");
        } catch (SocketTimeoutException expected)
        {
            assertEquals(10000, messenger.getReceiveTimeout());
        } finally
        {
            messenger.disconnect();
        }
    }
}
