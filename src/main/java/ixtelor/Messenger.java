package ixtelor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Line-based TCP client: each message is one text line sent, and each reply is one line read.
 */
public class Messenger
{
    protected transient Socket tcpSocket = new Socket();
    protected transient BufferedReader inReader = null;
    protected transient PrintWriter outWriter = null;
    protected String host = "192.168.0.12";
    protected int port = 7777;
    protected int connectTimeout = 30000;
    protected int receiveTimeout = 10000;

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    public int getReceiveTimeout()
    {
        return receiveTimeout;
    }

    public void setReceiveTimeout(int receiveTimeout)
    {
        this.receiveTimeout = receiveTimeout;
    }

    public Messenger()
    {
    }

    public Messenger(String host)
    {
        this.host = host;
    }

    public Messenger(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public Messenger(String host, int port, int connectTimeout)
    {
        this.host = host;
        this.port = port;
        this.connectTimeout = connectTimeout;
    }

    public Messenger(String host, int port, int connectTimeout, int receiveTimeout)
    {
        this.host = host;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.receiveTimeout = receiveTimeout;
    }

    /**
     * Create a socket and connect to the server using the defined IP address
     * and port as well as the current connection timeout.
     * <p>
     * Create the BufferedReader and PrintWriter for the socket so that messages
     * can be sent and received.
     *
     * @throws java.io.IOException
     */
    public void connect() throws IOException
    {
        // A Socket cannot connect again once it has tried, even after a failed attempt, so the old
        // one is closed and a fresh one replaces it.
        tcpSocket.close();
        tcpSocket = new Socket();

        // Create a socket then connect to the server.
        tcpSocket.connect(new InetSocketAddress(getHost(), getPort()), getConnectTimeout());

        // Create the input and output streams for IO.
        inReader = new BufferedReader(new InputStreamReader(tcpSocket.getInputStream()));
        outWriter = new PrintWriter(tcpSocket.getOutputStream());
    }

    /**
     * Uses the given timeout for this one connect only. The previous value is restored even if
     * connecting fails.
     */
    public void connect(int connectTimeout) throws IOException
    {
        int originalConnectTimeout = getConnectTimeout();
        try
        {
            setConnectTimeout(connectTimeout);
            connect();
        } finally
        {
            setConnectTimeout(originalConnectTimeout);
        }
    }

    public boolean isConnected()
    {
        return tcpSocket.isConnected() && !tcpSocket.isClosed();
    }

    public void disconnect() throws IOException
    {
        tcpSocket.close();
    }

    /**
     * connect must have been called first, otherwise outWriter is null. println appends the
     * platform line separator.
     */
    public void send(String message) throws IOException
    {
        outWriter.println(message);
        outWriter.flush();
    }

    public String receive() throws IOException
    {
        // The timeout is applied on every call because receive(int) changes it temporarily.
        // readLine returns null when the peer closes the stream, and throws SocketTimeoutException
        // when no line arrives in time.
        tcpSocket.setSoTimeout(getReceiveTimeout());
        return inReader.readLine();
    }

    public String receive(int timeout) throws IOException
    {
        int originalTimeout = getReceiveTimeout();
        setReceiveTimeout(timeout);
        try
        {
            return receive();
        } finally
        {
            setReceiveTimeout(originalTimeout);
        }
    }

    public String query(String message) throws IOException
    {
        return query(message, getReceiveTimeout());
    }

    /**
     * Sends one line and waits for exactly one reply line.
     */
    public String query(String message, int receiveTimeout) throws IOException
    {
        send(message);
        return receive(receiveTimeout);
    }
}
