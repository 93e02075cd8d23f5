/*
 * Gives the licensing SDK's texts, kept in the properties bundle beside this class.
 */
package net.peltarel.android.licensing.smart;

import java.util.ResourceBundle;

public final class ResourceFactory {

    private ResourceFactory() {
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("net.peltarel.android.licensing.smart.Messages");
    }
}
