/*
 * Static resource-id lookup in the Context's own package; the class cannot be instantiated.
 */
package net.velberio.plugins.PlatformUtils;

import android.content.Context;

public final class PlatformUtils {

    private PlatformUtils() {
    }

    /**
     * Ritorna l'id della risorsa indicata nel package principale dell'app, 0 se non esiste.
     */
    public static int getResourceIdentifierFromMainPackage(Context context, String type, String name) {
        // getIdentifier takes the name before the type, the reverse of this method's parameters.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
