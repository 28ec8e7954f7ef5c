/*
 * Stand-in for the device's recovery, which Robolectric lacks: installPackage records the file
 * that it was given instead of rebooting into recovery to install it. Registered in
 * src/test/resources/robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem
{
    public static File installed;

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        installed = packageFile;
    }
}
