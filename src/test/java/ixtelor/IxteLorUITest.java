/*
 * Drives the IxteLorUI window on localhost with the server from StandIn.root() running,
 * javaws.host set and javaws.ethVersion cleared before each test, and every window disposed after.
 * A dialog raised inside a call holds that call until it is answered, so answer is started first
 * and, from a pool thread, finds the dialog by title and clicks its button on the event thread.
 * Private fields and methods are reached by reflection.
 */
package ixtelor;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display (xvfb-run). A broken start or close calls System.exit, which fails the run. */
public class IxteLorUITest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IxteLorUI m_ui;

    @Before
    public void startModule() throws Exception
    {
        // Starts the server on first use and empties its root; the folder itself is not needed
        // here.
        StandIn.root();
        System.setProperty("javaws.host", "localhost");
        System.clearProperty("javaws.ethVersion");
    }

    @After
    public void closeWindows() throws Exception
    {
        // On the event thread: Swing's hidden owner of the dialogs may dispose itself there at the
        // same time, which drops a dispose that another thread has queued for it.
        EventQueue.invokeAndWait(() ->
        {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    private IxteLorUI showUI() throws Exception
    {
        // Built and shown on the event thread; m_ui is read only after invokeAndWait returns.
        EventQueue.invokeAndWait(() ->
        {
            m_ui = new IxteLorUI();
            m_ui.setVisible(true);
        });
        return m_ui;
    }

    /**
     * Depth-first search for the first component of the type. A non-null text casts the component
     * to AbstractButton to compare its label, so text is only usable with button types; null comes
     * back when nothing matches.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text)
    {
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) return type.cast(component);
            T found = component instanceof Container ? find((Container) component, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** In the background, waits for the dialog with this title, types the text if any, and clicks the button. */
    private static CompletableFuture<Boolean> answer(String title, String typed, String button)
    {
        return CompletableFuture.supplyAsync(() ->
        {
            // Polls 200 times at 50 ms, about 10 seconds, and completes false if no showing dialog
            // has that title by then or the thread is interrupted.
            for (int i = 0; i < 200; i++)
            {
                for (Window window : Window.getWindows())
                {
                    if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle()))
                    {
                        // The future completes true once the typing and click are queued, not once
                        // the click has been handled.
                        EventQueue.invokeLater(() ->
                        {
                            if (typed != null) find(window, JTextField.class, null).setText(typed);
                            find(window, AbstractButton.class, button).doClick();
                        });
                        return true;
                    }
                }
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException ex)
                {
                    return false;
                }
            }
            return false;
        });
    }

    @Test
    public void startsAgainstTheModuleAndShowsTheWindow() throws Exception
    {
        assertTrue(showUI().isShowing());
    }

    @Test
    public void withoutAHostTheDialogTakesTheTypedAddress() throws Exception
    {
        System.clearProperty("javaws.host");
        // Started before showUI because the constructor is expected to ask for the address when
        // javaws.host is unset.
        CompletableFuture<Boolean> answered = answer("Enter IP address", "localhost", "OK");
        Field host = IxteLorUI.class.getDeclaredField("m_host");
        host.setAccessible(true);
        assertEquals("localhost", host.get(showUI()));
        assertTrue(answered.get());
    }

    @Test
    public void closingDuringAnUpdateAsksAndNoKeepsTheWindow() throws Exception
    {
        showUI();
        ProgressInfo total = new ProgressInfo();
        total.setCurrentTask("Updating firmware");
        Field totalField = IxteLorUI.class.getDeclaredField("m_totalProgInfo");
        totalField.setAccessible(true);
        // A ProgressInfo with a current task is expected to make IxteLorUI ask before closing.
        totalField.set(m_ui, total);
        CompletableFuture<Boolean> answered = answer("Close the firmware updater utility?", null, "No");
        EventQueue.invokeAndWait(() -> m_ui.dispatchEvent(new WindowEvent(m_ui, WindowEvent.WINDOW_CLOSING)));
        assertTrue(answered.get());
        assertTrue(m_ui.isDisplayable());
    }

    @Test
    public void theVersionFileDecidesWhetherToUpdate() throws Exception
    {
        Method shouldUpdate = IxteLorUI.class.getDeclaredMethod("shouldUpdateFirmware", File.class);
        shouldUpdate.setAccessible(true);
        showUI();
        File firmwareDir = tmp.newFolder();
        File version = new File(firmwareDir, "version");

        // With a version file of "1.6": no javaws.ethVersion or an older one returns true with no
        // dialog; an equal one asks "Update Firmware?" and follows Yes; a newer one asks
        // "Downgrade firmware?" and follows No.
        Files.writeString(version.toPath(), "1.6\n");
        assertEquals(true, shouldUpdate.invoke(m_ui, firmwareDir));
        System.setProperty("javaws.ethVersion", "1.5");
        assertEquals(true, shouldUpdate.invoke(m_ui, firmwareDir));
        System.setProperty("javaws.ethVersion", "1.6");
        CompletableFuture<Boolean> same = answer("Update Firmware?", null, "Yes");
        assertEquals(true, shouldUpdate.invoke(m_ui, firmwareDir));
        assertTrue(same.get());
        System.setProperty("javaws.ethVersion", "2.0");
        CompletableFuture<Boolean> older = answer("Downgrade firmware?", null, "No");
        assertEquals(false, shouldUpdate.invoke(m_ui, firmwareDir));
        assertTrue(older.get());

        // Unparseable, two-digit major and missing version files are each expected to show
        // "Invalid Firmware File." and return false.
        Files.writeString(version.toPath(), "x.y\n");
        CompletableFuture<Boolean> badVersion = answer("Invalid Firmware File.", null, "OK");
        assertEquals(false, shouldUpdate.invoke(m_ui, firmwareDir));
        assertTrue(badVersion.get());
        Files.writeString(version.toPath(), "10.1\n");
        CompletableFuture<Boolean> twoDigitMajor = answer("Invalid Firmware File.", null, "OK");
        assertEquals(false, shouldUpdate.invoke(m_ui, firmwareDir));
        assertTrue(twoDigitMajor.get());
        version.delete();
        CompletableFuture<Boolean> noVersion = answer("Invalid Firmware File.", null, "OK");
        assertEquals(false, shouldUpdate.invoke(m_ui, firmwareDir));
        assertTrue(noVersion.get());
    }

    @Test
    public void theChooserListsEfwFilesInAnyCaseAndFolders() throws Exception
    {
        // EthFirmwareFileFilter is an inner class, so it needs an IxteLorUI instance; it is
        // expected to ignore the extension's case and accept any directory.
        IxteLorUI.EthFirmwareFileFilter filter = showUI().new EthFirmwareFileFilter();
        assertTrue(filter.accept(new File("FW16.EFW")));
        assertTrue(filter.accept(tmp.getRoot()));
        assertFalse(filter.accept(new File("fw16.zip")));
    }
}
