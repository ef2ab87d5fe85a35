/*
 * Starts the client process: it applies optional logging settings from log.user.properties in the
 * working directory, runs Bootstrap.init, sets the Swing look and feel and the AWT application
 * class name, then logs memory figures. It then asks InstanceManagerImpl for a port. A successful
 * start makes this process the first instance, while an InstanceConflictException makes it a
 * second instance bound to the port that the exception reports. Any exception escaping these steps
 * is logged and ends the process with exit status 1.
 */
package com.ca;

import com.ca.client.ui.Messages;
import com.ca.client.updater.Instance;
import com.ca.client.updater.InstanceImpl;
import com.ca.client.updater.InstanceManager;
import com.ca.client.updater.InstanceManagerImpl;
import com.ca.client.updater.connectors.InstanceConflictException;

import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final String METAL_LAF = "MetalLookAndFeel";

    private static final Logger LOG = LoggerFactory.getLogger(Main.class.getName());

    public static void main(final String[] args) {

        File logUserProps = new File("log.user.properties");
        // A present but empty file only raises the jxbrowser logging level; a non-empty file is
        // also loaded as the log4j configuration.
        if (logUserProps.exists()) {
            System.setProperty("jxbrowser.logging.level", "ALL");
            if (logUserProps.length() > 0) {
                System.setProperty("log4j.configuration", "log.user.properties");
                PropertyConfigurator.configure(logUserProps.getAbsolutePath());
            }
        }

        Bootstrap.init();

        try {
            LOG.info("Application started with parameters " + Arrays.toString(args));

            try {
                String laf = UIManager.getSystemLookAndFeelClassName();
                // A Metal system look and feel is swapped for the GTK class name; if that class
                // can't be loaded, setLookAndFeel throws, the error is logged and startup
                // continues with the default.
                if (laf.contains(METAL_LAF)) {
                    laf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
                }
                UIManager.setLookAndFeel(laf);
            } catch (Exception e) {
                LOG.error("Look and Feel configuration failed", e);
            }

            try {
                final Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
                // The field is looked up on the concrete toolkit class, so a toolkit that lacks it
                // ends in the NoSuchFieldException branch with only a warning.
                final Field awtAppClassNameField = defaultToolkit.getClass().getDeclaredField("awtAppClassName");
                try {
                    awtAppClassNameField.setAccessible(true);
                    awtAppClassNameField.set(defaultToolkit, Messages.getInstance().getMessage("APP_TITLE") + "\0");
                } catch (Exception e) {
                    LOG.warn("Can't update awtAppClassName, " + e.getMessage());
                }

            } catch (NoSuchFieldException | SecurityException e) {
                LOG.warn("Can't update awtAppClassName, " + e.getMessage());
            }

            LOG.info("Free memory: " + Runtime.getRuntime().freeMemory() + " bytes");
            LOG.info("Available memory: " + Runtime.getRuntime().totalMemory() + " bytes");
            LOG.info("Maximum memory: " + Runtime.getRuntime().maxMemory() + " bytes");

            final InstanceManager instanceManager = new InstanceManagerImpl();

            Instance instance;
            try {
                final int port = instanceManager.start();

                instance = new InstanceImpl(port, true);
            } catch (InstanceConflictException e) {
                LOG.info("Starting second instance. Reason: " + e);
                final int port = e.getPort();
                instance = new InstanceImpl(port, false);
            }
            instance.start(args);
        } catch (Exception e) {
            LOG.error("Starting application failed.", e);
            System.exit(1);
        }

    }
}
