/*
 * Runs a full update against a live local server in four ordered steps that share one
 * installation, served folder, server process, instance and dialog, so each step starts from what
 * the previous one left. setUp installs 3.4.0 with app.txt "old" and serves 3.5.0 with app.txt
 * "new" and an executable bin/run.sh. It then connects, accepts the certificate and waits for the
 * update-request panel. Step 1 corrupts the served file and expects nothing installed to change.
 * Steps 2 and 3 update and check content, permissions, version, deletion and the restart command.
 * Step 4 blocks the restart. Run alone or reordered, the steps break, since step 2 expects the
 * "NEW" written in step 1.
 */
package com.ca.client.ui;

import static com.ca.client.ui.TestSupport.answer;
import static com.ca.client.ui.TestSupport.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.client.ui.panels.UpdateRequestPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateTest {

    private static Path root;
    private static Path served;
    private static Process server;
    private static String address;
    /** Restarting runs the instance's command line in the installation; this one records its address argument. */
    private static final TestSupport.TestInstance instance = new TestSupport.TestInstance("sh", "-c", "echo \"$0\" > restarted");
    private static LauncherXsuiteDialog dialog;

    @BeforeAll
    static void setUp() throws Exception {
        root = TestSupport.installation("3.4.0");
        Files.writeString(root.resolve("app.txt"), "old");
        served = Files.createTempDirectory("server");
        Files.writeString(served.resolve("version"), "3.5.0");
        Files.writeString(served.resolve("app.txt"), "new");
        Files.createDirectories(served.resolve("bin"));
        Files.writeString(served.resolve("bin/run.sh"), "echo run");
        // rwxr-x--- is mode 750; step 2 expects this mode to arrive unchanged on the installed
        // copy.
        Files.setPosixFilePermissions(served.resolve("bin/run.sh"), PosixFilePermissions.fromString("rwxr-x---"));
        int port = TestSupport.freePort();
        address = "https://localhost:" + port;
        server = TestSupport.startServer(served, port);
        dialog = TestSupport.openDialog(instance);
        connect(dialog, address);
        // reconnect answers no message, so later connects rely on this acceptance not being asked
        // for again.
        answer(JOptionPane.YES_OPTION);
        waitForUpdateRequest();
    }

    @AfterAll
    static void tearDown() {
        server.destroy();
    }

    private static void waitForUpdateRequest() throws InterruptedException {
        TestSupport.waitFor(() -> TestSupport.onEdtQuietly(() -> dialog.getContentPane() instanceof UpdateRequestPanel));
    }

    /**
     * Reopens the dialog on the EDT, types the same address and waits for a new request panel,
     * whose request is built from the server's current files.
     */
    private static void reconnect() throws Exception {
        TestSupport.onEdt(() -> {
            dialog.open(false);
            return null;
        });
        connect(dialog, address);
        waitForUpdateRequest();
    }

    @Test
    @Order(1)
    void wrongChecksumShowsTheErrorAndChangesNothingInstalled() throws Exception {
        Files.writeString(served.resolve("app.txt"), "NEW"); // served content no longer matches the listed checksum
        // The update works from the file list fetched in setUp, which lists the checksum of "new".
        // "NEW" has the same 3-byte size, so only the checksum differs.
        TestSupport.click(dialog, "update");
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith(Messages.getInstance().getMessage("UPDATE_ERROR", "")));
        assertEquals("old", Files.readString(root.resolve("app.txt")));
        try (var cached = Files.list(root.resolve("cache"))) { // the bad download is not kept as a cached copy
            assertTrue(cached.noneMatch(file -> file.getFileName().toString().startsWith("app.txt.")));
        }
        assertEquals("3.4.0", Files.readString(root.resolve("version")));
        // run.sh would be a new file, so its absence shows the failed update added nothing.
        assertFalse(Files.exists(root.resolve("bin/run.sh")));
        assertFalse(instance.stopped);
    }

    @Test
    @Order(2)
    void updateReplacesFilesWritesTheVersionAndRestarts() throws Exception {
        // The new connection lists the checksum of "NEW", so this update can succeed.
        reconnect();
        TestSupport.click(dialog, "update");
        // Stopping the instance marks the end of the update, so the file checks below run only
        // after it.
        TestSupport.waitFor(() -> instance.stopped);
        assertEquals("NEW", Files.readString(root.resolve("app.txt")));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(root.resolve("bin/run.sh"))));
        assertEquals("3.5.0", Files.readString(root.resolve("version")));
        // The restart command writes its file on its own, so the test polls for it instead of
        // reading at once.
        TestSupport.waitFor(() -> Files.exists(root.resolve("restarted")));
        assertEquals("--address=" + address + "\n", Files.readString(root.resolve("restarted")));
    }

    @Test
    @Order(3)
    void fileTheServerDropsIsDeleted() throws Exception {
        // stopped is still true from step 2, and without this reset the waitFor below would pass
        // at once.
        instance.stopped = false;
        Files.delete(served.resolve("app.txt"));
        // The version must differ from the installed 3.5.0 for an update to be offered, and
        // app.txt no longer appears in the served list.
        Files.writeString(served.resolve("version"), "3.6.0");
        reconnect();
        TestSupport.click(dialog, "update");
        TestSupport.waitFor(() -> instance.stopped);
        assertFalse(Files.exists(root.resolve("app.txt")));
        assertEquals("3.6.0", Files.readString(root.resolve("version")));
    }

    @Test
    @Order(4)
    void blockedRestartIsReported() throws Exception {
        instance.stopped = false;
        Files.writeString(served.resolve("version"), "3.7.0");
        reconnect();
        // Set before the click, so the update runs with restarting blocked.
        dialog.setRestartBlocked(true);
        TestSupport.click(dialog, "update");
        assertEquals(Messages.getInstance().getMessage("RESTART_BLOCKED"), answer(JOptionPane.OK_OPTION));
        // The new version is written even though the restart was refused, and the instance is not
        // stopped.
        assertEquals("3.7.0", Files.readString(root.resolve("version")));
        assertFalse(instance.stopped);
    }
}
