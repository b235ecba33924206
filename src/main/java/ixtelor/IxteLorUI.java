/*
 * Runs a Swing window that updates firmware on a networked module over FTP. The host comes from
 * the javaws.host property or a modal prompt, and one FTP connect and disconnect probes it,
 * exiting on failure. The button picks a .efw archive, extracts it to a temp folder, moves
 * image.bin out and compares the archive's version file with javaws.ethVersion. A worker thread
 * uploads image.bin, sends a RESET line over TCP, waits out a delay, clears the remote directory
 * and uploads the other files. Progress from the FTP client and the delay reaches update(), which
 * feeds the shared m_totalProgInfo and both bars.
 */
package ixtelor;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/************************************************************
 * File Name : IxteLorUI.java
 * Purpose : Main UI for the Ethernet firmware updater
 * application.
 *
 ************************************************************/
public class IxteLorUI extends javax.swing.JFrame implements Observer {

    /**
     * Running totals for one update attempt, replaced on each button press. The worker thread sets
     * its maximum, every update() call adds to it, and the close handler reads its task and
     * finished flag to decide whether to ask before exiting.
     */
    private ProgressInfo m_totalProgInfo;
    /**
     * Module address used for the startup probe, every FTP session and the reset socket; set once
     * in the constructor, from the property or the prompt.
     */
    private String m_host;
    /**
     * TCP port that resetEthModule connects to; nothing in this class reassigns it.
     */
    private int m_resetPort=7778;
    /**
     * Kept in a field so the timer's own action can stop it once the total bar reaches 100.
     */
    private Timer m_ResetTimer;
    /**
     * Created for each update attempt and observed like the FTP client, so its progress flows
     * through update() into the bars.
     */
    private DelayWithProgress m_delay;

    /**
     * Progress units counted per second of restart wait. With the 90-second delay, the wait adds
     * 90 × 10000 = 900000 units to the total maximum, on top of the byte counts of the uploaded
     * files.
     */
    private static final int PROG_PER_SECOND = 10000;
    private static final int MODULE_RESTART_DELAY = 90; // seconds
    private static final String FILE_MOVE_ERROR_MESSAGE = "Cannot move image.bin file from temporary directory to new temporary location.\n\n";

    /** Creates new form IxteLorUI */
    public IxteLorUI() {
        // The look and feel is set before initComponents so that the components built there take
        // it on; a failure only prints the trace, and the default look stays.
        try {
            // Set System Look And Feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initComponents();
        // initComponents sets DO_NOTHING_ON_CLOSE, so this listener alone ends the program. While
        // an attempt has a non-empty current task that is not finished, the user must confirm, and
        // any answer but Yes keeps the window open.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                if (m_totalProgInfo!=null && !m_totalProgInfo.getCurrentTask().equals("") && !m_totalProgInfo.isFinished()){
                    //display confirm dialog if firmware update hasn't finished
                    int userInput = JOptionPane.showConfirmDialog(null,"Closing the firmware updater before successfully completing the update\n" +
                            "will cause the embedded applications to not function properly.\n\n" +
                            "Do you still want to close the application?",
                            "Close the firmware updater utility?", JOptionPane.YES_NO_OPTION);
                    if (userInput!=JOptionPane.YES_OPTION){
                        return;
                    }
                }
               System.exit(0);
            }
        });
      
        
        // Get host from the "javaws.host" system property.
        this.m_host = System.getProperty("javaws.host");

        //If host is null, prompt user for it
        if(this.m_host==null){
            // The dialog is modal, so setVisible blocks here until OK or Enter stores the text in
            // m_host and hides it, or until Cancel exits the program.
            this.host_Dialog.setSize(265, 130);
            this.host_Dialog.setVisible(true);
        }

        System.out.println("host: " + m_host);
        System.out.println("version: "+System.getProperty("javaws.ethVersion"));
        
        try{
            // A connect-then-disconnect with the ftp/ftp login checks that the host is reachable
            // before the window is shown. Any exception shows an error and exits, so the frame
            // opens only for a host that passed this probe.
            FTP_FileSender client = new FTP_FileSender(m_host,"ftp","ftp");
            client.Connect();
            client.Disconnect();
        }catch(Exception ex){
            Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Cannot connect to " + m_host + ". Please confirm address is correct, and device is reachable on your network.",
                            "Problem connecting to host.",
                            JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /** Updates both status bars */
    private void UpdateProgBars(ProgressInfo progInfo){
        // The local bar and label show the step that just reported, while the total bar and label
        // always come from m_totalProgInfo.
        LocalProgress.setValue(progInfo.getProgress());
        LocalProgressLabel.setText(progInfo.getCurrentTask());

        TotalProgress.setValue(m_totalProgInfo.getProgress());
        TotalProgressLabel.setText(m_totalProgInfo.getCurrentTask());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        host_Dialog = new javax.swing.JDialog();
        jLabel1 = new javax.swing.JLabel();
        host_textBox = new javax.swing.JTextField();
        hostOK_Button = new javax.swing.JButton();
        hostCancel_Button = new javax.swing.JButton();
        UploadNewFirmwareButton = new javax.swing.JButton();
        TotalProgressLabel = new javax.swing.JLabel();
        TotalProgress = new javax.swing.JProgressBar();
        LocalProgressLabel = new javax.swing.JLabel();
        LocalProgress = new javax.swing.JProgressBar();

        // Closing the host prompt's window does nothing; the prompt is left only through OK, Enter
        // in the text box, or Cancel.
        host_Dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        host_Dialog.setTitle("Enter IP address");
        host_Dialog.setAlwaysOnTop(true);
        host_Dialog.setModal(true);
        host_Dialog.setResizable(false);
        // The absolute positions below fit the 265 by 130 size that the constructor gives the
        // dialog before showing it.
        host_Dialog.getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 18));
        jLabel1.setText("Enter IP address or hostname");
        host_Dialog.getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, -1, -1));

        host_textBox.setFont(new java.awt.Font("Tahoma", 0, 14));
        host_textBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                host_textBoxActionPerformed(evt);
            }
        });
        host_textBox.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                host_textBoxKeyReleased(evt);
            }
        });
        host_Dialog.getContentPane().add(host_textBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 230, -1));

        hostOK_Button.setFont(new java.awt.Font("Tahoma", 0, 14));
        hostOK_Button.setText("OK");
        hostOK_Button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hostOK_ButtonActionPerformed(evt);
            }
        });
        host_Dialog.getContentPane().add(hostOK_Button, new org.netbeans.lib.awtextra.AbsoluteConstraints(50, 70, 70, -1));

        hostCancel_Button.setFont(new java.awt.Font("Tahoma", 0, 14));
        hostCancel_Button.setText("Cancel");
        hostCancel_Button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hostCancel_ButtonActionPerformed(evt);
            }
        });
        host_Dialog.getContentPane().add(hostCancel_Button, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 70, -1, -1));

        // Closing the main window does nothing by itself, which leaves the choice to the window
        // listener added in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Acme Ethernet Firmware Updater Utility v1.5");
        // The icon is looked up as a resource next to this class in the ixtelor package.
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("LogoIcon16.png")));

        UploadNewFirmwareButton.setFont(new java.awt.Font("Tahoma", 0, 18));
        UploadNewFirmwareButton.setText("Update Ethernet Firmware ...");
        UploadNewFirmwareButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                UploadNewFirmwareButtonActionPerformed(evt);
            }
        });

        TotalProgressLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        TotalProgressLabel.setText("Progress");

        LocalProgressLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        LocalProgressLabel.setText(" ");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Every control spans the same column and stretches from 380 pixels to any width.
        // Vertically they stack as the button, the total label and bar, then the local label and
        // bar.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(TotalProgressLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(TotalProgress, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(LocalProgressLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(LocalProgress, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(UploadNewFirmwareButton, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(UploadNewFirmwareButton, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(TotalProgressLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(TotalProgress, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(LocalProgressLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(LocalProgress, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getAccessibleContext().setAccessibleName("Acme Ethernet Firmware Updater Utility v1.5");

        pack();
    }// </editor-fold>

    /**
     * Runs on the event thread through the file pick, extraction, move and version check, then
     * hands the FTP work to a new thread. Each early exit after the button is disabled resets the
     * bars and re-enables the button.
     */
    private void UploadNewFirmwareButtonActionPerformed(java.awt.event.ActionEvent evt) {
        //Create a file extractor
        final JFileChooser fileChooser = new JFileChooser();
        FileFilter ff = new EthFirmwareFileFilter();

        fileChooser.addChoosableFileFilter(ff);
        fileChooser.setFileFilter(ff);

        final ZipFileExtractor zipFileExtractor = new ZipFileExtractor();
        // A fresh ProgressInfo is made for each press, before the chooser opens, so even a
        // cancelled pick replaces the previous attempt's totals and zeroes the bars.
        m_totalProgInfo = new ProgressInfo();

        initProgressBars();

        fileChooser.setDialogTitle("Select Ethernet Firmware File");

        // Only an approved pick continues; cancelling leaves the button enabled and extracts
        // nothing.
        if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

            this.UploadNewFirmwareButton.setEnabled(false);
            this.TotalProgressLabel.setText("Unzipping firmware archive file.");

            File zipFile = fileChooser.getSelectedFile().getAbsoluteFile();
            // The extraction folder has a fixed name under java.io.tmpdir, so every attempt reuses
            // the same path.
            final File firmwareDir = new File(System.getProperty("java.io.tmpdir"), "ACME Firmware");

            // unzip zip file to temporary directory
            try {
                zipFileExtractor.extractFiles(zipFile, firmwareDir);
                // The contents are registered for deletion at JVM exit only after a successful
                // extraction; the folder itself is not registered.
                markForDeletion(firmwareDir);
            } catch (IOException ex) {
                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "Cannot extract files from archive to temporary directory.\n\n",
                        "Problem extracting files from archive.",
                        JOptionPane.ERROR_MESSAGE);
                initProgressBars();
                this.TotalProgressLabel.setText("Problem extracting files from archive.");
                this.UploadNewFirmwareButton.setEnabled(true);
                return;
            }

            // move image.bin file from fimwaredir to temporary directory
            final File imageFile = new File(System.getProperty("java.io.tmpdir"), "image.bin");
            // image.bin is moved out of the extraction folder so that it is sent alone first and
            // the later upload of that folder leaves it out. Any leftover copy at the target is
            // deleted first, since File.renameTo may fail when the destination exists. Only the
            // top level of the folder is searched; if no entry matches, nothing moves and the flow
            // goes on.
            imageFile.delete();
            File[] fileList = firmwareDir.listFiles();
            for (File file : fileList) {
                if (file.getName().equals("image.bin")) {
                    System.out.println("Moving image.bin from: " + file.getAbsolutePath() + " to: " + imageFile.getAbsolutePath());
                    if (!file.renameTo(imageFile)) {
                        Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, FILE_MOVE_ERROR_MESSAGE);
                        JOptionPane.showMessageDialog(null, FILE_MOVE_ERROR_MESSAGE,
                                "Problem moving temporary file.",
                                JOptionPane.ERROR_MESSAGE);
                        initProgressBars();
                        this.TotalProgressLabel.setText("Problem moving temporary file.");
                        this.UploadNewFirmwareButton.setEnabled(true);
                        return;
                    } else {
                        file.delete();
                        // The moved copy is removed at JVM exit, not after the upload, so it stays
                        // available to the worker thread.
                        imageFile.deleteOnExit();
                        break;
                    }
                }
            }

            // The version check may show dialogs. It returns false on a missing or unreadable
            // version file, or when the user declines, and that case falls to the else branch
            // below.
            if (shouldUpdateFirmware(firmwareDir)){

                try {
                    // Connect is called later, inside the worker thread. Registering this frame on
                    // both the client and the delay is what routes their progress to update().
                    final FTP_FileSender client = new FTP_FileSender(m_host, "ftp","ftp");
                    client.addObserver(this);
                    m_totalProgInfo.setCurrentTask("Updating firmware");
                    m_delay = new DelayWithProgress();
                    m_delay.addObserver(this);

                    //start new thread to send image.bin file
                    Thread FTPSend = new Thread(new Runnable() {

                        // The steps run in a fixed order: upload image.bin, reset, wait,
                        // reconnect, clear the remote directory, upload the folder, disconnect.
                        // The total maximum is the folder's bytes (image.bin already moved out)
                        // plus image.bin's length plus 900000 wait units. For example, a
                        // 2000000-byte folder and a 1000000-byte image give 3900000, of which the
                        // wait is about 23 percent.
                        public void run() {
                            // try to FTP image.bin to the Ethernet module
                            m_totalProgInfo.setMaxValue(getTotalBytes(firmwareDir) +
                                    imageFile.length() + (MODULE_RESTART_DELAY * PROG_PER_SECOND));
                            try {
                                client.Connect();
                                client.Send(imageFile, "");
                                client.Disconnect();
                            } catch (IOException ex) {
                                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                                JOptionPane.showMessageDialog(null, "Error uploading image.bin to instrument.\n\n",
                                        "FTP transfer error.",
                                        JOptionPane.ERROR_MESSAGE);
                                initProgressBars();
                                TotalProgressLabel.setText("Error uploading image.bin to instrument.");
                                UploadNewFirmwareButton.setEnabled(true);
                                // Each FTP failure path shows its error, resets the UI and closes
                                // the session if it is still open, then ends the thread.
                                TryDisconnectFtp();
                                return;
                            }

                            // send reset command to Ethernet module
                            try {
                                // A failed reset is only logged; the thread still waits out the
                                // delay and goes on to the delete step.
                                resetEthModule();
                            } catch (IOException ex) {
                                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            // wait (MODULE_RESTART_DELAY) seconds for module to restart
                            try {
                                // Called on the worker thread, so the event thread stays free
                                // while the delay reports its progress to update() through the
                                // observer link.
                                m_delay.Delay(MODULE_RESTART_DELAY,
                                        PROG_PER_SECOND,
                                        "Waiting for module to write firmware and restart...");
                            } catch (InterruptedException ex) {
                                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                                return;
                            }

                            // delete old files from Ethernet module
                            try {
                                LocalProgressLabel.setText("Deleting old files...");
                                // The session was closed after the image upload, so a new
                                // connection is opened before the remote files are deleted.
                                client.Connect();
                                client.deleteDirectory("");
                            } catch (IOException ex) {
                                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                                JOptionPane.showMessageDialog(null, "Error deleting files on instrument.\n\n",
                                        "FTP file deletion error.",
                                        JOptionPane.ERROR_MESSAGE);
                                initProgressBars();
                                TotalProgressLabel.setText("Error deleting files on instrument.");
                                UploadNewFirmwareButton.setEnabled(true);
                                TryDisconnectFtp();
                                return;
                            }

                            // upload new files to Ethernet module
                            try {
                                // Reuses the connection opened for the delete and sends the
                                // folder, without image.bin, with the same empty path argument.
                                client.Send(firmwareDir, "");
                            } catch (IOException ex) {
                                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                                JOptionPane.showMessageDialog(null, "Error uploading files to instrument.\n\n",
                                        "FTP transfer error.",
                                        JOptionPane.ERROR_MESSAGE);
                                initProgressBars();
                                TotalProgressLabel.setText("Error uploading firmware files to instrument.");
                                UploadNewFirmwareButton.setEnabled(true);
                                TryDisconnectFtp();
                                return;
                            }

                            // close FTP connection
                            try {
                                // A failed final disconnect is only logged; completion is judged
                                // in update() from the progress reports, not here.
                                client.Disconnect();
                            } catch (IOException ex) {
                                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                        /** Try to disconnect from module via FTP */
                        private void TryDisconnectFtp() throws HeadlessException {
                            // Checks the connection first so that an already closed session is
                            // left alone. A failed disconnect is logged and shown, but the caller
                            // still returns afterwards.
                            if (client.isConnected()) {
                                try {
                                    client.Disconnect();
                                } catch (IOException ex) {
                                    Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                                    JOptionPane.showMessageDialog(null, "Error disconnecting from instrument.\n\n",
                                            "FTP Connection Error.",
                                            JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    });
                    FTPSend.start();

                } catch (Exception ex) {
                    Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, "Error connecting to instrument with address: " + m_host,
                            "FTP Connection Error.",
                            JOptionPane.ERROR_MESSAGE);
                    initProgressBars();
                    TotalProgressLabel.setText("Error connecting to the instrument.");

                    this.UploadNewFirmwareButton.setEnabled(true);
                }
            } else {
                // Reached when the version check returns false; any message was already shown by
                // the check, so only the UI is reset here.
                initProgressBars();
                this.UploadNewFirmwareButton.setEnabled(true);
            }
        }
    }

    private void host_textBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Stores the typed host and hides the modal prompt, which lets the constructor continue to the
     * connection probe.
     */
    private void hostOK_ButtonActionPerformed(java.awt.event.ActionEvent evt) {
        m_host = host_textBox.getText();
        host_Dialog.setVisible(false);
    }

    private void hostCancel_ButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Cancelling the prompt exits, since every later step needs a host.
        System.exit(0);
    }

    private void host_textBoxKeyReleased(java.awt.event.KeyEvent evt) {
        // Enter in the text box acts like OK: it stores the text and releases the modal dialog.
        if(evt.getKeyCode()==java.awt.event.KeyEvent.VK_ENTER){
            m_host = host_textBox.getText();
            host_Dialog.setVisible(false);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built on the event dispatch thread, so the constructor's modal prompt,
        // connection probe and any exit dialogs all run there before the window appears.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new IxteLorUI().setVisible(true);
            }
        });
    }

    private javax.swing.JProgressBar LocalProgress;
    private javax.swing.JLabel LocalProgressLabel;
    private javax.swing.JProgressBar TotalProgress;
    private javax.swing.JLabel TotalProgressLabel;
    private javax.swing.JButton UploadNewFirmwareButton;
    private javax.swing.JButton hostCancel_Button;
    private javax.swing.JButton hostOK_Button;
    private javax.swing.JDialog host_Dialog;
    private javax.swing.JTextField host_textBox;
    private javax.swing.JLabel jLabel1;


    // recursively calculate total bytes in given directory
    private long getTotalBytes(File file){
        // Sums file lengths and recurses into subfolders, so directories add only their contents.
        // For example, a folder holding a 100-byte file and a subfolder with a 50-byte file gives
        // 150. Expects a readable directory, because listFiles returns null for anything else.
        long bytes = 0;
        File[] fileList = file.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()){
                bytes += getTotalBytes(fileList[i]);
            }else{
                bytes += fileList[i].length();
            }
        }
        return bytes;
    }

    /**
     * Receives reports from both the FTP client and the delay, possibly on the worker thread. The
     * argument is cast directly, so any type other than ProgressInfo throws ClassCastException. An
     * error report shows its description and re-enables the button.
     */
    @Override
    /*
     * A class can implement the Observer interface
     * when it wants to be informed of changes
     * in observable objects.
     */
    public void update(Observable o, Object progInfo) {
            ProgressInfo taskProgInfo = (ProgressInfo)progInfo;
            if (taskProgInfo.isError()) {
                JOptionPane.showMessageDialog(null, taskProgInfo.getErrorDescription(),
                        "File Upload Error",
                        JOptionPane.ERROR_MESSAGE);
                initProgressBars();
                this.TotalProgressLabel.setText("Firmware Upate Failed.");
                initProgressBars();
                this.UploadNewFirmwareButton.setEnabled(true);
            } else {
                // Each report carries its newest increment, so the total grows by the sum of every
                // step's increments, which the worker sized its maximum to match.
                m_totalProgInfo.incrementProgress(taskProgInfo.getLastIncrementValue());
                UpdateProgBars(taskProgInfo);
                //check for transfer complete
                if (m_totalProgInfo.getProgress()==100 && taskProgInfo.isFinished()){
                    //upgrade complete, restart ethernet module
                    initProgressBars();
                    // This branch runs once the total reaches 100 and the reporting step is
                    // finished. The bars were just zeroed, and a second RESET is sent. The finally
                    // block marks the attempt finished even when the reset fails, so closing the
                    // window no longer asks for confirmation. A failed reset instead asks for a
                    // manual power cycle and skips the timer.
                    TotalProgressLabel.setText("Ethernet module restarting, please wait...");
                    m_totalProgInfo.setCurrentTask("Restarting Ethernet module...");
                    try {
                        resetEthModule();
                    } catch (UnknownHostException ex) {
                        Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(null, "Please wait 30 seconds, then cycle power to reset manually\n\n",
                                    "Unable to connect for sending reset command. ",
                                    JOptionPane.ERROR_MESSAGE);
                        TotalProgressLabel.setText("Updgrage complete. Requires manual restart.");
                        UploadNewFirmwareButton.setEnabled(true);
                        return;
                    } catch (IOException ex) {
                        Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(null, "Unable to send reset command. " +
                                "Please wait 30 seconds, then cycle power to reset manually.\n\n",
                                "Unable to send reset command.",
                                JOptionPane.ERROR_MESSAGE);
                        TotalProgressLabel.setText("Updgrage complete. Requires manual restart.");
                        UploadNewFirmwareButton.setEnabled(true);
                        return;
                    }finally{
                        m_totalProgInfo.setFinished();
                    }

                    //run timer that advances the progress bars while the ethernet module boots
                    m_ResetTimer = new Timer(400, new AbstractAction() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Runs on the event thread every 400 ms and raises both bars by one,
                            // starting from zero. Reaching 100 therefore takes 100 ticks, about 40
                            // seconds, before the completion message shows and the timer stops
                            // itself.
                            if (TotalProgress.getValue()==100){
                                LocalProgressLabel.setText("");
                                TotalProgressLabel.setText("Ethernet firmware update complete!");
                                m_ResetTimer.stop();
                                UploadNewFirmwareButton.setEnabled(true);
                            } else {
                                TotalProgress.setValue(TotalProgress.getValue()+1);
                                LocalProgress.setValue(TotalProgress.getValue());
                            }
                        }
                    });
                    m_ResetTimer.start();
                }
            }
    }

    /**
     * Zeroes both bars and restores the default labels; used on every failure path and at the
     * start of each attempt.
     */
    private void initProgressBars() {
        TotalProgress.setValue(0);
        LocalProgress.setValue(0);
        TotalProgressLabel.setText("Progress");
        LocalProgressLabel.setText(" ");
    }

    /** <p>Commands an Ethernet module to reset itself (reboot).</p>
     *
     * @throws UnknownHostException, IOException. */
    private void resetEthModule() throws UnknownHostException, IOException {
        // A plain TCP connection to m_resetPort carrying one "RESET\n" line; no reply is read.
        // Connection or write failures propagate to the caller.
        Socket socket = new Socket(m_host,m_resetPort);
        // The socket is closed in finally, so it is released whether or not the write succeeds.
        try {
            OutputStream outStream = socket.getOutputStream();
            outStream.write("RESET\n".getBytes());
            outStream.flush();
        } finally {
            socket.close();
        }
    }

    /**
     * Looks for an entry named version at the top level of the extracted folder and keeps the last
     * match. Returns true without asking when the file's version is newer, and asks when it is
     * equal or older. After any read or format problem it shows a dialog and returns false.
     */
    private boolean shouldUpdateFirmware(File firmwareDir) {
        File versionFile = null;
        File[] fileList = firmwareDir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].getName().equals("version")) {
                versionFile = fileList[i];
            }
        }
        String installedVersion;
        // File is valid if it has a version file within it
        if (versionFile != null) {
            //determine version number
            installedVersion = System.getProperty("javaws.ethVersion");
            // When javaws.ethVersion is absent, the installed version counts as 0.0, so any
            // readable archive version compares as equal or newer.
            if (installedVersion == null){
                installedVersion = "0.0";
            }
            try {
                BufferedReader bufRdr = new BufferedReader ( new InputStreamReader(new FileInputStream(versionFile)));
                String fileEthVersion;
                try {
                    // Only the first three characters of the first line are kept, so a line
                    // starting with "1.5" reads as "1.5" whatever follows.
                    fileEthVersion = bufRdr.readLine().subSequence(0, 3).toString();
                } finally {
                    bufRdr.close();
                }
                // Both sides go through versionAsInt. For example, file "2.1" gives 21 and
                // installed "1.5" gives 15, so the update proceeds without a prompt. A malformed
                // installed value also throws there and ends in the RuntimeException handler
                // below.
                if (versionAsInt(fileEthVersion) <  versionAsInt(installedVersion)){
                    //file version is less than installed version, user initiates downgrade
                    int userInput = JOptionPane.showConfirmDialog(null,"The version of firmware on your device is newer than the version you are attempting to update to.\n\n" +
                            "Installed Version: " + installedVersion + "\n" +
                            "File Version: " + fileEthVersion + "\n\n" +
                            "Proceed with the firmware downgrade?",
                            "Downgrade firmware?", JOptionPane.YES_NO_OPTION);
                    // Answering No or closing the dialog (-1) returns false and cancels the update.
                    return userInput==JOptionPane.YES_OPTION;
                }else if (versionAsInt(fileEthVersion) == versionAsInt(installedVersion)){
                    // file version is same as installed version
                    int userInput = JOptionPane.showConfirmDialog(null,"The version of firmware on your device is the same as the version you are attempting to update to.\n\n" +
                            "Proceed with the firmware update?",
                            "Update Firmware?", JOptionPane.YES_NO_OPTION);
                    return userInput==JOptionPane.YES_OPTION;
                }else{
                    //file version is greater than installed version, update firmware
                    return true;
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "Selected file is not a valid firmware file.\n" +
                        "Version file is missing from the firmware file archive.",
                                "Invalid Firmware File.",
                                JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "Could not read version info from file.\n\n",
                                "File I/O Error.",
                                JOptionPane.ERROR_MESSAGE);
            } catch (RuntimeException ex) {
                // A first line that is not in the "X.X" form: too short, empty, or a two-digit major
                // version.
                Logger.getLogger(IxteLorUI.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "Selected file is not a valid firmware file.\n" +
                        "The version info in the firmware file is incorrectly formatted." ,
                                "Invalid Firmware File.",
                                JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(null, "Selected file is not a valid firmware file.\n" +
                    "Version file is missing from the firmware file archive.",
                            "Invalid Firmware File.",
                            JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * @param version Formatted as "X.X".
     * @return Version number as integer.
     */
    private int versionAsInt(String version) throws NumberFormatException {
        // Multiplies the part before the dot by ten and adds the part after it: "1.5" gives 1 × 10
        // + 5 = 15, and "0.0" gives 0. Input with no dot or with non-numeric parts throws, and
        // shouldUpdateFirmware reports that as a formatting error.
        return Integer.parseInt(version.split("\\.")[0])*10 + Integer.parseInt(version.split("\\.")[1]);
    }

    /**
     * Registers every file and subfolder below the given folder for deletion at JVM exit,
     * recursing into each subfolder before registering it. File.deleteOnExit deletes in reverse
     * registration order, so contents go before the folders that hold them, which must be empty to
     * be deleted. Expects an existing directory, as listFiles returns null otherwise.
     */
    private void markForDeletion(File file) {
        File[] fileList = file.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()){
                markForDeletion(fileList[i]);
                fileList[i].deleteOnExit();
            } else {
                fileList[i].deleteOnExit();
            }
        }
    }

    /**
     * Limits the chooser to folders, so the user can still browse, and to files ending in .efw in
     * any letter case, such as FW.EFW.
     */
    public class EthFirmwareFileFilter extends FileFilter{

        @Override
        public boolean accept(File f) {
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".efw");
        }

        @Override
        public String getDescription() {
            return "EFW Ethernet Firmware Files";
        }
    }
}
