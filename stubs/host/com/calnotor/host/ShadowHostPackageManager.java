// Host stand-in (Robolectric) for the device's provider lookup: the authority "media" is the device's media store,
// HostMediaStore, which the content resolver creates at its first use in each test (and in the start command).
// Robolectric's own FakeMediaProvider is switched off in the pom (robolectric.installFakeMediaProvider=false).
package com.calnotor.host;

import android.app.ApplicationPackageManager;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected ProviderInfo resolveContentProvider(String name, int flags) {
        if (!MediaStore.AUTHORITY.equals(name)) {
            return super.resolveContentProvider(name, flags);
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = name;
        info.name = HostMediaStore.class.getName();
        info.packageName = "com.android.providers.media";
        info.exported = true;
        return info;
    }
}
