/*
 * Checks under Robolectric that the app's name string, manifest icon, launcher drawables and
 * requested permissions line up with the generated R resource ids.
 */
package com.lorrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import com.lorrarel.game.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {
    @Test
    public void manifestAndResourcesMatchR() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Meccanic Garage", app.getString(R.string.app_name));
        assertEquals(R.mipmap.app_icon, app.getApplicationInfo().icon);
        // The drawables are discarded: the loop passes only if every id resolves, because
        // getDrawable throws for a missing resource.
        for (int id : new int[] {R.mipmap.app_icon_round, R.mipmap.ic_launcher_background, R.mipmap.ic_launcher_foreground}) app.getDrawable(id);
        // getPackageInfo throws NameNotFoundException unless the app is installed under exactly
        // this package name.
        String[] permissions = app.getPackageManager().getPackageInfo("com.lorrarel.game", PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(permissions).contains("android.permission.REQUEST_INSTALL_PACKAGES"));
    }
}
