/*
 * Runs the FTP steps of a firmware update with FTP_FileSender: extract an archive, send image.bin
 * alone, reconnect, empty the remote root and send the rest. The first test uses the server of
 * StandIn.root(); the second runs a hand-written FTP control loop on ephemeral ports to stall an
 * upload; the third checks a refused login.
 */
package ixtelor;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTPClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The update job's FTP part, joined as IxteLorUI joins it, less the dialogs and the 90 s wait. */
public class UpdateJobTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lists regular files under root as sorted relative paths, so a tree compares as one list
     * whatever the walk order.
     */
    private static List<String> filesUnder(File root) throws IOException
    {
        return Files.walk(root.toPath()).filter(Files::isRegularFile)
                .map(p -> root.toPath().relativize(p).toString()).sorted().collect(Collectors.toList());
    }

    @Test
    public void replacesTheModulesFilesWithTheArchivesAfterSendingTheImage() throws Exception
    {
        File module = StandIn.root();
        // Old files, one two levels deep, show that deleteDirectory("") empties the root before
        // the new files are sent.
        new File(module, "old/deeper").mkdirs();
        Files.writeString(module.toPath().resolve("old.txt"), "old");
        Files.writeString(module.toPath().resolve("old/deeper/x.txt"), "x");

        File firmwareDir = tmp.newFolder("firmware");
        new ZipFileExtractor().extractFiles(ZipFileExtractorTest.zip(tmp.newFile("fw.efw"), "version", "1.6",
                "image.bin", "IMAGE", "readme.txt", "readme", "web/index.html", "<html/>", "web/img/a.png", "png"), firmwareDir);
        File imageFile = new File(tmp.getRoot(), "image.bin");
        // Moving image.bin out of the extracted folder keeps it from being sent twice, alone and
        // again with the folder.
        assertTrue(new File(firmwareDir, "image.bin").renameTo(imageFile));

        FTP_FileSender client = new FTP_FileSender("localhost", "ftp", "ftp");
        List<Long> increments = new ArrayList<>();
        client.addObserver((o, arg) -> increments.add(((ProgressInfo) arg).getLastIncrementValue()));
        client.Connect();
        client.Send(imageFile, "");
        client.Disconnect();
        assertEquals("IMAGE", Files.readString(module.toPath().resolve("image.bin")));

        client.Connect();
        // With "" as the path the whole root is expected to be emptied.
        client.deleteDirectory("");
        assertArrayEquals(new String[0], module.list());
        client.Send(firmwareDir, "");
        client.Disconnect();

        // Only the four archive files remain; image.bin left the folder before this send and the
        // old files were deleted.
        assertEquals(List.of("readme.txt", "version", "web/img/a.png", "web/index.html"), filesUnder(module));
        assertEquals("png", Files.readString(module.toPath().resolve("web/img/a.png")));
        // The total bar reaches 100 only when the increments add up to every byte sent.
        assertEquals(imageFile.length() + 3 + 6 + 7 + 3, increments.stream().mapToLong(Long::longValue).sum());
    }

    @Test
    public void anUploadWhoseCompletionNeverArrivesFails() throws Exception
    {
        // Control takes commands and data takes the one passive connection the PASV reply names;
        // the port goes out as high and low bytes, so 40000 is sent as 156,64.
        try (ServerSocket control = new ServerSocket(0); ServerSocket data = new ServerSocket(0))
        {
            // A server that takes the file but never sends the reply that completes the transfer.
            Map<String, String> replies = Map.of("USER", "230 in", "TYPE", "200 ok", "CWD", "250 ok",
                    "PASV", "227 (127,0,0,1," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256 + ")", "STOR", "150 go");
            CompletableFuture.runAsync(() ->
            {
                try (Socket session = control.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(session.getInputStream()));
                    PrintWriter out = new PrintWriter(session.getOutputStream(), true);
                    out.print("220 ready\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null; )
                    {
                        // Each command is answered by its first word from the map; after STOR's
                        // 150 the data connection is drained but no completion reply follows.
                        out.print(replies.get(line.split(" ")[0]) + "\r\n");
                        out.flush();
                        if (line.startsWith("STOR")) data.accept().getInputStream().readAllBytes();
                    }
                } catch (IOException ex)
                {
                }
            });
            FTP_FileSender sender = new FTP_FileSender("127.0.0.1", "ftp", "ftp");
            // The sender's FTPClient is reached by reflection so it can target the ephemeral
            // control port instead of 21.
            Field field = FTP_FileSender.class.getDeclaredField("client");
            field.setAccessible(true);
            FTPClient client = (FTPClient) field.get(sender);
            client.setDefaultPort(control.getLocalPort());
            // 300 ms bounds the wait for the completion reply, which Send is expected to turn into
            // an IOException with a fixed message.
            client.setDefaultTimeout(300);
            sender.Connect();
            try
            {
                sender.Send(tmp.newFile("image.bin"), "");
                fail("an upload with no completion was taken as sent");
            } catch (IOException expected)
            {
                assertEquals("FTP file upload could not be completed.", expected.getMessage());
            } finally
            {
                sender.Disconnect();
            }
        }
    }

    @Test
    public void aRefusedLoginFailsTheConnect() throws Exception
    {
        StandIn.root();
        try
        {
            // "wrong" is not the ftp user's password, so the login is refused and Connect is
            // expected to throw.
            new FTP_FileSender("localhost", "ftp", "wrong").Connect();
            fail("connected with a wrong password");
        } catch (IOException expected)
        {
            assertEquals("Failed to login to FTP server.", expected.getMessage());
        }
    }
}
