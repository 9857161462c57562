package standin.server;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.transport.exchange.*;
import org.jalvirix.updatesys.transport.exchange.json.*;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the update server (not the real one): a small loopback HTTP server over a
 * repository folder, for tests and local runs.
 * Every answer is computed from the request and the repository:
 * &lt;repo&gt;/&lt;app&gt;/&lt;rev&gt;/... are full revision trees, the other entries of &lt;app&gt;/ are settings
 * (locked, minrev, encrypted, extensions.json, changelog/, cut, corrupt), keys/ holds the RSA pair
 * and .cache/ the built packages and changelogs.
 * <p>
 * Start: {@code java -cp target/classes:<deps> standin.server.UpdateServer <repo> [port]}; prints
 * "port=&lt;port&gt;" and "publicKey=&lt;Base64 X.509&gt;" (the value of Setup.getPublicSignatureKey()).
 */
public class UpdateServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String  CO   = ".clientOptions", SO = ".serverOptions";
    private final File           repo;
    private final HttpServer     http;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(daemon("upd-http"));
    private final ExecutorService buildThread = Executors.newSingleThreadExecutor(daemon("upd-build"));
    private final SecureRandom   random      = new SecureRandom();
    private final Set<String>    pongs       = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Build> builds  = new HashMap<String, Build>();
    private final Map<String, String> hashes = Collections.synchronizedMap(new HashMap<String, String>());
    private PrivateKey           privateKey;
    private String               publicKey;

    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <repo> [port]");
            System.exit(2);
        }
        final UpdateServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("port=" + server.getPort());
        System.out.println("publicKey=" + server.getPublicKey());
        System.out.flush();
        Thread.currentThread().join();
    }

    public static UpdateServer start(final File repo, final int port) throws Exception {
        return new UpdateServer(repo, port);
    }

    private UpdateServer(final File repo, final int port) throws Exception {
        this.repo = repo.getAbsoluteFile();
        loadKeys();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        http.setExecutor(httpThreads);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange ex) throws IOException {
                UpdateServer.this.handle(ex);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdownNow();
        buildThread.shutdownNow();
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /** RSA 2048: keys/private.key (PKCS#8) and keys/public.key (X.509), Base64; made on first start. */
    private void loadKeys() throws Exception {
        final File priv = new File(repo, "keys/private.key"), pub = new File(repo, "keys/public.key");
        if (!priv.isFile() || !pub.isFile()) {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, random);
            final KeyPair pair = gen.generateKeyPair();
            priv.getParentFile().mkdirs();
            write(priv, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()).getBytes(UTF8), false);
            write(pub, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()).getBytes(UTF8), false);
        }
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text(priv))));
        publicKey = text(pub);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(final HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getPath();
            final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body;
            if (path.startsWith("/m1/") || path.startsWith("/m2/")) {
                serveFile(ex, path.substring(4));
                return;
            } else if (path.equals("/uid")) {
                body = System.currentTimeMillis() + "_" + (random.nextLong() >>> 1) + "_" + Long.toString(random.nextLong() >>> 1, 36);
            } else if (path.equals("/pkg")) {
                body = pkg(q);
            } else if (path.equals("/ids")) {
                body = ids(q);
            } else if (path.equals("/track")) {
                body = track(q);
            } else {
                send(ex, 404, "Not found: " + path);
                return;
            }
            send(ex, 200, body);
        } catch (final CutException e) {
            // leaving the handler with an IOException makes the JDK server drop the connection
            throw e;
        } catch (final Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void send(final HttpExchange ex, final int code, final String body) throws IOException {
        final byte[] bytes = body.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        final OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static Map<String, String> query(final String raw) throws IOException {
        final Map<String, String> ret = new HashMap<String, String>();
        if (raw != null) {
            for (final String part : raw.split("&")) {
                final int i = part.indexOf('=');
                if (i > 0) {
                    ret.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
                }
            }
        }
        return ret;
    }

    private static class CutException extends IOException {
        CutException(final String msg) {
            super(msg);
        }
    }

    /** /m1|m2/&lt;app&gt;/&lt;name&gt; from .cache/&lt;app&gt;/, with Range (bytes=N-) and the app's cut setting. */
    private void serveFile(final HttpExchange ex, final String rel) throws IOException {
        final String[] parts = rel.split("/");
        final File file = parts.length == 2 && safe(parts[0]) && safe(parts[1]) ? new File(cacheDir(parts[0]), parts[1]) : null;
        if (file == null || !file.isFile()) {
            send(ex, 404, "Not found: " + rel);
            return;
        }
        final long length = file.length();
        long from = 0;
        final String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "Range not satisfiable");
                return;
            }
        }
        final File cutFile = new File(appDir(parts[0]), "cut");
        final long cut = from == 0 && parts[1].endsWith(".pkg") && cutFile.isFile() ? Long.parseLong(text(cutFile)) : -1;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        final OutputStream os = ex.getResponseBody();
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(from);
            long todo = cut >= 0 && cut < length ? cut : length - from;
            final byte[] buffer = new byte[64 * 1024];
            int len;
            while (todo > 0 && (len = raf.read(buffer, 0, (int) Math.min(buffer.length, todo))) > 0) {
                os.write(buffer, 0, len);
                todo -= len;
            }
            if (cut >= 0 && cut < length) {
                os.flush();
                throw new CutException("cut after " + cut + " of " + length + " bytes: " + rel);
            }
        } finally {
            raf.close();
        }
        os.close();
    }

    // ------------------------------------------------------------------ requests

    private String pkg(final Map<String, String> q) throws Exception {
        final String app = q.get("app");
        final File appDir = appDir(app);
        final TreeMap<Integer, File> revs = revisions(appDir);
        final int rev = parseInt(q.get("rev"), -1), dst = parseInt(q.get("dst"), -1);
        final String pong = pong(q.get("ping"));
        if (appDir != null && appDir.isDirectory() && q.get("exception") != null) {
            logException(appDir, q.get("exception"));
        }
        if (revs.isEmpty() || dst >= 0 && !revs.containsKey(dst)) {
            return error(ErrorCode.UNKNOWN_REVISION, -1, pong);
        }
        final int dest = dst >= 0 ? dst : revs.lastKey();
        if (new File(appDir, "locked").exists()) {
            return error(ErrorCode.LOCKED, dest, pong);
        }
        final File minrev = new File(appDir, "minrev");
        if (minrev.isFile()) {
            final String[] m = text(minrev).split("\\s+", 2);
            if (rev >= 0 && rev < Integer.parseInt(m[0])) {
                return new LastChanceResponse(m.length > 1 ? m[1] : "").toString();
            }
        }
        if (rev == dest) {
            return json(new Up2DateJsonResponse(), ResponseStatus.OK, dest, pong);
        }
        final Map<String, List<String>> ext = extensions(appDir);
        final Set<String> eid = csv(q.get("eid")), eip = csv(q.get("eip")), eir = csv(q.get("eir"));
        final Set<String> clientIds = new HashSet<String>(eid);
        clientIds.removeAll(eip);
        clientIds.addAll(eir);
        final TreeMap<String, File> from = revs.containsKey(rev) ? view(revs.get(rev), ext, clientIds) : new TreeMap<String, File>();
        final TreeMap<String, File> to = view(revs.get(dest), ext, eid);
        DeduplicationMode dedup = DeduplicationMode.NONE;
        try {
            dedup = DeduplicationMode.valueOf(q.get("dedup"));
        } catch (final Exception ignore) {
        }
        final File corruptFile = new File(appDir, "corrupt");
        final Plan plan = plan(from, to, dedup, "1".equals(q.get("jdiff")));
        plan.app = app;
        plan.dst = dest;
        plan.encrypted = new File(appDir, "encrypted").exists();
        plan.corrupt = corruptFile.isFile() ? text(corruptFile) : null;
        if (plan.ops.isEmpty()) {
            return json(new NoChangesJsonResponse(), ResponseStatus.EMPTY, dest, pong);
        }
        final String key = plan.key(publicKey);
        final File meta = new File(cacheDir(app), key + ".meta");
        final HashMap<String, DiskSpaceChanges> space = new HashMap<String, DiskSpaceChanges>();
        space.put("", new DiskSpaceChanges().addChanged(plan.changed).addRequired(plan.required));
        Build build = null;
        synchronized (builds) {
            // a finished build writes its .meta before it leaves the map
            if (!meta.isFile() && (build = builds.get(key)) == null) {
                builds.put(key, build = new Build(key, plan));
                buildThread.submit(build);
            }
        }
        if (build != null) {
            final WaitJsonResponse wait = new WaitJsonResponse();
            wait.setEta(build.eta());
            wait.setCheckInterval(1000);
            wait.setDiskSpaceChanges(space);
            return json(wait, ResponseStatus.WAIT, dest, pong);
        }
        final String[] m = text(meta).split(" ");
        final PackageJsonResponse ret = new PackageJsonResponse();
        ret.setUrls(mirrors(app, key + ".pkg"));
        ret.setHash(m[0]);
        ret.setSize(Long.parseLong(m[1]));
        ret.setContentSize(Long.parseLong(m[2]));
        ret.setEncrypted(plan.encrypted);
        ret.setDiskSpaceChanges(space);
        final File changelog = new File(appDir, "changelog/" + dest + ".txt");
        if ("1".equals(q.get("chlg")) && changelog.isFile()) {
            addChangelog(ret, app, dest, changelog);
        }
        return json(ret, ResponseStatus.URL, dest, pong);
    }

    private String ids(final Map<String, String> q) throws IOException {
        final File appDir = appDir(q.get("app"));
        final TreeMap<Integer, File> revs = revisions(appDir);
        return new IDsResponse(revs.isEmpty() ? -1 : revs.lastKey(), new ArrayList<String>(extensions(appDir).keySet())).toString();
    }

    private String track(final Map<String, String> q) throws IOException {
        final File appDir = appDir(q.get("app"));
        final TrackDataWrapper data = JSonStorage.restoreFromString(q.get("data"), new TypeRef<TrackDataWrapper>(TrackDataWrapper.class) {
        });
        if (appDir == null || !appDir.isDirectory() || data == null || data.getData() == null) {
            return "ERROR";
        }
        synchronized (this) {
            write(new File(appDir, "track.log"), (data.getData().replaceAll("[\r\n]+", " ") + "\n").getBytes(UTF8), true);
        }
        return "OK";
    }

    /** exception parameter: Base64 of gzip of a stack trace (the client sends the plain text when gzip fails). */
    private synchronized void logException(final File appDir, final String value) throws IOException {
        String trace;
        try {
            final InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)));
            trace = new String(readAll(in), UTF8);
        } catch (final Exception e) {
            trace = value;
        }
        write(new File(appDir, "exceptions.log"), ("----- " + new java.util.Date() + "\n" + trace + "\n").getBytes(UTF8), true);
    }

    private String error(final ErrorCode code, final int dest, final String pong) {
        final ErrorJsonResponse ret = new ErrorJsonResponse();
        ret.setErrorCode(code);
        return json(ret, ResponseStatus.ERROR, dest, pong);
    }

    private static String json(final ServerJsonResponse r, final ResponseStatus status, final int dest, final String pong) {
        r.setStatus(status);
        r.setTimeStamp(System.currentTimeMillis());
        r.setPong(pong);
        r.setDestRevision(dest);
        return JSonStorage.toString(r);
    }

    /** The same value for a ping this server issued, a new one otherwise. */
    private String pong(final String ping) {
        if (ping != null && ping.length() > 0 && pongs.contains(ping)) {
            return ping;
        }
        final byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        final String ret = Base64.getEncoder().encodeToString(bytes);
        pongs.add(ret);
        return ret;
    }

    private DownloadUrlList mirrors(final String app, final String name) {
        final DownloadUrlList ret = new DownloadUrlList();
        ret.add(new DownloadMirror(getBaseUrl() + "m1/" + app + "/" + name, 1));
        ret.add(new DownloadMirror(getBaseUrl() + "m2/" + app + "/" + name, 2));
        return ret;
    }

    private void addChangelog(final ChangeLogJsonResponse r, final String app, final int dest, final File changelog) throws IOException {
        final byte[] bytes = java.nio.file.Files.readAllBytes(changelog.toPath());
        final String hash = sha256(bytes);
        final String name = "changelog-" + dest + "-" + hash.substring(0, 16) + ".txt";
        final File cached = new File(cacheDir(app), name);
        if (!cached.isFile()) {
            cached.getParentFile().mkdirs();
            final File tmp = new File(cached.getPath() + ".tmp" + Thread.currentThread().getId());
            write(tmp, bytes, false);
            tmp.renameTo(cached);
        }
        r.setChangeLogUrls(mirrors(app, name));
        r.setChangeLogHash(hash);
        r.setChangeLogSize(bytes.length);
    }

    // ------------------------------------------------------------------ repository

    private File appDir(final String app) {
        return app != null && safe(app) ? new File(repo, app) : null;
    }

    private File cacheDir(final String app) {
        return new File(repo, ".cache/" + app);
    }

    private static boolean safe(final String name) {
        return name.matches("[A-Za-z0-9_\\-][A-Za-z0-9._\\-]*");
    }

    private static TreeMap<Integer, File> revisions(final File appDir) {
        final TreeMap<Integer, File> ret = new TreeMap<Integer, File>();
        final File[] list = appDir == null ? null : appDir.listFiles();
        for (final File f : list == null ? new File[0] : list) {
            if (f.isDirectory() && f.getName().matches("\\d{1,9}")) {
                ret.put(Integer.parseInt(f.getName()), f);
            }
        }
        return ret;
    }

    private static Map<String, List<String>> extensions(final File appDir) throws IOException {
        final File file = appDir == null ? null : new File(appDir, "extensions.json");
        final Map<String, List<String>> ret = file == null || !file.isFile() ? null : JSonStorage.restoreFromString(text(file), new TypeRef<LinkedHashMap<String, List<String>>>() {
        });
        return ret == null ? new LinkedHashMap<String, List<String>>() : ret;
    }

    /**
     * The files and folders of a revision tree as relative paths ("/"); a path of an extension (it or
     * it + "/" starts with one of the extension's prefixes) is in the view when one of its ids is.
     */
    private static TreeMap<String, File> view(final File root, final Map<String, List<String>> ext, final Set<String> ids) {
        final TreeMap<String, File> ret = new TreeMap<String, File>();
        walk(root, "", ret);
        for (final Iterator<String> it = ret.keySet().iterator(); it.hasNext();) {
            final String path = it.next();
            boolean member = false, selected = false;
            for (final Map.Entry<String, List<String>> e : ext.entrySet()) {
                for (final String prefix : e.getValue()) {
                    if (path.startsWith(prefix) || (path + "/").startsWith(prefix)) {
                        member = true;
                        selected |= ids.contains(e.getKey());
                    }
                }
            }
            if (member && !selected) {
                it.remove();
            }
        }
        return ret;
    }

    private static void walk(final File dir, final String prefix, final Map<String, File> out) {
        final File[] list = dir.listFiles();
        for (final File f : list == null ? new File[0] : list) {
            out.put(prefix + f.getName(), f);
            if (f.isDirectory()) {
                walk(f, prefix + f.getName() + "/", out);
            }
        }
    }

    // ------------------------------------------------------------------ package plan

    private enum Kind {
        DIR, REMOVED, FILE, DEDUP, JAR
    }

    private static class Op {
        final Kind   kind;
        final String path, extra;
        final File   file, old;

        Op(final Kind kind, final String path, final File file, final File old, final String extra) {
            this.kind = kind;
            this.path = path;
            this.file = file;
            this.old = old;
            this.extra = extra;
        }
    }

    private static class Plan {
        final List<Op> ops = new ArrayList<Op>();
        final StringBuilder description = new StringBuilder();
        long     changed, required;
        String   app, corrupt;
        int      dst;
        boolean  encrypted;

        void add(final Op op, final String describe) {
            ops.add(op);
            description.append(op.kind).append('|').append(op.path).append('|').append(describe).append('\n');
        }

        String key(final String publicKey) {
            return sha256((description + "dst=" + dst + "|enc=" + encrypted + "|corrupt=" + corrupt + "|key=" + publicKey).getBytes(UTF8));
        }
    }

    /**
     * New folders (parents first), the top-most removed paths, then new or changed files; a file's
     * .clientOptions goes along with it so the options are applied to the new file again.
     */
    private Plan plan(final TreeMap<String, File> from, final TreeMap<String, File> to, final DeduplicationMode dedup, final boolean jdiff) throws IOException {
        final Plan plan = new Plan();
        for (final Map.Entry<String, File> e : to.entrySet()) {
            final File old = from.get(e.getKey());
            if (e.getValue().isDirectory() && (old == null || !old.isDirectory())) {
                plan.add(new Op(Kind.DIR, e.getKey(), e.getValue(), null, ""), "");
            }
        }
        final Set<String> removedDirs = new HashSet<String>();
        final Map<String, String> unchanged = new HashMap<String, String>();
        for (final Map.Entry<String, File> e : from.entrySet()) {
            final String path = e.getKey();
            final File now = to.get(path), old = e.getValue();
            final boolean options = path.endsWith(CO) || path.endsWith(SO);
            if (now != null && now.isDirectory() == old.isDirectory()) {
                if (old.isFile() && !options && sha256(old).equals(sha256(now)) && !unchanged.containsKey(sha256(old))) {
                    unchanged.put(sha256(old), path);
                }
                continue;
            }
            boolean inRemoved = false;
            for (int i = path.indexOf('/'); i > 0 && !inRemoved; i = path.indexOf('/', i + 1)) {
                inRemoved = removedDirs.contains(path.substring(0, i));
            }
            if (old.isDirectory()) {
                removedDirs.add(path);
            } else if (!options) {
                plan.changed += old.length();
            }
            if (path.endsWith(SO) || !inRemoved && !path.endsWith(CO)) {
                plan.add(new Op(Kind.REMOVED, path, null, null, ""), "");
            }
        }
        final TreeSet<String> send = new TreeSet<String>();
        for (final Map.Entry<String, File> e : to.entrySet()) {
            final File old = from.get(e.getKey());
            if (e.getValue().isFile() && (old == null || !old.isFile() || !sha256(old).equals(sha256(e.getValue())))) {
                send.add(e.getKey());
            }
        }
        for (final String path : new ArrayList<String>(send)) {
            if (to.containsKey(path + CO) && to.get(path + CO).isFile()) {
                send.add(path + CO);
            }
        }
        final Map<String, String> written = new HashMap<String, String>();
        for (final String path : send) {
            final File file = to.get(path), oldFile = from.get(path);
            final File old = oldFile != null && oldFile.isFile() ? oldFile : null;
            final String hash = sha256(file);
            plan.required += file.length();
            if (old != null && !path.endsWith(CO) && !path.endsWith(SO)) {
                plan.changed += old.length();
            }
            String source = null;
            if (!path.endsWith(CO) && !path.endsWith(SO)) {
                source = dedup == DeduplicationMode.INTER ? unchanged.get(hash) : null;
                source = source == null && dedup != DeduplicationMode.NONE ? written.get(hash) : source;
                if (!written.containsKey(hash)) {
                    written.put(hash, path);
                }
            }
            if (source != null) {
                plan.add(new Op(Kind.DEDUP, path, file, null, source), hash + "|" + source);
            } else if (jdiff && old != null && path.endsWith(".jar")) {
                plan.add(new Op(Kind.JAR, path, file, old, ""), hash + "|" + sha256(old));
            } else {
                plan.add(new Op(Kind.FILE, path, file, null, ""), hash);
            }
        }
        return plan;
    }

    // ------------------------------------------------------------------ package build

    /** Builds one package in the build thread: AWFC, then XZ, then AES when encrypted. */
    private class Build implements Runnable {
        final String        key;
        final Plan          plan;
        volatile long       started = -1, done;
        final long          total;

        Build(final String key, final Plan plan) {
            this.key = key;
            this.plan = plan;
            this.total = Math.max(1, plan.required);
        }

        long eta() {
            if (started < 0) {
                return -1;
            }
            final long elapsed = Math.max(1, System.currentTimeMillis() - started);
            return Math.max(1, done <= 0 ? 1000 : elapsed * (total - done) / done);
        }

        @Override
        public void run() {
            started = System.currentTimeMillis();
            final File dir = cacheDir(plan.app);
            final File tmp = new File(dir, key + ".building"), pkg = new File(dir, key + ".pkg");
            try {
                dir.mkdirs();
                final long contentSize = container(tmp);
                if (!tmp.renameTo(pkg)) {
                    throw new IOException("Could not rename " + tmp);
                }
                // "<sha-256> <size> <content size>"; its presence marks the package as ready
                final File metaTmp = new File(dir, key + ".meta.tmp");
                write(metaTmp, (sha256(pkg) + " " + pkg.length() + " " + contentSize).getBytes(UTF8), false);
                metaTmp.renameTo(new File(dir, key + ".meta"));
            } catch (final Throwable e) {
                e.printStackTrace();
                tmp.delete();
            } finally {
                synchronized (builds) {
                    builds.remove(key);
                }
            }
        }

        private long container(final File target) throws Exception {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(target), 64 * 1024);
            if (plan.encrypted) {
                final byte[] material = MessageDigest.getInstance("SHA-256").digest(publicKey.getBytes(UTF8));
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(material, 16, 32), "AES"), new IvParameterSpec(Arrays.copyOfRange(material, 0, 16)));
                os = new CipherOutputStream(os, cipher);
            }
            final long[] count = new long[1];
            final OutputStream xz = new XZOutputStream(os, new LZMA2Options());
            final AWFCOutputStream out = new AWFCOutputStream(new FilterOutputStream(xz) {
                @Override
                public void write(final byte[] b, final int off, final int len) throws IOException {
                    xz.write(b, off, len);
                    count[0] += len;
                }

                @Override
                public void write(final int b) throws IOException {
                    xz.write(b);
                    count[0]++;
                }
            });
            try {
                for (final Op op : plan.ops) {
                    final boolean corrupt = op.path.equals(plan.corrupt);
                    switch (op.kind) {
                    case DIR:
                        put(out, op.path + ".updateSignature", signature(op, corrupt));
                        out.putNextEntry(new AWFCEntry(op.path, 0, false));
                        break;
                    case REMOVED:
                        put(out, op.path + ".removed", RemovedFile.create(plan.dst, op.path, privateKey).getBytes(UTF8));
                        break;
                    case FILE:
                        put(out, op.path + ".updateSignature", signature(op, corrupt));
                        putFile(out, op.path, op.file);
                        break;
                    case DEDUP:
                        put(out, op.path + ".updateSignature", signature(op, corrupt));
                        put(out, op.path + ".dedupSignature", JSonStorage.toString(new DeduplicationSignature(op.extra)).getBytes(UTF8));
                        break;
                    case JAR:
                        final File delta = new File(target.getPath() + ".delta");
                        try {
                            JarDeltaMerge.createDelta(op.old, op.file, delta);
                        } catch (final IOException e) {
                            // not a readable zip: the jar goes as a whole file
                            delta.delete();
                            put(out, op.path + ".updateSignature", signature(op, corrupt));
                            putFile(out, op.path, op.file);
                            break;
                        }
                        try {
                            final byte[] content = corrupt ? new byte[32] : null;
                            put(out, op.path + ".jarSignature", new JarSignature(op.file, plan.dst, op.path, content).create(privateKey));
                            putFile(out, op.path, delta);
                        } finally {
                            delta.delete();
                        }
                        break;
                    }
                }
            } finally {
                out.close();
            }
            return count[0];
        }

        private byte[] signature(final Op op, final boolean corrupt) throws Exception {
            final UpdateSignature sig = !corrupt ? new UpdateSignature(op.file, plan.dst, op.path) : new UpdateSignature(null, plan.dst, op.path) {
                @Override
                public InputStream getInputstream() {
                    return new ByteArrayInputStream("not the content".getBytes(UTF8));
                }

                @Override
                public boolean isFile() {
                    return true;
                }
            };
            return sig.create(privateKey).getBytes(UTF8);
        }

        private void put(final AWFCOutputStream out, final String path, final byte[] content) throws IOException {
            out.putNextEntry(new AWFCEntry(path, content.length, true));
            out.write(content);
            out.closeEntry();
        }

        private void putFile(final AWFCOutputStream out, final String path, final File file) throws IOException {
            out.putNextEntry(new AWFCEntry(path, file.length(), true));
            final InputStream in = new FileInputStream(file);
            try {
                final byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    done += len;
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** SHA-256 hex of a file, remembered per path, size and modification time. */
    private String sha256(final File file) throws IOException {
        final String id = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        String ret = hashes.get(id);
        if (ret == null && (ret = Hash.getSHA256(file)) == null) {
            throw new IOException("Cannot read " + file);
        }
        hashes.put(id, ret);
        return ret;
    }

    private static String sha256(final byte[] bytes) {
        return Hash.getBytesHash(bytes, "SHA-256");
    }

    private static Set<String> csv(final String value) {
        final Set<String> ret = new HashSet<String>();
        for (final String s : value == null ? new String[0] : value.split(",")) {
            if (s.trim().length() > 0) {
                ret.add(s.trim());
            }
        }
        return ret;
    }

    private static int parseInt(final String s, final int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (final NumberFormatException e) {
            return def;
        }
    }

    private static String text(final File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), UTF8).trim();
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    private static void write(final File file, final byte[] bytes, final boolean append) throws IOException {
        final OutputStream os = new FileOutputStream(file, append);
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
    }
}
