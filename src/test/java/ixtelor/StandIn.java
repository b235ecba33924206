package ixtelor;

import java.io.File;
import java.nio.file.Files;

import standin.ModuleStandIn;

/** Starts the stand-in module of stubs/ once in the test JVM and hands out its emptied root. */
final class StandIn
{
    private static File s_root;

    static synchronized File root() throws Exception
    {
        if (s_root == null)
        {
            File root = Files.createTempDirectory("module").toFile();
            new ModuleStandIn(root);
            s_root = root;
        }
        for (File file : s_root.listFiles())
        {
            Files.walk(file.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        return s_root;
    }
}
