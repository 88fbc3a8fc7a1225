/*
 * Stores files under an internal root and an external root, each named by an MD5 of the caller's
 * key. It also offers asset copying, URL downloads, bitmap and text reads, and a small key-value
 * store of text files. Instances are kept per root in a shared map, and makeValid must run before
 * any paths are used, since it sets the context and both roots that makeName joins onto. Downloads
 * and async tasks share one executor of five workers, and streamed writes go to a temporary .td
 * file that is renamed once complete.
 */
package com.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.android.async.AsyncExecutor;
import com.android.network.Request;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class SdkCache {

    public interface CacheCallback {
        void onSuccess(int tag, String file);

        void onFailure(int tag);
    }

    /**
     * Default instance with an empty root. Unlike makeCache results, it is not made valid here, so
     * its roots and context stay null until makeValid is called.
     */
    private static final SdkCache cache = new SdkCache("");

    public static SdkCache cache() {
        return cache;
    }

    /**
     * Registry of per-root instances, guarded by the class lock in makeCache and destroy.
     */
    private static final HashMap<String, SdkCache> MAP = new HashMap<>();
    private String internalRoot;
    private String externalRoot;
    private Context context;

    /**
     * Returns the same instance for a repeated root; a new instance is made valid with the SDK
     * context before it is registered.
     */
    public synchronized static SdkCache makeCache(String root) {
        if (MAP.containsKey(root)) {
            return MAP.get(root);
        }
        SdkCache cache = new SdkCache(root);
        cache.makeValid(SdkEnv.context());
        MAP.put(root, cache);
        return cache;
    }

    private static final AsyncExecutor executor = new AsyncExecutor(5);
    private final String root;
    private final String tag;

    /**
     * tag keeps the bare root as the map key, while root gets a trailing slash for joining paths,
     * so "img" becomes "img/"; an empty root adds nothing.
     */
    private SdkCache(String root) {
        tag = root;
        if (root.length() > 0) {
            this.root = root + "/";
        } else {
            this.root = "";
        }
    }

    public void makeValid(Context context) {
        this.context = context;
        internalRoot = context.getFilesDir() + SdkEnv.CACHE_DIR + root;
        makeValid(internalRoot);
        // When external storage is not mounted, the external root falls back to the internal one,
        // so calls with external=true still work.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            externalRoot = Environment.getExternalStorageDirectory() + SdkEnv.CACHE_DIR + root;
            makeValid(externalRoot);
        } else {
            externalRoot = internalRoot;
        }
        SdkLog.log("Cache#make valid: i: " + internalRoot + " e: " + externalRoot);
    }

    private void makeValid(String dirName) {
        File file = new File(dirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        // A plain file sitting at the path is replaced by a directory.
        if (!file.isDirectory()) {
            file.delete();
            file.mkdirs();
        }
    }

    /**
     * Removes both trees and unregisters this root; when both roots are the same path, the second
     * delete finds nothing.
     */
    public void destroy() {
        deleteFiles(internalRoot);
        deleteFiles(externalRoot);
        synchronized (SdkCache.class) {
            MAP.remove(tag);
        }
    }

    public String internalRoot() {
        return internalRoot;
    }

    public String externalRoot() {
        return externalRoot;
    }

    public static void deleteFiles(String path) {
        File file = new File(path);  //要删除的目录
        if (file.exists()) { //判断是否存在
            String[] deleteCmd = {"rm", "-r", path};
            try {
                // waitFor blocks until rm finishes, so the files are gone when this returns.
                Runtime.getRuntime().exec(deleteCmd).waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public String makeUri(String fileName, boolean external) {
        return "file://" + makeName(fileName, external);
    }

    /**
     * The key is hashed first. External names split the hash into a two-character folder and the
     * rest, so a hash "ab12…" gives externalRoot + "ab/12…"; internal names stay flat.
     */
    public String makeName(String fileName, boolean external) {
        fileName = SdkEnv.md5(fileName);
        if(external){
            return externalRoot + fileName.substring(0, 2) + "/" + fileName.substring(2);
        } else {
            return internalRoot + fileName;
        }
    }

    public void asyncTask(Runnable runnable) {
        executor.execute(runnable);
    }

    public boolean cacheAsset(Context context, String fileName, boolean external) {
        try {
            InputStream is = openAsset(context, fileName);
            // Reads what available() reports in a single read and gives up if fewer bytes arrive,
            // rather than writing a partial copy.
            byte[] buffer = new byte[is.available()];
            int count = is.read(buffer);
            is.close();
            SdkLog.log("Cache#count " + count + " buf len " + buffer.length);
            if (count != buffer.length) {
                return false;
            }
            FileOutputStream fos = output(makeName(fileName, external));
            fos.write(buffer);
            // Syncs to disk before closing, so the copy is on storage when true is returned.
            fos.getFD().sync();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as the overload above, but opens the asset through this cache's own context.
     */
    public boolean cacheAsset(String fileName, boolean external) {
        try {
            InputStream is = openAsset(fileName);
            byte[] buffer = new byte[is.available()];
            int count = is.read(buffer);
            is.close();
            SdkLog.log("Cache#count " + count + " buf len " + buffer.length);
            if (count != buffer.length) {
                return false;
            }
            FileOutputStream fos = output(makeName(fileName, external));
            fos.write(buffer);
            fos.getFD().sync();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void cacheUrl(final int tag, final String url, final boolean external, final CacheCallback callback) {
        final String name = makeName(url, external);
        // Even a cache hit reports success on an executor thread, so the callback always arrives
        // asynchronously.
        if (has(name)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(tag, name);
                }
            });
        } else {
            executor.execute(new Request(url) {
                @Override
                public void onSuccess(HttpURLConnection connection) throws Exception {
                    // The URL itself is the cache key; failing to save and a failed request both
                    // lead to onFailure.
                    if (cacheInputStream(url, connection.getInputStream(), external)) {
                        callback.onSuccess(tag, name);
                    } else {
                        callback.onFailure(tag);
                    }
                }

                @Override
                public void onFailure(int code, String exception) {
                    super.onFailure(code, exception);
                    callback.onFailure(tag);
                }
            });
        }
    }

    /**
     * Returns the eventual path at once; the download runs in the background, so the file may not
     * exist yet when this returns.
     */
    public String cacheUrl(String url, final boolean external) {
        final String name = makeName(url, external);
        if (!has(name)) {
            executor.execute(new Request(url) {
                @Override
                public void onSuccess(HttpURLConnection connection) throws Exception {
                    cacheInputStream(url, connection.getInputStream(), external);
                }
            });
        }
        return name;
    }

    public boolean cache(String fileName, byte[] buffer, boolean external) {
        try {
            FileOutputStream fos = output(makeName(fileName, external));
            fos.write(buffer);
            fos.getFD().sync();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean cacheBitmap(String fileName, Bitmap bmp, boolean external) {
        try {
            FileOutputStream fos = output(makeName(fileName, external));
            // PNG ignores the quality value; when compression fails, the partly written file is
            // deleted and false is returned.
            boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.getFD().sync();
            fos.close();
            if (!compressed) {
                delete(fileName, external);
            }
            return compressed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean cacheInputStream(String fileName, InputStream is, boolean external) {
        try {

            String file = makeName(fileName, external);
            // Writing to a .td sibling and renaming only after the sync keeps has() and readers
            // from seeing a half-written file under the final name. The input stream is left open
            // for the caller.
            String td = file + ".td";
            FileOutputStream fos = output(td);

            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.getFD().sync();
            fos.close();

            File tmp = new File(td);
            return tmp.renameTo(new File(file));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates missing parent folders, which the two-character external subfolders need.
     */
    private FileOutputStream output(String fileName) throws Exception {
        File f = new File(fileName);
        File parentFile = f.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        return new FileOutputStream(f);
    }

    /**
     * Takes an already built path; the public overload hashes a key first.
     */
    private boolean has(String fileName) {
        return new File(fileName).exists();
    }

    public boolean has(String fileName, boolean external) {
        return has(makeName(fileName, external));
    }

    /**
     * Key-value entries always live under the internal root.
     */
    public boolean hasObject(String key){
        return has(key,false);
    }

    public String readSecureText(String fileName, boolean isAsset, boolean external) {
        try {
            InputStream is;
            if (isAsset) {
                is = openAsset(fileName);
            } else {
                is = openCache(fileName, external);
            }
            return decode(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expected layout: one seed byte, an int count of bytes to transform, an int payload length,
     * then the payload. Each of the first count bytes has the seed subtracted and is cut back to a
     * byte, so seed 3 turns 0x44 into 0x41; later bytes are kept as read. The result is converted
     * with the default charset and trimmed.
     */
    private static String decode(InputStream is) throws Exception {
        DataInputStream in = new DataInputStream(is);
        int seed = in.readByte();
        int len = in.readInt();
        int fileLen = in.readInt();
        byte[] data = new byte[fileLen];
        in.read(data);
        int n = data.length;
        for (int i = 0; i < n; i++) {
            int t = data[i];
            if(len-- > 0) {
                t += seed;
                if(t > 0xFF && data[i] >= 128) {
                    t = data[i];
                } else {
                    t = data[i] - seed;
                }
            } else {
                t = data[i];
            }
            data[i] = (byte) t;
        }
        in.close();
        return new String(data).trim();
    }

    /**
     * Also catches Error, so any decoding failure, out-of-memory included, returns null.
     */
    public static String readSecureText(InputStream is) {
        try {
            return decode(is);
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap readBitmap(String fileName, Bitmap reusable, boolean external) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // From Honeycomb on, the old bitmap's memory is offered for reuse; on earlier versions
            // it is recycled instead. Any exception or error, such as out-of-memory, gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                options.inBitmap = reusable;
            } else {
                reusable.recycle();
            }
            return BitmapFactory.decodeFile(makeName(fileName, external), options);
        } catch (Exception | Error e) {
            return null;
        }
    }

    /**
     * Returns null when the file cannot be opened; callers such as readText then fail inside their
     * own try and return null.
     */
    public FileInputStream openCache(String fileName, boolean external) {
        try {
            return new FileInputStream(makeName(fileName, external));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public InputStream openAsset(String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InputStream openAsset(Context context, String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String readText(String fileName, boolean isAsset, boolean external) {
        try {
            InputStream is;
            if (isAsset) {
                is = openAsset(fileName);
            } else {
                is = openCache(fileName, external);
            }
            // Relies on available() covering the whole stream and reads it in one call; the bytes
            // become a string in the default charset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Line breaks are dropped, so lines are joined with nothing between them.
     */
    public static String readText(InputStream is) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean delete(String file, boolean external) {
        return new File(makeName(file,external)).delete();
    }

    //----------------------物理Cache----------------------
    public int getInt(String key, int def) {
        try {
            // A missing key and unparsable contents both give def, here and in the other typed
            // getters.
            if (!hasObject(key)) {
                return def;
            }
            String s = readText(key, false, false);
            return Integer.parseInt(s);
        } catch (Exception ignore) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            if (!hasObject(key)) {
                return def;
            }
            String s = readText(key, false, false);
            return Long.parseLong(s);
        } catch (Exception ignore) {
            return def;
        }
    }

    public float getFloat(String key, float def) {
        try {
            if (!hasObject(key)) {
                return def;
            }
            String s = readText(key, false, false);
            return Float.parseFloat(s);
        } catch (Exception ignore) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            if (!hasObject(key)) {
                return def;
            }
            String s = readText(key, false, false);
            // Any text other than "true", ignoring case, reads as false.
            return Boolean.parseBoolean(s);
        } catch (Exception ignore) {
            return def;
        }
    }

    public String getString(String key, String def) {
        if (hasObject(key)) {
            String content = readText(key, false, false);
            return content == null ? def : content;
        } else {
            return def;
        }
    }

    /**
     * A null value deletes the entry; any other value is stored as its String.valueOf text, which
     * the typed getters parse back.
     */
    public void saveObject(String key, Object value) {
        if (value == null) {
            deleteObject(key);
        } else {
            cache(key, String.valueOf(value).getBytes(), false);
        }
    }

    public void deleteObject(String key) {
        delete(key,false);
    }
}
