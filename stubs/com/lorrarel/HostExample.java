package com.lorrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example host: plays the game engine, and the system that answers the install, under Robolectric.
 * mvn test -Dtest=HostExample -Dkey=KEY_FILE -Dapk=APK_FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] key = MGKeyVault.getOrCreateDataKey(System.getProperty("key"));
        boolean same = Arrays.equals(key, MGKeyVault.getOrCreateDataKey(System.getProperty("key")));
        System.out.printf("key %064x, same on the second call: %b%n", new BigInteger(1, key), same);
        for (String status : install(act, System.getProperty("apk"))) System.out.println("status " + status);
        answer(act, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        System.out.println("status " + MGApkInstaller.status());
    }

    /** Returns the distinct statuses polled until the install's worker ends (10 s at most). */
    public static List<String> install(Activity act, String apk) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MGApkInstaller.install(act, apk);
        List<Thread> workers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        List<String> seen = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(1)) {
            boolean alive = workers.stream().anyMatch(Thread::isAlive);
            String status = MGApkInstaller.status();
            if (!seen.contains(status)) seen.add(status);
            if (!alive || System.currentTimeMillis() > end) return seen;
        }
    }

    /** Sends the system's answer to the install's PendingIntent. */
    public static void answer(Activity act, Intent result) throws Exception {
        List<PackageInstaller.SessionInfo> sessions = act.getPackageManager().getPackageInstaller().getAllSessions();
        Intent sent = new Intent(act.getPackageName() + ".MG_INSTALL_STATUS").setPackage(act.getPackageName());
        // Android's installer sends this status broadcast by itself when a committed session
        // finishes. Here the caller's intent supplies the status extras on demand, and idling the
        // main looper delivers the broadcast at once.
        PendingIntent.getBroadcast(act, sessions.get(sessions.size() - 1).getSessionId(), sent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(act, 0, result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
