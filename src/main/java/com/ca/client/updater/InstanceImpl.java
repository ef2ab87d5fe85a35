/*
 * Lets one process per installation own the launcher while later starts only forward their
 * arguments. On its first start call, a first instance creates an RMI registry on the loopback
 * interface, exports itself under a fixed name and opens the launcher dialog on the Swing thread.
 * Later start calls on it, local or remote, store the new arguments and reopen the dialog. A
 * non-first instance looks up the first one on the same port and calls its start remotely; stop
 * unlocks the installation and exits the JVM.
 */
package com.ca.client.updater;

import com.ca.CommandLine;
import com.ca.Main;
import com.ca.client.ui.LauncherXsuiteDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A first instance serves itself on its port, on this machine only, and shows the launcher dialog;
 * a second instance hands its arguments to the first one and ends.
 */
public class InstanceImpl implements Instance {

    private static final Logger LOG = LoggerFactory.getLogger(InstanceImpl.class);

    private static final String NAME = "Instance";

    private final int port;
    private final boolean first;
    /**
     * Holds the relaunch command with no program arguments until start replaces it.
     */
    private CommandLine args = new CommandLine(launcher(new String[0]));
    private ClientState state;
    private Registry registry;
    private LauncherXsuiteDialog dialog;

    public InstanceImpl(int port, boolean first) {
        this.port = port;
        this.first = first;
    }

    /**
     * Synchronized so that a local call and RMI calls on other threads never both see registry as
     * null and create it twice.
     */
    @Override
    public synchronized void start(String[] programArgs) throws RemoteException {
        if (!first) {
            try {
                ((Instance) LocateRegistry.getRegistry("localhost", port).lookup(NAME)).start(programArgs);
            } catch (NotBoundException e) {
                throw new RemoteException("No instance on port " + port, e);
            }
            LOG.info("Command line handed over to the instance on port " + port);
            return;
        }
        args = new CommandLine(launcher(programArgs));
        if (registry == null) {
            // Remote stubs carry this host name, so callers connect back over localhost.
            System.setProperty("java.rmi.server.hostname", "localhost");
            RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
            registry = LocateRegistry.createRegistry(port, null, loopback);
            // Exported on the registry's port with the same loopback factory, so the object is
            // reachable only from this machine.
            registry.rebind(NAME, UnicastRemoteObject.exportObject(this, port, null, loopback));
            SwingUtilities.invokeLater(() -> {
                dialog = new LauncherXsuiteDialog(this);
                dialog.open(true);
            });
        } else {
            LOG.info("Handed over command line " + Arrays.toString(programArgs));
            // dialog is assigned in the task that the first start queued, and Swing runs queued
            // tasks in order, so dialog is set by the time this runs.
            SwingUtilities.invokeLater(() -> dialog.open(false));
        }
    }

    /** The command that starts this client again: the JVM, its class path and the main class, then the arguments. */
    private static String[] launcher(String[] programArgs) {
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).getAbsolutePath());
        }
        List<String> result = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", String.join(File.pathSeparator, classPath), Main.class.getName()));
        result.addAll(Arrays.asList(programArgs));
        return result.toArray(new String[0]);
    }

    @Override
    public void setState(ClientState state) {
        this.state = state;
    }

    @Override
    public ClientState getState() {
        return state;
    }

    @Override
    public CommandLine getArgs() {
        return args;
    }

    @Override
    public void stop() {
        LOG.info("Stopping instance");
        FileSystemInstallationConnector.getInstance().unlockInstallation();
        System.exit(0);
    }
}
