/*
 * Checks ZipFileExtractor on archives built here: a nested STORED archive, a streamed DEFLATED one
 * whose entry sizes follow the data, and one whose entry path climbs out of the target. The zip
 * helper also builds firmware archives for UpdateJobTest.
 */
package ixtelor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFileExtractorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an archive of name/content pairs with their sizes recorded, as zip -r does. */
    static File zip(File archive, String... namesAndContents) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive)))
        {
            // Arguments come in name, content pairs, so their count must be even.
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                byte[] data = namesAndContents[i + 1].getBytes();
                ZipEntry entry = new ZipEntry(namesAndContents[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // STORED entries must carry size and CRC before putNextEntry or ZipOutputStream
                // throws; this also puts sizes in the local headers.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return archive;
    }

    @Test
    public void extractsNestedEntriesIntoAnEmptiedTarget() throws IOException
    {
        File target = tmp.newFolder("target");
        // A stale folder and file must be gone after extraction, so extracting replaces the
        // target's contents.
        new File(target, "stale/old").mkdirs();
        new File(target, "stale.txt").createNewFile();

        new ZipFileExtractor().extractFiles(zip(tmp.newFile("fw.efw"), "version", "1.6", "web/img/a.png", "png"), target);

        assertEquals("1.6", Files.readString(new File(target, "version").toPath()));
        assertEquals("png", Files.readString(new File(target, "web/img/a.png").toPath()));
        assertFalse(new File(target, "stale.txt").exists());
        assertFalse(new File(target, "stale").exists());
    }

    @Test
    public void extractsAStreamedArchiveWhoseSizesComeAfterTheData() throws IOException
    {
        File archive = tmp.newFile("streamed.efw");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive)))
        {
            // Default DEFLATED entries written to a stream get their sizes in a data descriptor
            // after the data; "web/" is an explicit directory entry before its file.
            out.putNextEntry(new ZipEntry("web/"));
            out.putNextEntry(new ZipEntry("web/index.html"));
            out.write("<html/>".getBytes());
        }
        File target = tmp.newFolder("target");

        new ZipFileExtractor().extractFiles(archive, target);

        assertEquals("<html/>", Files.readString(new File(target, "web/index.html").toPath()));
    }

    @Test
    public void refusesAnEntryOutsideTheTarget() throws IOException
    {
        File target = tmp.newFolder("target");
        try
        {
            // "../escaped.txt" resolves to the target's parent, tmp's root, which is where the
            // check looks for a written file.
            new ZipFileExtractor().extractFiles(zip(tmp.newFile("evil.efw"), "../escaped.txt", "x"), target);
            fail("entry outside the target was extracted");
        } catch (IOException expected)
        {
            assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        }
    }
}
