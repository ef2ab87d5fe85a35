/*
 * Checks the update-request panel's header and action-button text for server versions above, equal
 * to and below the installed 3.4.0. It sets the dialog's updateState field directly instead of
 * connecting, and the panel reflects each new value on the next call. One LauncherDialogCallbacks
 * object is passed for both of the panel's constructor arguments.
 */
package com.ca.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.client.ui.panels.UpdateRequestPanel;
import com.ca.client.updater.UpdateState;
import com.ca.client.updater.version.Version;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class UpdateRequestPanelTest {

    @Test
    void headerNamesUpdateSyncDowngradeOrCannotDowngrade() throws Exception {
        java.nio.file.Path root = TestSupport.installation("3.4.0");
        LauncherXsuiteDialog dialog = TestSupport.onEdt(() -> new LauncherXsuiteDialog(new TestSupport.TestInstance("client")));
        LauncherDialogCallbacks callbacks = new LauncherDialogCallbacks(dialog);
        UpdateRequestPanel panel = new UpdateRequestPanel(callbacks, callbacks);

        dialog.updateState = state("3.5.0");
        assertEquals(message("WINDOW_HEADER_REQUEST_UPDATE"), panel.getHeader());
        dialog.updateState = state("3.4.0");
        assertEquals(message("WINDOW_HEADER_REQUEST_SYNC"), panel.getHeader());
        dialog.updateState = state("3.3.0");
        assertEquals(message("WINDOW_HEADER_REQUEST_DOWNGRADE"), panel.getHeader());
        assertEquals(message("UPDATE_BUTTON_TEXT"), panel.getActionButtonText());

        // The 3.2.0 case needs a root-owned installation folder. Otherwise assumeTrue aborts the
        // test here, which marks it skipped rather than failed after the earlier checks have
        // passed.
        Assumptions.assumeTrue("root".equals(Files.getOwner(root).getName()), "installation owned by root");
        dialog.updateState = state("3.2.0");
        assertEquals(message("WINDOW_HEADER_CANT_DOWNGRADE"), panel.getHeader());
        assertNull(panel.getActionButtonText());
    }

    private static UpdateState state(String serverVersion) {
        // Current version is always 3.4.0; the description is empty and all three lists are empty.
        return new UpdateState(Version.parse("3.4.0"), Version.parse(serverVersion), "", List.of(), List.of(), List.of());
    }

    private static String message(String key) {
        return Messages.getInstance().getMessage(key);
    }
}
