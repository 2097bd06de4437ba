/*
 * Drives MGApkInstaller through HostExample's helpers under Robolectric. install starts the APK
 * copy into a PackageInstaller session and polls the statuses it passes through. answer then plays
 * the system's reply to that session. After that, MGApkInstaller.status() is read back as a plain
 * string. The tests cover a full copy and commit, the pending-confirmation answer with and without
 * an intent, a failure code and a path that does not exist.
 */
package com.lorrarel;

import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MGApkInstallerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh activity is built for each test, so sessions and started activities from one test
     * are not seen by another.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void copiesCommitsAndReportsOk() throws Exception {
        // The file holds 150000 zero bytes. The list of distinct statuses seen while the worker
        // ran must include one containing "copia 100".
        assertTrue(HostExample.install(act, Files.write(tmp.newFile().toPath(), new byte[150000]).toString()).contains("copia 100"));
        // The committed session must name the game's package, which shows that the install reached
        // a real PackageInstaller session.
        assertEquals("com.lorrarel.game", act.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        HostExample.answer(act, new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("ok", MGApkInstaller.status());
        // No receivers remain registered on the application after the success answer, so whatever
        // receiver the install added must be removed once it has handled it.
        assertTrue(shadowOf(act.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void systemAnswersBecomeStatuses() throws Exception {
        HostExample.install(act, tmp.newFile().getPath());
        Intent pending = new Intent().putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION);
        // A pending-user-action answer that carries EXTRA_INTENT must start that intent, and the
        // test requires FLAG_ACTIVITY_NEW_TASK on it.
        HostExample.answer(act, new Intent(pending).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        assertEquals("conferma", MGApkInstaller.status());
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals("confirm", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The same status without EXTRA_INTENT must become an error status instead of starting
        // anything.
        HostExample.answer(act, pending);
        assertEquals("errore: conferma non disponibile", MGApkInstaller.status());

        // Any other code is reported as its number followed by EXTRA_STATUS_MESSAGE, so 5 and
        // "conflitto" give "errore: 5 conflitto".
        HostExample.answer(act, new Intent().putExtra(EXTRA_STATUS, 5).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflitto"));
        assertEquals("errore: 5 conflitto", MGApkInstaller.status());
    }

    @Test
    public void missingFileReportsTheException() throws Exception {
        // The path is never created, so the worker's FileNotFoundException surfaces as the error
        // status text.
        HostExample.install(act, tmp.getRoot() + "/none.apk");
        assertTrue(MGApkInstaller.status().startsWith("errore: java.io.FileNotFoundException"));
    }
}
