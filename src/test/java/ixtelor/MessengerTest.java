package ixtelor;

import static org.junit.Assert.*;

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
    public void aReceiveThatTimesOutKeepsTheReceiveTimeout() throws Exception
    {
        StandIn.root();
        Messenger messenger = new Messenger("localhost", 7777, 2000, 10000);
        messenger.connect();
        try
        {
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
