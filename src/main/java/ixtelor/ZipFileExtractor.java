package ixtelor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileExtractor
{
    public void extractFiles(File zipFile, File extractDir) throws IOException
    {
        System.out.println("Extracting files to: " + extractDir.getAbsolutePath());
        // The target directory is emptied first, but the directory itself is kept.
        deleteFiles(extractDir);
        ZipInputStream zip = new ZipInputStream(
                new FileInputStream(zipFile.getAbsolutePath()));
        ZipEntry entry;

        while ((entry = zip.getNextEntry()) != null)
        {
            String elementName = entry.getName();

            int fileLength = (int) entry.getSize();
            // Directories and entries of size 0 are skipped, so empty files are not created. An
            // entry of unknown size (-1), as a streamed archive has, is read through a 2048-byte
            // buffer.
            if (fileLength != 0 && !entry.isDirectory())
            {
                byte buffer[] = new byte[fileLength > 0 ? fileLength : 2048];
                File elementFile = new File(extractDir, elementName);
                // An entry whose resolved path falls outside extractDir aborts the whole
                // extraction.
                if (!elementFile.getCanonicalFile().toPath().startsWith(extractDir.getCanonicalFile().toPath()))
                {
                    zip.close();
                    throw new IOException("Zip entry is outside of the target directory: " + elementName);
                }
                // Nested entries need their parent directories created before writing.
                elementFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(elementFile);
                int bytesRead;
                // Reading stops at -1, the end of the current entry, so the loop never runs into
                // the next one.
                while ((bytesRead = zip.read(buffer, 0, buffer.length)) != -1)
                {
                    System.out.println(bytesRead + " bytes read from " + elementName);
                    fos.write(buffer, 0, bytesRead);
                }
                fos.close();
                // A streamed entry that turns out empty is removed, like the size-0 entries above.
                if (elementFile.length() == 0) elementFile.delete();
                // set the file last modified date
                elementFile.setLastModified(entry.getTime());
                zip.closeEntry();
            }
        }
        zip.close();
    }

    private void deleteFiles(File targetDir)
    {
        File fileList[] = targetDir.listFiles();
        if (fileList == null) return;

        for (int i = 0; i < fileList.length; i++)
        {
            if (fileList[i].isDirectory())
            {
                deleteFiles(fileList[i]);
                fileList[i].delete();
            } else
            {
                fileList[i].delete();
            }
        }
    }
}
