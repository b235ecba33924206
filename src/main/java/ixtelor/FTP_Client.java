/*
 * Uploads the contents of a local directory tree to an FTP server through java.net URL
 * connections, opening one connection per file. Send walks the tree recursively, builds each
 * target URL with makeURL and streams the file in 2048-byte blocks. After each block it notifies
 * observers with a ProgressInfo, and a new ProgressInfo is made for each file. A failure on one
 * file is logged and reported through the same notification, and the walk goes on with the next
 * file.
 */
package ixtelor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTP_Client extends Observable
{
    private String m_host;
    private String m_username;
    private String m_password;
    private ProgressInfo progInfo;

    FTP_Client(String host, String username, String password)
    {
        m_host = host;
        m_username = username;
        m_password = password;
    }

    public String getHost()
    {
        return m_host;
    }

    public void setHost(String host)
    {
        m_host = host;
    }

    public String getUsername()
    {
        return m_username;
    }

    public void setUsername(String username)
    {
        m_username = username;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    @Override
    public synchronized void setChanged()
    {
        super.setChanged();
    }

    public void Send(File fileToSend, String path)
    {
        int buffSize = 2048;
        // listFiles returns null when fileToSend is not a directory or cannot be read, so passing
        // a single file sends nothing.
        File fileList[] = fileToSend.listFiles();
        if (fileList == null) return;
        for (int i = 0; i < fileList.length; i++)
        {
            if (fileList[i].isDirectory())
            {
                // The remote path grows by one segment per level, e.g. "/fw" with a subdirectory
                // "boot" becomes "/fw/boot".
                Send(fileList[i], path + "/" + fileList[i].getName());
            } else
            {
                try
                {
                    progInfo = new ProgressInfo();
                    URL url = makeURL(fileList[i].getName(), path);
                    URLConnection urlc = url.openConnection();
                    // The 5000 ms limit covers only opening the connection, not the transfer that
                    // follows.
                    urlc.setConnectTimeout(5000);
                    OutputStream os = urlc.getOutputStream();
                    FileInputStream is = new FileInputStream(fileList[i]);
                    byte[] buf = new byte[buffSize];
                    if (fileList[i].length() == 0)
                    {
                        os.write(buf, 0, 1);
                    } else
                    {
                        int numBytes;
                        progInfo.setMaxValue(fileList[i].length());
                        progInfo.setCurrentTask(fileList[i].getName());
                        while ((numBytes = is.read(buf)) > 0)
                        {
                            os.write(buf, 0, numBytes);
                            progInfo.incrementProgress(numBytes);
                            // Observable delivers to observers only when the changed flag is set,
                            // and notifyObservers clears it, so each notification needs its own
                            // setChanged.
                            setChanged();
                            notifyObservers(progInfo);
                        }
                    }
                    os.close();
                    is.close();
                    setChanged();
                    progInfo.setFinished();
                    notifyObservers(progInfo);
                } catch (IOException ex)
                {
                    Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                    // Observers receive the error on the same object, so any progress counted
                    // before the failure stays in it; the loop then moves on to the next file.
                    progInfo.setError("Error occurred while attempting to send firmware files.");
                    setChanged();
                    notifyObservers(progInfo);
                }
            }
        }
    }

    protected URL makeURL(String targetfile, String serverPath) throws MalformedURLException
    {
        // A null username gives an anonymous URL without credentials, and ";type=i" asks the FTP
        // URL handler for binary (image) transfer.
        if (m_username == null)
        {
            return new URL("ftp://" + m_host + serverPath + "/" + targetfile + ";type=i");
        } else
        {
            return new URL("ftp://" + m_username + ":" + m_password + "@" + m_host + serverPath + "/" + targetfile + ";type=i");
        }
    }
}
