/*
 * Loads a bundled asset as UTF-8 text through the context's AssetManager and returns it as one
 * string.
 */
package com.quavelia.everybody.sync;

import android.content.Context;
import android.content.res.AssetManager;

import com.quavelia.everybody.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetReader {

    public static String readAsset(Context context, String assetName) {

        StringBuilder buf = new StringBuilder();

        AssetManager manager = context.getAssets();

        try {
            InputStream json = manager.open(assetName);
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "utf8"));
            String str;

            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();

        } catch (IOException e) {
            // The error is logged and only the text read so far is returned, so a missing asset
            // yields an empty string.
            Logger.logError(e);
        }

        return buf.toString();

    }
}
