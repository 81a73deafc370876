package com.welrotec.idgo800;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.welrotec.idgo800.internal.IDGoLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Manages the required permissions for the IDGo800 SDK
 * Provides means to make sure the required permissions are present in the application manifest
 * As well as helper functions to query the current permission status
 *
 */
public final class IDGoPermissionsManager {
	private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "IDGoPermissionsManager");

	/**
	 * All the permissions mandatory from the application package
	 */
	static final Collection<String> allPermissions = Collections.unmodifiableCollection(Arrays.asList(
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.NFC,
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			"android.permission.GET_TASKS",
			"android.permission.INTERNET"
	));

	/**
	 * Permissions related to localization
	 */
	private final static Collection<String> locationPermissions = Collections.unmodifiableCollection(Arrays.asList(
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	));

	/**
	 * Permissions related to storage
	 */
	private final static Collection<String> storagePermissions = Collections.unmodifiableCollection(Arrays.asList(
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	));

	/**
	 * Location, storage and phone state permissions
	 */
	private final static Collection<String> locationAndStoragePermissions;
	static {
		// This is the runtime-checked set: location, storage and READ_PHONE_STATE.
		// READ_PHONE_STATE belongs to no PermissionGroup, so it can never be ignored.
		final Collection<String> permissions = new HashSet<String>();
		permissions.addAll(locationPermissions);
		permissions.addAll(storagePermissions);
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		locationAndStoragePermissions = Collections.unmodifiableCollection(permissions);
	}

	/**
	 * The permissions of the smart card services supported by the SDK
	 */
	final static Collection<String> smartCardPackages = Collections
			.unmodifiableCollection(Arrays.asList("org.simalliance.openmobileapi.SMARTCARD", "com.dravozo.openmobileapi.SMARTCARD"));

	/**
	 * Static factory to allow for discarding the not-required runtime permissions group
	 * @param ignoredPermissionGroups Requested and ignored permission groups
	 */
	static IDGoPermissionsManager create(Collection<PermissionGroup> ignoredPermissionGroups, Context context) {
		// Each group maps to its permission names. Any group that is not passed adds nothing.
		final Collection<String> ignoredPermissions = new HashSet<String>();

		if(ignoredPermissionGroups.contains(PermissionGroup.LOCATION))
			ignoredPermissions.addAll(locationPermissions);
		if(ignoredPermissionGroups.contains(PermissionGroup.STORAGE))
			ignoredPermissions.addAll(storagePermissions);

		return new IDGoPermissionsManager(ignoredPermissions, context);
	}

	/**
	 * Each instance starts from a fresh copy, so removeAll in the constructor never alters the
	 * shared static set.
	 */
	private Collection<String> requiredPermissions = new HashSet<String>(locationAndStoragePermissions);

	private Context context;

	enum PermissionGroup {
		LOCATION,
		STORAGE
	}

	/**
	 * Construct the permission manager with the list of required permissions to be later checked on a need basis
	 * @param context Needed to check the permission with {ContextCompat.checkSelfPermission}
	 */
	private IDGoPermissionsManager(Collection<String> ignoredPermissions, Context context){
		// Runs after the field initializer, so the copy already exists. For example, ignoring
		// LOCATION and STORAGE leaves only READ_PHONE_STATE.
		requiredPermissions.removeAll(ignoredPermissions);

		this.context = context;
	}

	/**
	 * Throws if the required permissions that can be granted at runtime are not granted
	 */
	public final void assertRuntime()throws IDGoException {
		if(!isRuntimeGranted()) throw new IDGoException(IDGoErrors.GE_PERMISSION_NOT_GRANTED);
	}

	/**
	 * Returns false if the required permissions that can be granted at runtime are not granted
	 */
	public final boolean isRuntimeGranted() {
		// Also true when the required set is empty.
		return getMissingRuntime().length == 0;
	}

	/**
	 * Returns the required permissions that can be granted at runtime and are not granted
	 */
	public final String[] getMissingRuntime() {
		// Checked on every call, so grants or revocations made after build are reflected. The
		// order of the returned array is not defined.
		final Collection<String> missingPermissions = new HashSet<String>();
		for(final String permission : requiredPermissions)
			if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
				missingPermissions.add(permission);
			}

		return missingPermissions.toArray(new String[missingPermissions.size()]);
	}

	/**
	 * Returns the given permissions that are not requested in the Android Manifest of the package.
	 */
	final Collection<String> missingFromManifest(Collection<String> permissions){
		// If the package lookup fails, this stays empty and every given permission is reported as
		// missing.
		Collection<String> availablePermissions = Collections.emptySet();
		try {
			availablePermissions = Arrays.asList(context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).
					requestedPermissions);
		} catch(PackageManager.NameNotFoundException e){
			// Own package is queried, so it is not expected to be missing
		}

		// The input is copied first, so the caller's collection, here an unmodifiable constant, is
		// left unchanged.
		final Collection<String> unavailablePermissions = new HashSet<String>(permissions);
		unavailablePermissions.removeAll(availablePermissions);

		return unavailablePermissions;
	}
}
