/*
 * A singleton that reports whether the permissions a system service needs are granted, as a
 * boolean. An optional map from service name to permission names is set once through
 * setPermissionMap, and hasPermissionFor looks the service up and checks every listed permission
 * against the PackageManager for the calling package.
 */
package k.a.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

/**
 * Contains helper methods to check if the permissions a system service needs have been granted (API >=23)
 * and returns a boolean instead of an int.
 */

@TargetApi(value = Build.VERSION_CODES.M)
public final class PermissionChecker {

    private static PermissionChecker INSTANCE = new PermissionChecker();
    private static final String TAG = "PermissionWrapper";
    private Map<String , List<String>> permissionMap = null;

    private PermissionChecker(){

    }

    public static synchronized PermissionChecker getInstance(){
        return INSTANCE;
    }

    public static synchronized PermissionChecker setPermissionMap(Map<String , List<String>> map){
        INSTANCE.permissionMap = map;
        return INSTANCE;
    }



    public boolean hasPermissionFor(@NonNull Context context, @NonNull String systemService){

        // With no map, or no entry for this service, no permissions are required and the answer is
        // true.
        if(permissionMap == null || permissionMap.get(systemService) == null)
            return true;

        return hasAllPermissions(context, permissionMap.get(systemService).toArray(new String[0]));
    }


    public  boolean hasAllPermissions(@NonNull Context context, @NonNull String[] perms) {
        if (perms == null)
        {
            throw new IllegalArgumentException();
        }

        boolean permitted = true;
        PackageManager pm = context.getPackageManager();
        for (int i=0; i<perms.length; i++)
        {
            // Using &= checks every permission instead of stopping at the first denial. An empty
            // array leaves permitted true.
            permitted &= pm.checkPermission(perms[i], context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
        return permitted;

    }
}
