/*
 * Stand-in for the Ethernet module, a device that is not rebuilt here. It plays the module's
 * services on this machine:
 * - FTP on port 21 (Apache FtpServer), user "ftp" with password "ftp" and write permission,
 *   rooted at the folder it is given; directories are listed as Unix "ls -l" lines;
 * - port 7778, the reset port: prints each line it reads, and at RESET also the size of
 *   image.bin in that folder;
 * - port 7777, the command port: answers each line it reads with that same line.
 * The README starts it with the folder as its argument; tests start it in their own JVM.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ModuleStandIn
{
    public ModuleStandIn(File root) throws Exception
    {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(21);
        serverFactory.addListener("default", listenerFactory.createListener());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("ftp");
        user.setPassword("ftp");
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        serverFactory.createServer().start();
        serveLines(new ServerSocket(7778), false, root);
        serveLines(new ServerSocket(7777), true, root);
    }

    private static void serveLines(ServerSocket serverSocket, boolean echo, File root)
    {
        new Thread(() ->
        {
            while (true)
            {
                try
                {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> readLines(socket, echo, root)).start();
                } catch (IOException ex)
                {
                    System.out.println("accept failed: " + ex);
                }
            }
        }).start();
    }

    private static void readLines(Socket socket, boolean echo, File root)
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                if (echo)
                {
                    out.println(line);
                    continue;
                }
                System.out.println("port 7778: " + line);
                File image = new File(root, "image.bin");
                if (line.equals("RESET") && image.isFile())
                {
                    System.out.println("image.bin in the root: " + image.length() + " bytes");
                }
            }
        } catch (IOException ex)
        {
            System.out.println("connection ended: " + ex);
        }
    }

    public static void main(String[] args) throws Exception
    {
        new ModuleStandIn(new File(args[0]));
        System.out.println("Module stand-in: FTP on 21, reset on 7778, echo on 7777, root " + new File(args[0]).getAbsolutePath());
    }
}
