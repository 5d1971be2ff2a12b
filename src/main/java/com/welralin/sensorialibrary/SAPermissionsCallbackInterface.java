package com.welralin.sensorialibrary;

/**
 * @ingroup sensorialibrary
 *
 * @brief Callback interface for requests that require permissions.
 *
 */
public interface SAPermissionsCallbackInterface {

    /**
     * Algorithm requires a permission that, optionally, can be turned on by
     * asking the user.
     * The user can ignore this request and proceed with a condition that certain features will not be available.
     * @param permissionsRequired a list of permissions required by this feature.
     */
    void didPermissionsOptionalRationaleRequested(String[] permissionsRequired);

    /**
     * Permissions that are required are granted.
     * @param permissionsRequired a list of permissions required by this feature.
     */
    void didPermissionsGranted(String[] permissionsRequired);

    /**
     * Permissions that are not granted, but which are available to be accepted
     * by the user.
     * @param permissionsRequired a list of permissions required by this feature.
     */
    void didPermissionsToBeRequested(String[] permissionsRequired);

    /**
     * Permissions that are required are disabled and cannot be granted.
     * @param permissionsRequired a list of permissions required by this feature.
     */
    void didPermissionsDisabled(String[] permissionsRequired);
}
