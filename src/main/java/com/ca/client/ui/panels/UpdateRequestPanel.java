/*
 * Shows the request to move the installed client to the server's version. Its content is a
 * VersionPanel that is filled after each load from the state holder's UpdateState, and its action
 * only calls approveUpdate. The header names the move as update, sync or downgrade by comparing
 * the server and current versions. For server versions older than 3.3.0 the owner of the
 * installation directory is read, and a root owner turns the header into a cannot-downgrade
 * message and makes the action button text null.
 */
package com.ca.client.ui.panels;

import com.ca.client.ui.Messages;
import com.ca.client.ui.Platform;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.UpdateState;
import com.ca.client.updater.version.Version;

import java.awt.FlowLayout;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRequestPanel extends RequestPanel {
    
    private static final Logger LOG = LoggerFactory.getLogger(UpdateRequestPanel.class);
    
    private static final String ACTION_NAME = "update";

    private final VersionPanel versionPanel = new VersionPanel(this);

    public UpdateRequestPanel(Callbacks callbacks, Callbacks stateHolder) {
        super(callbacks, Messages.getInstance().getMessage("UPDATE_BUTTON_TEXT"), ACTION_NAME, stateHolder,
                Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_UPDATE"));
    }    

    @Override
    public JComponent createContent() {
        JPanel contentPane = new JPanel(new FlowLayout(FlowLayout.CENTER, 0 , 0));
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        contentPane.setOpaque(false);
        contentPane.add(versionPanel);
        // initialize runs after the version panel has been added to its container.
        versionPanel.initialize();
        return contentPane;
    }

    @Override
    protected void postLoad() {
        // Base loading runs first, then the version labels are set from the current UpdateState.
        super.postLoad();

        UpdateState updateState = stateHolder.getUpdateState();
        versionPanel.setVersions(updateState.getCurrentVersion().toString(),
                updateState.getServerVersion().toString(),
                updateState.getDescription());
    }

    @Override
    public void action() {
        stateHolder.approveUpdate();
    }

    @Override
    public void onError() {
    }

    @Override
    public String getHeader() {
        UpdateState state = stateHolder.getUpdateState();
        // update
        if (state.getServerVersion().isNewerThan(state.getCurrentVersion())) {
            return Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_UPDATE");
        }
        //we have same versions
        if (state.getServerVersion().compareTo(state.getCurrentVersion()) == 0) {
            return Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_SYNC");   
        }
        //downgrade/sync
        if (Platform.isLinux() && new Version(new int [] {3, 3, 0}).isNewerThan(state.getServerVersion())) {
           //and installation dir owned by root
           try {
               PosixFileAttributes posixFileAttributes = Files.readAttributes(FileSystemInstallationConnector
                       .getInstallationDir().toPath(), PosixFileAttributes.class);
               System.out.println("file owner: '"+ posixFileAttributes.owner()  +  "'\n");
               System.out.println("file group: '"+ posixFileAttributes.group()  +  "'\n");
               if ("root".equals(posixFileAttributes.owner().getName())) {
                   return Messages.getInstance().getMessage("WINDOW_HEADER_CANT_DOWNGRADE");   
               }
           } catch (Exception e) {
               LOG.info(e.getMessage(), e);
               return Messages.getInstance().getMessage("WINDOW_HEADER_CANT_DOWNGRADE");   
           }
        }
        return Messages.getInstance().getMessage("WINDOW_HEADER_REQUEST_DOWNGRADE");
    }

    @Override
    public String getActionButtonText() {
        UpdateState state = stateHolder.getUpdateState();
        //dont show update button when it runs from a root-owned installation dir
        if (new Version(new int [] {3, 3, 0}).isNewerThan(state.getServerVersion())) {
            try {
                PosixFileAttributes posixFileAttributes = Files.readAttributes(FileSystemInstallationConnector
                        .getInstallationDir().toPath(), PosixFileAttributes.class);
                System.out.println("file owner: '"+ posixFileAttributes.owner()  +  "'\n");
                System.out.println("file group: '"+ posixFileAttributes.group()  +  "'\n");
                if ("root".equals(posixFileAttributes.owner().getName())) {
                    return null;   
                }
            } catch (Exception e) {
                LOG.info(e.getMessage(), e);
                //hide button under linux
                if (Platform.isLinux()) {
                    return null;
                }
            }
        }
        //by default show update button
        return Messages.getInstance().getMessage("UPDATE_BUTTON_TEXT");
    }
    
}
