/*
 * Checks FTP_Client uploading a local folder tree to the FTP server that StandIn.root() runs and
 * empties. The send helper keeps each error ProgressInfo the client notifies, and folder writes
 * each file with its own relative path as content, so an upload is checked by reading the files
 * back.
 */
package ixtelor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FTP_ClientTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<ProgressInfo> m_errors = new ArrayList<>();

    private void send(File folder, String path)
    {
        FTP_Client client = new FTP_Client("localhost", "ftp", "ftp");
        client.addObserver((o, arg) ->
        {
            // Only error notices are kept, so an empty list means no failure was reported.
            if (((ProgressInfo) arg).isError()) m_errors.add((ProgressInfo) arg);
        });
        client.Send(folder, path);
    }

    private File folder(String... names) throws Exception
    {
        File folder = tmp.newFolder();
        for (String name : names)
        {
            File file = new File(folder, name);
            // A nested name such as "web/img/c.txt" needs its folders made before the write.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), name);
        }
        return folder;
    }

    @Test
    public void sendsAFoldersFilesWithSubfoldersUnderPath() throws Exception
    {
        File module = StandIn.root();
        new File(module, "up/web/img").mkdirs();

        send(folder("a.txt", "web/b.txt", "web/img/c.txt"), "/up");

        assertEquals("a.txt", Files.readString(module.toPath().resolve("up/a.txt")));
        assertEquals("web/b.txt", Files.readString(module.toPath().resolve("up/web/b.txt")));
        assertEquals("web/img/c.txt", Files.readString(module.toPath().resolve("up/web/img/c.txt")));
        assertTrue(m_errors.isEmpty());
    }

    @Test
    public void aFileWhoseRemoteFolderIsMissingIsReportedAndTheOthersStillGo() throws Exception
    {
        File module = StandIn.root();
        new File(module, "up").mkdirs();

        // Nothing creates up/lost on the server, so d.txt is expected to fail exactly once while
        // a.txt still goes.
        send(folder("lost/d.txt", "a.txt"), "/up");

        assertEquals(1, m_errors.size());
        assertEquals("Error occurred while attempting to send firmware files.", m_errors.get(0).getErrorDescription());
        assertTrue(new File(module, "up/a.txt").exists());
        assertFalse(new File(module, "up/lost").exists());
    }
}
