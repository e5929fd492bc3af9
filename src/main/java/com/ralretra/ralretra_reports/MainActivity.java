/*
 * Starts installation of an APK on disk. installApk turns the file path into a content URI under
 * the app's FileProvider authority, then hands it to an ACTION_VIEW chooser with read permission
 * granted.
 */
package com.ralretra.ralretra_reports;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import core.BaseActivity;
import core.StringUtils;
import provider.FileProviderConfig;
import util.Checks;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    public final String channelName = "com.ralretra.reports/installer";

    public final void installApk(String filePath) {
        File file = new File(filePath);
        // The existence check comes first, so a missing file fails with its own message and no
        // intent is started for it.
        if (!file.exists()) throw new IllegalStateException(StringUtils.concat("APK file not found: ", filePath));
        FileProviderConfig config = FileProvider.getConfig(this, getPackageName() + ".fileprovider");
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // Pick the configured root with the longest path that contains the file
        Map.Entry<String, File> root = null;
        // A root matches only if the canonical path starts with the root path plus a slash, so
        // /data/app does not match /data/apps/x.apk. For example, roots /data/files and
        // /data/files/apks both contain /data/files/apks/a.apk, and the longer one wins.
        for (Map.Entry<String, File> candidate : config.roots.entrySet()) {
            String candidatePath = candidate.getValue().getPath();
            if (FileProvider.removeTrailingSlash(canonicalPath).startsWith(FileProvider.removeTrailingSlash(candidatePath) + "/")
                    && (root == null || candidatePath.length() > root.getValue().getPath().length())) {
                root = candidate;
            }
        }
        if (root == null) {
            throw new IllegalArgumentException(StringUtils.concat("Failed to find configured root that contains ", canonicalPath));
        }
        String rootPath = root.getValue().getPath();
        // The relative part drops the root prefix and the slash after it. A root path that already
        // ends in a slash has no extra character to skip.
        String relativePath = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
                : canonicalPath.substring(rootPath.length() + 1);
        String encodedPath = Uri.encode(root.getKey()) + "/" + Uri.encode(relativePath, "/");
        Uri uriForFile = new Uri.Builder().scheme("content").authority(config.authority).encodedPath(encodedPath).build();
        Checks.checkNotNullExpressionValue(uriForFile, "getUriForFile(...)");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }
}
