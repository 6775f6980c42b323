/*
 * Application class that only inherits MultiDexApplication's setup and adds nothing of its own.
 */
package apps.syrupy.photocompress;

import androidx.multidex.MultiDexApplication;

public class SyrupyApplication extends MultiDexApplication {
}
