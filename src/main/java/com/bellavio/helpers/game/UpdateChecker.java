/*
 * Fetches the first line from a URL asynchronously and turns it into a Result. The line must be
 * tab-separated, with the expected signature first and a version second; any further fields are
 * passed through unchanged.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.web.MiscWeb;

import java.util.Arrays;

/**
 * Checks if a newer version is available
 */
public final class UpdateChecker {
    private UpdateChecker() {
    }

    /**
     * Fields keep their defaults (false, null) unless the line matched, so check Successful before
     * reading the others.
     */
    public static class Result {
        public boolean Successful;
        public boolean HasNewVersion;
        public String Version;
        public String OtherData;
    }

    public static Task<Result> checkForUpdatesAsync(String url, String signature, final String myVersion) {
        return MiscWeb.getFirstLineAsync(url, 10240).awaitAndTranslate(response -> {
            Result result = new Result();

            String line = response.tryGetFirstLine();
            if (line != null) {
                // The -1 limit keeps trailing empty fields. For "sig\t1.2\tnotes\tx", Version is
                // "1.2" and OtherData is "notes\tx"; with exactly two fields OtherData is empty.
                String[] split = line.split("\t", -1);
                if (split.length >= 2 && split[0].equals(signature)) {
                    String foundVersion = split[1];
                    Log.App.info("UpdateChecker: Most recent version: " + foundVersion);
                    result.Successful = true;
                    result.Version = split[1];
                    // Any difference from myVersion counts as newer, because versions are compared
                    // as strings and not ordered.
                    result.HasNewVersion = !foundVersion.equals(myVersion);
                    result.OtherData = String.join("\t", Arrays.copyOfRange(split, 2, split.length));
                }
            }

            return result;
        });
    }
}
