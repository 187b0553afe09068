package k.a.permission;

import android.content.Context;

import com.lanrilor.core.Preconditions;

/**
 * Uses {@link PermissionChecker} to return a system service only if the app requesting it has the necessary
 * permissions. Not all System Services require permissions to access. If a service does not require permission
 * it can be accessed directly from {@link Context#getSystemService(String)} without using {@code 
 * GuardedServiceLocator}.
 *
 */
public final class GuardedServiceLocator
{
    private GuardedServiceLocator(){};


    /**
     * Use to get a System service only if the requesting component has permission to access it.
     * @param context calling context
     * @param systemService System service to retrieve
     * @return system service instance if the app has the permission or null.
     */
    public static Object getSystemServiceIfPermitted(Context context, String systemService){
        // Null context is not checked here and fails later when used.
        Preconditions.requireNonNull(systemService);

        return (PermissionChecker.getInstance().hasPermissionFor(context, systemService))?
                context.getSystemService(systemService) : null;
    }



}
