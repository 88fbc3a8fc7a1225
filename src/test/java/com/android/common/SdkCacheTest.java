/*
 * Robolectric tests of SdkCache and Request, each run after a fresh activity and
 * AndroidSdk.onCreate. They cover file names and round trips of bytes, streams, assets and
 * bitmaps, and external names split by the hash's first two characters. They also cover downloads
 * from a local HttpServer, Request's failure paths, typed small values, named caches, and text
 * stored as a seed-shifted byte block. Background results come back through blocking queues with
 * time-outs, so a lost callback fails the test rather than hanging it.
 */
package com.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.android.client.AndroidSdk;
import com.android.network.Request;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Files, downloads, small values, named caches and obfuscated text. */
@RunWith(RobolectricTestRunner.class)
public class SdkCacheTest {

    private Activity activity;
    private SdkCache cache;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SdkCache.cache() is read after onCreate, where makeValid binds it to this activity's
        // directories.
        AndroidSdk.onCreate(activity);
        cache = SdkCache.cache();
    }

    @Test
    public void cachesAndReadsBackInternalFiles() throws Exception {
        String root = activity.getFilesDir() + SdkEnv.CACHE_DIR;
        assertEquals(root + "900150983cd24fb0d6963f7d28e17f72", cache.makeName("abc", false));
        assertEquals("file://" + root + "900150983cd24fb0d6963f7d28e17f72", cache.makeUri("abc", false));

        assertTrue(cache.cache("bytes", "some text".getBytes(), false));
        assertTrue(cache.has("bytes", false));
        assertEquals("some text", cache.readText("bytes", false, false));
        // The static readText reads the stream that openCache returns and gives the same text as
        // the keyed read.
        assertEquals("some text", SdkCache.readText(cache.openCache("bytes", false)));
        assertTrue(cache.delete("bytes", false));
        assertFalse(cache.has("bytes", false));
        // After delete, a keyed read gives null instead of throwing.
        assertNull(cache.readText("bytes", false, false));

        assertTrue(cache.cacheInputStream("stream", new ByteArrayInputStream(new byte[20000]), false));
        assertEquals(20000, new File(cache.makeName("stream", false)).length());
        // All 20000 bytes arrive, and no file with a .td suffix is left beside the result.
        assertFalse(new File(cache.makeName("stream", false) + ".td").exists());

        assertTrue(cache.cacheAsset("banner_nine.json", false));
        assertTrue(cache.cacheAsset(activity, "broken.json", false));
        // Both the overload without a context and the one taking the activity copy an asset. A
        // name with no asset returns false.
        assertEquals(cache.readText("banner_nine.json", true, false), cache.readText("banner_nine.json", false, false));
        assertEquals(cache.readText("broken.json", true, false), cache.readText("broken.json", false, false));
        assertFalse(cache.cacheAsset("missing.json", false));

        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(1, 2, Color.BLUE);
        assertTrue(cache.cacheBitmap("bitmap", bitmap, false));
        // Size and two pixels are compared, so the round trip must keep exact colours, not just
        // the dimensions.
        Bitmap read = cache.readBitmap("bitmap", null, false);
        assertEquals(4, read.getWidth());
        assertEquals(Color.BLUE, read.getPixel(1, 2));
        assertEquals(Color.RED, read.getPixel(0, 0));
    }

    @Test
    public void externalNamesSplitByTwoCharactersMountedOrNot() {
        String hash = "900150983cd24fb0d6963f7d28e17f72";
        // Without mounted storage, the external root is the same as the internal one.
        assertEquals(cache.internalRoot(), cache.externalRoot());
        // External names split the hash: its first two characters, 90, become a folder and the
        // other 30 become the file name.
        assertEquals(cache.internalRoot() + "90/" + hash.substring(2), cache.makeName("abc", true));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The new storage state is picked up through a second makeValid, after which the external
        // root is the storage directory plus the cache folder.
        cache.makeValid(activity);
        String external = Environment.getExternalStorageDirectory() + SdkEnv.CACHE_DIR;
        assertEquals(external, cache.externalRoot());
        assertEquals(external + "90/" + hash.substring(2), cache.makeName("abc", true));
        assertTrue(cache.cache("abc", new byte[]{1, 2}, true));
        assertArrayEquals(new byte[]{1, 2}, cache.readText("abc", false, true).getBytes());
        // The same key is not found among internal files, so the two places stay separate.
        assertFalse(cache.has("abc", false));
    }

    @Test
    public void downloadsIntoCache() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port. The handler counts requests and answers 200
        // with a body only for paths starting with /file, and 404 with no body otherwise.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "downloaded".getBytes();
            boolean found = exchange.getRequestURI().getPath().startsWith("/file");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Capacity 4 exceeds the three callbacks this test waits for.
            BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
            SdkCache.CacheCallback callback = new SdkCache.CacheCallback() {
                @Override
                public void onSuccess(int tag, String file) {
                    results.add(tag + " " + file);
                }

                @Override
                public void onFailure(int tag) {
                    results.add(tag + " failed");
                }
            };
            String name = cache.makeName(base + "/file1", false);
            // The callback reports the tag passed in and the same name that makeName gives for the
            // URL.
            cache.cacheUrl(1, base + "/file1", false, callback);
            assertEquals("1 " + name, results.poll(10, TimeUnit.SECONDS));
            assertEquals("downloaded", cache.readText(base + "/file1", false, false));
            // The second call for the URL is answered from the cache, and the request counter
            // staying at 1 proves there was no second download.
            cache.cacheUrl(2, base + "/file1", false, callback);
            assertEquals("2 " + name, results.poll(10, TimeUnit.SECONDS));
            assertEquals("cached file needs no request", 1, requests.get());

            // A 404 reaches onFailure and leaves no file under that key.
            cache.cacheUrl(3, base + "/missing", false, callback);
            assertEquals("3 failed", results.poll(10, TimeUnit.SECONDS));
            assertFalse(cache.has(base + "/missing", false));

            // This overload returns the target path at once, so the loop polls up to 100 times at
            // 50 ms, about five seconds, for the file to appear.
            String path = cache.cacheUrl(base + "/file2", true);
            assertEquals(cache.makeName(base + "/file2", true), path);
            for (int i = 0; i < 100 && !new File(path).exists(); i++) {
                Thread.sleep(50);
            }
            assertEquals("downloaded", cache.readText(base + "/file2", false, true));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void requestFailsOnRefusedConnectionAndThrowingSuccess() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends 200 with no body, so run reaches onSuccess, and its throw must
            // reach onFailure with the 200 already read.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        StringBuilder failures = new StringBuilder();
        Request request = new Request(url) {
            @Override
            public void onSuccess(HttpURLConnection connection) throws Exception {
                throw new IllegalStateException("bad body");
            }

            @Override
            public void onFailure(int code, String exception) {
                failures.append(code).append(' ').append(exception).append(';');
            }
        };
        // The request runs on this thread, first against the live server and then after it stops.
        // There opening the connection fails before any status is read, so the code stays -1.
        request.run();
        server.stop(0);
        request.run();
        String[] seen = failures.toString().split(";");
        assertEquals("200 java.lang.IllegalStateException: bad body", seen[0]);
        assertTrue(seen[1], seen[1].startsWith("-1 java.net.ConnectException"));
    }

    @Test
    public void keepsSmallValues() {
        cache.saveObject("int", 42);
        cache.saveObject("long", 1L << 40);
        cache.saveObject("float", 2.5f);
        cache.saveObject("boolean", true);
        cache.saveObject("string", "text");
        assertEquals(42, cache.getInt("int", 0));
        assertEquals(1L << 40, cache.getLong("long", 0));
        assertEquals(2.5f, cache.getFloat("float", 0), 0);
        assertTrue(cache.getBoolean("boolean", false));
        assertEquals("text", cache.getString("string", null));

        // A getter for the wrong type or a missing key returns the given default, as the int read
        // of a string key returns 7.
        assertEquals(7, cache.getInt("string", 7));
        assertEquals(7L, cache.getLong("string", 7));
        assertEquals(7f, cache.getFloat("missing", 7), 0);
        assertTrue(cache.getBoolean("missing", true));
        assertEquals("def", cache.getString("missing", "def"));

        // Saving null removes the key, just as deleteObject does.
        cache.saveObject("int", null);
        cache.deleteObject("string");
        assertFalse(cache.hasObject("int"));
        assertEquals("def", cache.getString("string", "def"));
    }

    @Test
    public void namedCachesLiveUntilDestroyed() throws Exception {
        // makeCache returns one instance per name until it is destroyed, and its root sits one
        // level below the shared cache folder.
        SdkCache one = SdkCache.makeCache("one");
        assertSame(one, SdkCache.makeCache("one"));
        assertNotSame(one, SdkCache.makeCache("two"));
        assertEquals(activity.getFilesDir() + SdkEnv.CACHE_DIR + "one/", one.internalRoot());
        assertTrue(one.cache("key", new byte[]{1}, false));
        assertFalse(SdkCache.makeCache("two").has("key", false));

        // The name "one two" starts like "one", so this checks that destroying it leaves one's
        // files in place.
        SdkCache.makeCache("one two").destroy();
        assertTrue("a space in another root deletes nothing here", one.has("key", false));
        one.destroy();
        // destroy removes the root folder and drops the instance, so the next makeCache for that
        // name builds a new one; the two lines after clean up.
        assertFalse(new File(one.internalRoot()).exists());
        assertNotSame(one, SdkCache.makeCache("one"));
        SdkCache.makeCache("one").destroy();
        SdkCache.makeCache("two").destroy();

        BlockingQueue<Thread> ran = new ArrayBlockingQueue<>(1);
        // asyncTask must run the task off the calling thread, which the queued thread shows.
        cache.asyncTask(() -> ran.add(Thread.currentThread()));
        Thread thread = ran.poll(10, TimeUnit.SECONDS);
        assertNotSame(Thread.currentThread(), thread);
    }

    @Test
    public void readsObfuscatedText() throws Exception {
        // The text has two trailing spaces and a newline, and its first five bytes are shifted by
        // 3; every read must return it trimmed.
        byte[] secure = secure("Secret text  \n", 3, 5);
        assertEquals("Secret text", SdkCache.readSecureText(new ByteArrayInputStream(secure)));
        cache.cache("secure", secure, false);
        assertEquals("Secret text", cache.readSecureText("secure", false, false));
        assertEquals("Secret text", cache.readSecureText("secure.bin", true, false));
        // A missing key gives null.
        assertNull(cache.readSecureText("missing", false, false));
    }

    /** Seed byte, count of shifted leading bytes, data length, then the data. */
    private static byte[] secure(String text, int seed, int shifted) throws Exception {
        // The shift is a plain byte add, which wraps past 127; the reader must undo it on the
        // first shifted bytes only.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < shifted; i++) {
            data[i] += seed;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The block is one seed byte, then two big-endian four-byte ints, then the data. For
        // "Secret text  \n", which is 14 bytes, that makes 1 + 4 + 4 + 14 = 23 bytes.
        out.writeByte(seed);
        out.writeInt(shifted);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }
}
