/*
 * Helpers shared by the UI tests. installation writes a temp folder with a version file and passes
 * it to FileSystemInstallationConnector.initializeDefault. startServer runs
 * stubs/UpdateServer.java in a child JVM and blocks until it prints its ready line. openDialog,
 * connect, click and answer then act on the dialog the way a user does. Every read or change of
 * Swing components goes through onEdt, which runs a Callable with invokeAndWait and rethrows its
 * exception on the calling thread; click instead posts the press with invokeLater, leaving the
 * test thread free to answer. answer and the tests poll with waitFor, and find locates components
 * by type and optional name.
 */
package com.ca.client.ui;

import com.ca.CommandLine;
import com.ca.client.proxy.pac.PacConfig;
import com.ca.client.updater.ClientState;
import com.ca.client.updater.ConnectorContext;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.Instance;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the launcher dialog as a user does, against the update-server stand-in in stubs/. */
final class TestSupport {

    /** The instance behind the dialog; its stop() only records, so that the test JVM goes on. */
    static class TestInstance implements Instance {
        CommandLine args;
        ClientState state;
        /**
         * Volatile because waitFor polls it from the test thread while stop() may be called on
         * another thread; UpdateTest resets it to false between steps.
         */
        volatile boolean stopped;

        TestInstance(String... commandLine) {
            args = new CommandLine(commandLine);
        }

        /**
         * Starting does nothing, so no client program is ever launched from the test JVM.
         */
        @Override public void start(String[] programArgs) { }
        @Override public void setState(ClientState state) { this.state = state; }
        @Override public ClientState getState() { return state; }
        @Override public CommandLine getArgs() { return args; }
        @Override public void stop() { stopped = true; }
    }

    /**
     * Each call makes a new temp folder, and the version file holds exactly the given text with no
     * trailing newline; callers add further files after it returns.
     */
    static Path installation(String version) throws Exception {
        Path root = Files.createTempDirectory("client");
        Files.writeString(root.resolve("version"), version);
        FileSystemInstallationConnector.initializeDefault(root.toFile(), new ConnectorContext(), new PacConfig());
        return root;
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed before the number is returned,
        // so the port is free but unreserved until the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/UpdateServer.java on the folder and waits until it serves. */
    static Process startServer(Path folder, int port) throws Exception {
        // Uses the java launcher of the running JDK in source-file mode. The script path is
        // relative, so tests must run from the directory that contains stubs/. Merging stderr into
        // stdout sends all of the child's output, keytool's included, through one reader.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/UpdateServer.java", folder.toString(), String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reads until the ready line. If the process exits first, readLine returns null and the
        // loop ends in the exception below.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("Update server serving")) {
                return server;
            }
        }
        throw new IllegalStateException("update server did not start");
    }

    static LauncherXsuiteDialog openDialog(Instance instance) throws Exception {
        return onEdt(() -> {
            LauncherXsuiteDialog dialog = new LauncherXsuiteDialog(instance);
            dialog.open(false);
            return dialog;
        });
    }

    /** Types the address and presses connect. */
    static void connect(LauncherXsuiteDialog dialog, String address) throws Exception {
        onEdt(() -> {
            // Setting the editor's item types free text, so any string works, even one not in the
            // box's list.
            find(dialog, JComboBox.class, "address").getEditor().setItem(address);
            return null;
        });
        click(dialog, "connect");
    }

    /** Presses the named button; later, since the press may open a modal message. */
    static void click(LauncherXsuiteDialog dialog, String name) throws Exception {
        // The lookup runs on the EDT. If no button has that name, button is null and the method
        // reference below throws NullPointerException at once.
        AbstractButton button = onEdt(() -> find(dialog, AbstractButton.class, name));
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a question or message, answers it with the value and returns its text. */
    static String answer(int value) throws Exception {
        // Carries the pane found on the EDT back to the test thread between the polling and
        // answering steps.
        AtomicReference<JOptionPane> pane = new AtomicReference<>();
        waitFor(() -> {
            pane.set(onEdtQuietly(() -> {
                // Only showing JDialogs are searched, and the first JOptionPane found in the first
                // matching window is the one answered.
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        JOptionPane found = find(window, JOptionPane.class, null);
                        if (found != null) {
                            return found;
                        }
                    }
                }
                return null;
            }));
            return pane.get() != null;
        });
        // setValue on a JOptionPane that was shown through its own dialog makes that dialog close,
        // so the waiting show call returns this value. String.valueOf turns a non-string message
        // into its toString text.
        return onEdt(() -> {
            String message = String.valueOf(pane.get().getMessage());
            pane.get().setValue(value);
            return message;
        });
    }

    /**
     * Depth first, in component order. A component of the right type is returned before its
     * children are searched, and a null name matches any name.
     */
    static <T extends Component> T find(Container root, Class<T> type, String name) {
        for (Component component : root.getComponents()) {
            if (type.isInstance(component) && (name == null || name.equals(component.getName()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a true condition returns at once; a false
        // one is retried every 100 ms until 30 s have passed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait blocks until the action has run. It throws an Error when called on the EDT
        // itself, so these helpers are for test threads only.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        // Checked and runtime exceptions from the action are rethrown unchanged on the caller's
        // thread.
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * For lambdas that cannot throw checked exceptions, such as waitFor conditions; failures come
     * back wrapped in IllegalStateException.
     */
    static <T> T onEdtQuietly(Callable<T> action) {
        try {
            return onEdt(action);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TestSupport() {
    }
}
