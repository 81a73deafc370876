/*
 * Holds the settings that IDGoMain.initialize(IDGoMainConfig) reads: the context, the events
 * listener, the always-on BLE scan flag, the license signature and a permission manager. Instances
 * come only from Builder, because the constructor is private. build creates the permission manager
 * and throws instead of returning a config when the package manifest lacks required permissions.
 */
package com.welrotec.idgo800;

import android.content.Context;
import android.text.TextUtils;

import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.SystemUtils;

import java.util.Collection;
import java.util.HashSet;

public class IDGoMainConfig
{
    private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "IDGoMainConfig");

    private EventsListener eventsListener = null;
    private boolean bleScanAlways = false;
    private byte appSignature[] = null;
    private IDGoPermissionsManager permissionManager;

    private Context context;

    /**
     * This constructor does no null check itself; the Builder constructor rejects a null context
     * before calling it.
     */
    private IDGoMainConfig(Context context)
    {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public EventsListener getEventsListener() {
        return eventsListener;
    }

    public boolean isBleScanAlways() {
        return bleScanAlways;
    }

    public byte[] getAppSignature() {
        return appSignature;
    }

    /**
     * The permission manager is set only in build, so it is non-null on any config a caller can
     * obtain. IDGoMain calls assertRuntime on it before doing anything else.
     */
    public IDGoPermissionsManager getPermissionManager() {
        return permissionManager;
    }

    public static class Builder
    {
        /**
         * Setters write straight into this one instance and build returns the same instance, so a
         * setter called after build still changes the returned config.
         */
        private IDGoMainConfig config;
        /**
         * Because this is a set, repeated ignore calls add a group only once. The ignored groups
         * narrow only the runtime permission check, not the manifest check in build.
         */
        private Collection<IDGoPermissionsManager.PermissionGroup> ignoredPermissions = new HashSet<IDGoPermissionsManager.PermissionGroup>();

        public Builder(Context context)
        {
            if (context == null) throw new IllegalArgumentException("context must be non-null");

            config = new IDGoMainConfig(context);
        }

        public IDGoMainConfig build()
        {
            config.permissionManager = IDGoPermissionsManager.create(ignoredPermissions, config.context);

            final IDGoPermissionsManager pm = config.permissionManager;

            // Check that the package manifest includes permissions required by the SDK.
            {
                // Both lists go into one set, so a permission that appears in both is reported
                // once. The join order follows set iteration and is not fixed.
                final Collection<String> missingPermissions = new HashSet<String>();
                missingPermissions.addAll(pm.missingFromManifest(IDGoPermissionsManager.smartCardPackages));
                missingPermissions.addAll(pm.missingFromManifest(IDGoPermissionsManager.allPermissions));
                if (missingPermissions.size() > 0)
                {
                    throw new IllegalStateException("Missing required permission: " + TextUtils.join(", ", missingPermissions));
                }
            }

            return config;
        }

        public Builder setEventsListener(EventsListener eventsListener) {
            config.eventsListener = eventsListener;
            return this;
        }

        public Builder enableBleScanAlways() {
            config.bleScanAlways = true;
            return this;
        }

        public Builder setAppSignature(String hexAppSignature) {
            config.appSignature = SystemUtils.hexToBytes(hexAppSignature);
            return this;
        }

        public Builder ignoreLocationPermissions() {
            ignoredPermissions.add(IDGoPermissionsManager.PermissionGroup.LOCATION);
            return this;
        }

        public Builder ignoreStoragePermissions() {
            ignoredPermissions.add(IDGoPermissionsManager.PermissionGroup.STORAGE);
            return this;
        }
    }
}
