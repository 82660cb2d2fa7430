/*
 * Builds a permission name by appending a fixed suffix to the calling app's package name.
 */
package net.vallara.common.security;

import android.content.Context;

public class SecurityPermissions {
    public static String getFrameworkPermission(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }
}
