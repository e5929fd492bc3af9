/*
 * A file provider's authority, together with its named root directories.
 */
package provider;

import java.io.File;
import java.util.HashMap;

public final class FileProviderConfig {
    public final String authority;
    // Root name -> canonical root directory
    public final HashMap<String, File> roots = new HashMap<>();

    public FileProviderConfig(String authority) {
        this.authority = authority;
    }
}
