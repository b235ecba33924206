/*
 * Mirrors a local file or directory tree onto an FTP server over one persistent Apache Commons Net
 * connection, and can empty a remote directory tree. Connect must succeed before Send or
 * deleteDirectory. Both of those steer the client's current working directory, the state they
 * share: Send enters the target directory, and each recursive call moves back up with
 * changeToParentDirectory. sendSingleFile streams one file in 2048-byte blocks into the current
 * directory, notifying observers through a ProgressInfo made anew for each file, then waits for
 * the server's final reply.
 */
package ixtelor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTP_FileSender extends Observable
{
    private FTPClient client;
    private String m_host;
    private String m_username;
    private String m_password;
    private ProgressInfo progInfo;

    FTP_FileSender(String host, String username, String password) throws Exception
    {
        m_host = host;
        m_username = username;
        m_password = password;
        client = new FTPClient();
        // The 15000 ms default timeout takes effect on the socket opened later by Connect.
        client.setDefaultTimeout(15000);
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

    public boolean isConnected()
    {
        return client.isConnected();
    }

    @Override
    public synchronized void setChanged()
    {
        super.setChanged();
    }

    public void Connect() throws IOException
    {
        client.connect(m_host);
        // A TCP connection can succeed even when the server's greeting is a refusal, so the reply
        // code is checked before logging in.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
        {
            throw new IOException("Failed to create FTP connection.");
        }
        if (!client.login(m_username, m_password))
        {
            throw new IOException("Failed to login to FTP server.");
        }
        // Binary type and passive mode are set after login; in passive mode the client opens each
        // data connection to the server.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // Use passive mode.
        client.enterLocalPassiveMode();
    }

    public void Disconnect() throws IOException
    {
        client.disconnect();
    }

    public void Send(File fileToSend, String remotePath) throws IOException
    {
        // Paths are used relative to the current working directory, so "/fw" becomes "fw".
        if (remotePath.startsWith("/")) remotePath = remotePath.substring(1);
        // If entering the directory fails, it is created and then entered; the working directory
        // stays inside remotePath after Send returns, so the caller carries on from there.
        if (!client.changeWorkingDirectory(remotePath))
        {
            if (!client.makeDirectory(remotePath))
            {
                throw new IOException("Cannot create directory on FTP server.");
            }
            client.changeWorkingDirectory(remotePath);
        }

        if (!fileToSend.isDirectory())
        {
            // fileToSend is not a directory, so only send this file.
            sendSingleFile(fileToSend);
            return;
        }
        // fileToSend is a directory so send it's sub-items.
        File fileList[] = fileToSend.listFiles();
        if (fileList == null) return;
        // Files at this level go first, while the working directory is still this one, and
        // subdirectories follow.
        for (int i = 0; i < fileList.length; i++)
        {
            if (!fileList[i].isDirectory())
            {
                sendSingleFile(fileList[i]);
            }
        }
        for (int i = 0; i < fileList.length; i++)
        {
            if (fileList[i].isDirectory())
            {
                // The recursive call enters the child by its bare name, relative to here, and
                // changeToParentDirectory then restores this level for the next sibling.
                Send(fileList[i], fileList[i].getName());
                client.changeToParentDirectory();
            }
        }
    }

    private void sendSingleFile(File fileToSend) throws IOException
    {
        if (fileToSend.isDirectory()) return;
        progInfo = new ProgressInfo();
        int buffSize = 2048;
        // storeFileStream returns null when the server refuses to open the transfer.
        OutputStream os = client.storeFileStream(fileToSend.getName());
        if (os == null)
        {
            throw new IOException("FTP file upload could not be completed.");
        }

        FileInputStream is = new FileInputStream(fileToSend);
        byte[] buf = new byte[buffSize];
        if (fileToSend.length() == 0)
        {
            os.write(buf, 0, 1);
        } else
        {
            int numBytes;
            progInfo.setMaxValue(fileToSend.length());
            progInfo.setCurrentTask(fileToSend.getName());
            while ((numBytes = is.read(buf)) > 0)
            {
                os.write(buf, 0, numBytes);
                progInfo.incrementProgress(numBytes);
                setChanged();
                notifyObservers(progInfo);
            }
        }
        // The data stream must be closed before completePendingCommand, since the server sends the
        // final reply only after the data connection ends.
        os.close();
        is.close();
        try
        {
            // Short pause before completePendingCommand().
            Thread.sleep(100);
        } catch (InterruptedException ex)
        {
        }

        boolean complete = false;
        int retries = 3;
        // Up to three attempts are made. A socket timeout retries, while a negative reply fails
        // the upload at once, and so does running out of attempts.
        while (!complete && (retries-- > 0))
        {
            try
            {
                if (client.completePendingCommand())
                {
                    complete = true;
                } else
                {
                    Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, "FTP file upload could not be completed.");
                    break;
                }
            } catch (SocketTimeoutException ex)
            {
                // Socket timeouts are ignored; the command is retried until
                // the retries run out.
            }
        }
        if (!complete)
        {
            throw new IOException("FTP file upload could not be completed.");
        }

        // Observers see the file as finished only after the server has confirmed the upload; every
        // failure above ends in an exception to the caller instead.
        progInfo.setFinished();
        setChanged();
        notifyObservers(progInfo);
    }

    public void deleteDirectory(String directoryPathToDelete) throws IOException
    {
        client.initiateListParsing("ixtelor.NET_OS_FTPEntryParser", directoryPathToDelete);

        // The listing is taken before changing into the directory, so the path is resolved
        // relative to the current working directory.
        FTPFile FtpFileList[] = client.listFiles(directoryPathToDelete);

        if (!client.changeWorkingDirectory(directoryPathToDelete))
        {
            throw new IOException("Cannot change directory to: " + directoryPathToDelete);
        }

        if (FtpFileList.length > 0 && FtpFileList != null)
        {
            // Entries are deleted by bare name, which works because the working directory is now
            // the listed directory; files go before subdirectories.
            for (int i = 0; i < FtpFileList.length; i++)
            {
                if (!FtpFileList[i].isDirectory())
                {
                    client.deleteFile(FtpFileList[i].getName());
                }
            }
            for (int i = 0; i < FtpFileList.length; i++)
            {
                if (FtpFileList[i].isDirectory())
                {
                    // Each subdirectory is emptied by the recursive call, which leaves the working
                    // directory inside it, so the code moves back up before removeDirectory
                    // deletes the now-empty child. The top directory is only emptied, not removed,
                    // and stays the working directory.
                    deleteDirectory(FtpFileList[i].getName());
                    if (!client.changeToParentDirectory())
                    {
                        throw new IOException("Cannot change directory to: " + directoryPathToDelete);
                    }
                    client.removeDirectory(FtpFileList[i].getName());
                }
            }
        }
    }
}
