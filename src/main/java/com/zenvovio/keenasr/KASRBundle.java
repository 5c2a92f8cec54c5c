package com.zenvovio.keenasr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class is responsible for copying the ASR bundle from the APK assets to internal storage.
 */

public class KASRBundle {

    private static final String TAG = "KeenASR.KASRBundle";
    private static final String INSTALLED_FILE_NAME = "INSTALLED";
    private final AssetManager assetManager;

    public KASRBundle(Context context) {
        assetManager = context.getAssets();
    }

    /**
     * Checks if bundle is installed using a flag file.
     * @param bundleRoot the path where the bundle is installed
     * @return true if bunder is installed, false otherwise
     */
    public boolean isInstalled(String bundleRoot) {
        // Only the existence of the flag is checked, never its contents. installASRBundle writes
        // the flag under installPath/bundleName, so pass that combined path here for the two to
        // agree.
        File fileFlag = new File(bundleRoot + "/" + INSTALLED_FILE_NAME);
        return fileFlag.exists();
    }
    /**
     * Installs the ASR bundle from assets to a specified path.
     *
     * @param bundleName the name of the ASR bundle in the assets directory
     * @param installPath the path where the bundle should be copied
     * @return true if the bundle was installed successfully, false otherwise
     */
    public boolean installASRBundle(String bundleName, String installPath) {
        ArrayList<String> assets = new ArrayList<>();
        try {
            // A false result means the name lists no children (missing or empty folder), which is
            // treated as no bundle rather than as an error.
            if (!getAssetList(assets, bundleName)) {
                Log.w(TAG, String.format("No assets found in the APK using specified bundle name %s", bundleName));
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }

        Log.i(TAG, String.format("Installing ASR bundle (%s) to %s (total of %d assets)", bundleName, installPath, assets.size()));
        try {
            // asset paths already start with the bundle name
            syncAssets(assets, installPath);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        Log.i(TAG, String.format("Marking bundle in %s as installed.", installPath + "/" + bundleName));
        // The flag is written only after every asset copied; a failed copy returns earlier, so
        // isInstalled stays false. An already present flag makes createNewFile return false, which
        // is not treated as failure.
        File file = new File(installPath + "/" + bundleName + "/" + INSTALLED_FILE_NAME);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Recursively traverses the asset directory and adds all file paths to a list.
     *
     * @param assetList the list to populate with asset paths
     * @param root the root directory to start the traversal
     * @return true if assets were found and added to the list, false otherwise
     * @throws IOException if an error occurs while accessing the assets
     */
    private boolean getAssetList(ArrayList<String> assetList, String root) throws IOException {
        // list() gives an empty array both for a plain file and for an empty folder, so an empty
        // folder is listed as if it were a file. Null is the only case treated as an error.
        String[] children = assetManager.list(root);

        if (children == null) {
            throw new IOException(String.format("Error getting assets from %s for installing", root));
        } else if (children.length == 0) {
            return false;
        } else {
            for (String asset : children) {
                // Each entry keeps the root prefix, e.g. root "bundle" with child "conf/x.conf"
                // gives "bundle/conf/x.conf".
                String child = root + "/" + asset;
                if (!getAssetList(assetList, child)) {
                    assetList.add(child);
                }
            }
        }
        return true;
    }

    /**
     * Copies an asset from the asset directory to internal storage.
     *
     * @param srcAsset the path of the asset in the asset directory
     * @param targetDir the target directory in internal storage
     * @return true once the asset was copied
     * @throws IOException if an error occurs while reading or writing the asset
     */
    private boolean copy(String srcAsset, String targetDir) throws IOException {
        InputStream instream = assetManager.open(new File(srcAsset).getPath());

        // The asset path, bundle name included, is mirrored under targetDir, so parent folders
        // must exist before the stream opens.
        File file = new File(targetDir, srcAsset);
        file.getParentFile().mkdirs();

        OutputStream outstream = new FileOutputStream(file);
        // Both streams are closed whether or not the copy fails.
        try {
            // A 1 MiB (1048576-byte) buffer is allocated for each file copied.
            final int READ_BLOCK_SIZE = 1048576;

            byte[] buffer = new byte[READ_BLOCK_SIZE];
            int read;
            while ((read = instream.read(buffer)) != -1) {
                // A zero-length read would loop forever; one single-byte read forces progress or
                // detects end of stream.
                if (read == 0) {
                    read = instream.read();
                    if (read < 0) {
                        // EOF
                        break;
                    }
                    outstream.write(read);
                    continue;
                }
                outstream.write(buffer, 0, read);
            }
        } finally {
            outstream.close();
            instream.close();
        }
        return true;
    }

    /**
     * Copies all assets from the given list to the target directory.
     *
     * @param allAssets the list of asset paths
     * @param targetDir the target directory in internal storage
     * @return true once all assets were copied
     * @throws IOException if an error occurs while copying assets
     */
    private boolean syncAssets(ArrayList<String> allAssets, String targetDir) throws IOException {
        // Copying stops at the first failed asset and rethrows; files already copied stay on disk
        // and no flag is written.
        for (String asset : allAssets) {
            try {
                copy(asset, targetDir);
            } catch (IOException e) {
                Log.w(TAG, String.format("Unable to copy asset %s to %s", asset, targetDir));
                throw e;
            }
            Log.i(TAG, String.format("Copying asset %s to %s", asset, targetDir));
        }
        return true;
    }
}
