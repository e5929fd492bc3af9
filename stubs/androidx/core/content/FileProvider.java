// Stand-in for androidx.core's FileProvider (androidx is not served by the registries here): only what MainActivity calls.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import provider.FileProviderConfig;

import java.io.File;
import java.io.IOException;

public class FileProvider {
    // Reads the roots that the manifest's provider for this authority declares in its paths meta-data.
    public static FileProviderConfig getConfig(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        XmlResourceParser parser = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        FileProviderConfig config = new FileProviderConfig(authority);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                // Only files-path and cache-path roots are read in this stub; other tags are
                // silently skipped, whereas the androidx class also maps external-path,
                // external-files-path, external-cache-path and external-media-path.
                File base = "files-path".equals(tag) ? context.getFilesDir() : "cache-path".equals(tag) ? context.getCacheDir() : null;
                if (base != null) {
                    config.roots.put(parser.getAttributeValue(null, "name"), new File(base, parser.getAttributeValue(null, "path")).getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return config;
    }

    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
