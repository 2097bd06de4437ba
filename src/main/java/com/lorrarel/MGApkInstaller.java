/*
 * Installs an APK file as an update of the running app through the platform PackageInstaller, on a
 * background thread, and reports progress in a shared string that callers poll with status().
 * install() streams the file into a new session, registers a receiver for an action private to
 * this package, then commits the session with a PendingIntent aimed at that receiver, which opens
 * the system confirmation screen or records the outcome.
 */
package com.lorrarel;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

public class MGApkInstaller {
    /**
     * Written by the worker thread and the receiver and read through status(); volatile makes each
     * new value visible to other threads. It moves through "copia N", "conferma", "ok", or a
     * message starting with "errore:".
     */
    private static volatile String status = "";

    public static String status() { return status; }

    public static void install(Activity act, String path) {
        status = "copia 0";
        new Thread(new Runnable() { public void run() {
            try {
                android.content.pm.PackageInstaller pi = act.getPackageManager().getPackageInstaller();
                android.content.pm.PackageInstaller.SessionParams sp = new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The session is bound to this app's own package name, so an APK for any other
                // package fails to install.
                sp.setAppPackageName(act.getPackageName());
                File src = new File(path);
                sp.setSize(src.length());
                int sid = pi.createSession(sp);
                android.content.pm.PackageInstaller.Session session = pi.openSession(sid);
                FileInputStream in = new FileInputStream(src);
                java.io.OutputStream out = session.openWrite("base.apk", 0, src.length());
                byte[] buf = new byte[65536]; int n; long copied = 0;
                // The percentage is computed in long before the cast so large files cannot
                // overflow, and Math.max avoids dividing by zero on an empty file; 32768 of 65536
                // bytes gives 50.
                while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); copied += n; status = "copia " + (int)(copied * 100 / Math.max(1, src.length())); }
                session.fsync(out); out.close(); in.close();
                String action = act.getPackageName() + ".MG_INSTALL_STATUS";
                android.content.BroadcastReceiver rec = new android.content.BroadcastReceiver() {
                    public void onReceive(android.content.Context c, android.content.Intent i) {
                        // A missing status reads as -999 and ends in the error branch;
                        // PENDING_USER_ACTION is negative, so the receiver stays registered for
                        // the broadcast after the user's choice.
                        int st = i.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -999);
                        // Success and the failures (0 and up) end the session, so the receiver goes.
                        if (st >= android.content.pm.PackageInstaller.STATUS_SUCCESS) act.unregisterReceiver(this);
                        if (st == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            android.content.Intent conf = i.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
                            if (conf != null) { conf.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(conf); status = "conferma"; }
                            else status = "errore: conferma non disponibile";
                        } else if (st == android.content.pm.PackageInstaller.STATUS_SUCCESS) status = "ok";
                        else status = "errore: " + st + " " + i.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) act.registerReceiver(rec, new android.content.IntentFilter(action), android.content.Context.RECEIVER_NOT_EXPORTED);
                else act.registerReceiver(rec, new android.content.IntentFilter(action));
                android.content.Intent intent = new android.content.Intent(action).setPackage(act.getPackageName());
                // From Android 12 the PendingIntent must be mutable so the installer can add its
                // status extras; using the session id as request code keeps each session's
                // PendingIntent separate.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                session.commit(PendingIntent.getBroadcast(act, sid, intent, flags).getIntentSender());
                session.close();
            } catch (Throwable t) { status = "errore: " + t; }
        } }).start();
    }
}
