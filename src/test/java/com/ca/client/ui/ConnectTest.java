/*
 * Tests the launcher dialog's connect step from address entry to the screen that follows. A
 * malformed address and a port with nothing listening must each show their error message. A
 * refused certificate must end in a certificate error, while an accepted one must lead to the
 * update-request panel showing both versions and the server's description. An installation that
 * matches the served folder must set the instance's state, show a label named browser, and put the
 * address first for the next dialog. setUp makes one installation at 3.4.0 that all tests share.
 * Each server test serves its own temp folder on a free port and destroys that process in finally.
 */
package com.ca.client.ui;

import static com.ca.client.ui.TestSupport.answer;
import static com.ca.client.ui.TestSupport.connect;
import static com.ca.client.ui.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.client.ui.panels.UpdateRequestPanel;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectTest {

    private static Path root;

    @BeforeAll
    static void setUp() throws Exception {
        root = TestSupport.installation("3.4.0");
        // The content "same" equals the app.txt served in the up-to-date test, so there the
        // installed and served files agree; the update-request test serves "new" instead.
        Files.writeString(root.resolve("app.txt"), "same");
    }

    @Test
    void malformedAddressAndStoppedServerShowTheirErrors() throws Exception {
        LauncherXsuiteDialog dialog = TestSupport.openDialog(new TestSupport.TestInstance("client"));
        connect(dialog, "https://bad host");
        // The space makes the host unusable, and the expected text is INVALID_ADDRESS filled with
        // the address exactly as typed; OK dismisses the message.
        assertEquals(Messages.getInstance().getMessage("INVALID_ADDRESS", "https://bad host"), answer(JOptionPane.OK_OPTION));

        // freePort has already closed its socket, so nothing listens on this port. Formatting
        // UPDATE_ERROR with an empty argument lets startsWith accept whatever detail follows it.
        connect(dialog, "https://localhost:" + TestSupport.freePort());
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith(Messages.getInstance().getMessage("UPDATE_ERROR", "")));
    }

    @Test
    void refusedCertificateFailsAndAcceptedOneShowsTheUpdateRequest() throws Exception {
        Path served = Files.createTempDirectory("server");
        Files.writeString(served.resolve("version"), "3.5.0");
        Files.writeString(served.resolve("description"), "Faster start");
        Files.writeString(served.resolve("app.txt"), "new");
        int port = TestSupport.freePort();
        Process server = TestSupport.startServer(served, port);
        try {
            LauncherXsuiteDialog dialog = TestSupport.openDialog(new TestSupport.TestInstance("client"));
            connect(dialog, "https://localhost:" + port);
            // The first message must name host and port; NO refuses the server's self-signed
            // certificate.
            assertTrue(answer(JOptionPane.NO_OPTION).contains("localhost:" + port));
            // Refusing is followed by a second message, checked only up to the CERTIFICATE_ERROR
            // prefix.
            assertTrue(answer(JOptionPane.OK_OPTION).startsWith(Messages.getInstance().getMessage("CERTIFICATE_ERROR", "")));

            connect(dialog, "https://localhost:" + port);
            // YES here accepts the certificate, which lets the connection go on to the update
            // check.
            answer(JOptionPane.YES_OPTION);
            // The panel appears asynchronously, so this polls every 100 ms for up to 30 s;
            // onEdtQuietly is used because a BooleanSupplier cannot throw checked exceptions.
            TestSupport.waitFor(() -> TestSupport.onEdtQuietly(() -> dialog.getContentPane() instanceof UpdateRequestPanel));
            // Label texts are read on the EDT and joined with newlines, and the result doubles as
            // the failure message of each assertion below.
            String labels = onEdt(() -> {
                StringBuilder text = new StringBuilder();
                collect(dialog.getContentPane(), text);
                return text.toString();
            });
            // 3.4.0 comes from the installation, while 3.5.0 and "Faster start" come from the
            // served version and description files.
            assertTrue(labels.contains(Messages.getInstance().getMessage("CURRENT_VERSION", "3.4.0")), labels);
            assertTrue(labels.contains(Messages.getInstance().getMessage("SERVER_VERSION", "3.5.0")), labels);
            assertTrue(labels.contains("Faster start"), labels);
        } finally {
            // Destroying in finally keeps the server process from outliving a failed assertion.
            server.destroy();
        }
    }

    @Test
    void upToDateInstallationGoesToTheClientAndKeepsTheAddress() throws Exception {
        Path served = Files.createTempDirectory("server");
        Files.writeString(served.resolve("version"), "3.4.0");
        Files.writeString(served.resolve("app.txt"), "same");
        int port = TestSupport.freePort();
        Process server = TestSupport.startServer(served, port);
        try {
            TestSupport.TestInstance instance = new TestSupport.TestInstance("client");
            LauncherXsuiteDialog dialog = TestSupport.openDialog(instance);
            connect(dialog, "https://localhost:" + port);
            answer(JOptionPane.YES_OPTION);
            // The dialog handing over to the client shows as a non-null state set through setState
            // on this instance.
            TestSupport.waitFor(() -> instance.state != null);
            assertTrue(onEdt(() -> TestSupport.find(dialog, JLabel.class, "browser") != null));

            // A new dialog on a new instance must still offer the address just used as the first
            // item of its address box.
            LauncherXsuiteDialog next = TestSupport.openDialog(new TestSupport.TestInstance("client"));
            assertEquals("https://localhost:" + port, onEdt(() -> TestSupport.find(next, JComboBox.class, "address").getItemAt(0)));
        } finally {
            server.destroy();
        }
    }

    /**
     * Walks the tree depth first and appends each JLabel's text with a newline. A JLabel is not
     * descended into, even though it is itself a Container.
     */
    private static void collect(java.awt.Container container, StringBuilder text) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                text.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof java.awt.Container) {
                collect((java.awt.Container) component, text);
            }
        }
    }
}
