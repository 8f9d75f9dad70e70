/*
 * Keeps at most one delivery service per dedicated server, created by configure only when the
 * settings list at least one pack and driven by start, reload and stop. Each refresh raises a
 * revision number, captures the packs on the calling thread and hands the archive write to a
 * single daemon worker. A build is published or reported only while its revision is still the
 * latest and the service is open, so superseded builds are dropped. Published archives are tracked
 * by address with an expiry time and a count of open leases, which a once-a-minute prune task uses
 * to decide what may be removed from memory and disk.
 */
package it.elsavex.cobweb.api.pack.delivery;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.generation.AssetPackArchives;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/// Owns asynchronous archive publication, HTTP serving, and archive retention for one server.
public final class AssetDelivery implements AutoCloseable {
    /**
     * Keyed by server instance; configure adds entries and stop removes them, so every other
     * static entry point does nothing for a server without delivery.
     */
    private static final Map<MinecraftServer, AssetDelivery> SERVERS = new ConcurrentHashMap<>();
    /**
     * Fifteen minutes is both how long a superseded archive stays downloadable and how old an
     * unreferenced file must be before prune deletes it.
     */
    private static final long GRACE_MILLIS = Duration.ofMinutes(15).toMillis();
    /**
     * Matches staging names such as ".pending-7.zip"; the ".zip" ending is what lets prune strip
     * four characters to get an address.
     */
    private static final Pattern STAGING_FILE = Pattern.compile("[.]pending-\\d+[.]zip");
    /**
     * INTENTION holds the host and port a client said it connected to; DELIVERY is copied onto
     * child channels only for game-port hosting.
     */
    private static final AttributeKey<InetSocketAddress> INTENTION = AttributeKey.valueOf("cobweb:asset_intention");
    private static final AttributeKey<AssetDelivery> DELIVERY = AttributeKey.valueOf("cobweb:asset_delivery");

    private final DedicatedServer server;
    private final AssetDeliveryConfig config;
    private final List<PackHelper.RegisteredPack> packs;
    private final Path directory;
    private final Path staging;
    private final ScheduledThreadPoolExecutor worker;
    private final AssetPackHttp http;
    private final AssetPackArchives.Reuse archiveReuse = new AssetPackArchives.Reuse();
    private final Map<String, Served> served = new HashMap<>();
    private volatile @Nullable Publication publication;
    private volatile @Nullable Throwable failure;
    private @Nullable Future<?> pending;
    private long revision;
    private boolean closed;
    private boolean warned;

    private AssetDelivery(DedicatedServer server, AssetDeliveryConfig config, List<PackHelper.RegisteredPack> packs) {
        this.server = server;
        this.config = config;
        this.packs = packs;
        // Archives live under the world folder in cobweb/published-assets, with staging in the
        // sibling cobweb/published-assets-staging.
        this.directory = server.getWorldPath(LevelResource.ROOT).resolve("cobweb/published-assets").toAbsolutePath().normalize();
        this.staging = directory.resolveSibling("published-assets-staging");
        // One thread means builds and prune runs never overlap; as a daemon thread it does not
        // keep the JVM alive.
        this.worker = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "Cobweb asset publication");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled builds are removed from the queue at once instead of waiting there until their
        // turn.
        this.worker.setRemoveOnCancelPolicy(true);
        this.http = new AssetPackHttp(this);
        // The first prune runs one minute after construction, and each later run starts one minute
        // after the previous one finishes.
        this.worker.scheduleWithFixedDelay(this::prune, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Unknown pack ids throw before anything is registered, and config errors surface as
     * IOException; with an empty pack list no service exists at all.
     */
    public static void configure(DedicatedServer server) throws IOException {
        AssetDeliveryConfig config = AssetDeliveryConfig.read();
        if (config.packs().isEmpty()) {
            return;
        }
        List<PackHelper.RegisteredPack> packs = config.packs().stream().map(id -> {
            PackHelper.RegisteredPack registration = Services.PACK.assetPack(id);
            if (registration == null) {
                throw new IllegalArgumentException("Unknown asset pack " + id + " in " + AssetDeliveryConfig.FILE);
            }
            return registration;
        }).toList();
        SERVERS.put(server, new AssetDelivery(server, config, packs));
    }

    public static @Nullable AssetDelivery get(MinecraftServer server) {
        return SERVERS.get(server);
    }

    /**
     * Separate-port hosting opens its own listener, falling back to the server's configured IP
     * when bind_address is absent. Game-port hosting relies on attach, and external hosting opens
     * nothing. The first revision is then requested.
     */
    public static void start(DedicatedServer server) {
        AssetDelivery service = get(server);
        if (service == null) {
            return;
        }
        if (service.config.hosting() == AssetDeliveryConfig.Hosting.SEPARATE_PORT) {
            String bind = service.config.bindAddress();
            service.http.listen(bind == null ? server.getLocalIp() : bind, service.config.port());
        }
        Constants.LOGGER.debug(
                "Asset publication service started; transport={}, configured packs (lowest priority first): {}",
                service.config.hosting(),
                service.config.packs()
        );
        service.refresh();
    }

    /**
     * Refresh is queued on the server thread rather than run on the caller's thread.
     */
    public static void reload(MinecraftServer server) {
        AssetDelivery service = get(server);
        if (service != null) {
            server.execute(service::refresh);
        }
    }

    public static void stop(MinecraftServer server) {
        AssetDelivery service = SERVERS.remove(server);
        if (service != null) {
            service.close();
        }
    }

    /**
     * createUnresolved keeps the host exactly as sent without a DNS lookup.
     */
    public static void rememberAddress(Channel channel, String host, int port) {
        channel.attr(INTENTION).set(InetSocketAddress.createUnresolved(host, port));
    }

    public static void attach(ServerBootstrap bootstrap, MinecraftServer server) {
        AssetDelivery delivery = get(server);
        if (delivery != null && delivery.config.hosting() == AssetDeliveryConfig.Hosting.GAME_PORT) {
            bootstrap.childAttr(DELIVERY, delivery);
        }
    }

    public static void detectHttp(Channel channel) {
        AssetDelivery delivery = channel.attr(DELIVERY).get();
        if (delivery != null) {
            delivery.http.detect(channel);
        }
    }

    /**
     * With no remembered address, both host and port come from the local socket. A remembered port
     * of 0 also falls back to the local port. The local port goes in as the game port and the
     * chosen port as the advertised one.
     */
    URI baseUrl(Channel channel) {
        InetSocketAddress address = channel.attr(INTENTION).get();
        InetSocketAddress local = (InetSocketAddress) channel.localAddress();
        String host = address == null ? local.getHostString() : address.getHostString();
        int port = address == null || address.getPort() == 0 ? local.getPort() : address.getPort();
        return config.baseUrl(host, local.getPort(), port);
    }

    @Nullable Publication publication() {
        return this.publication;
    }

    /**
     * True when the latest revision failed; refresh clears it. An earlier publication can still be
     * served meanwhile.
     */
    boolean unavailable() {
        return this.failure != null;
    }

    /**
     * Raising the revision and cancelling the pending build happen under one lock, so two
     * refreshes cannot both think they are current. cancel(false) lets a write that is already
     * running finish, but publish then drops its result because the revision has moved on.
     */
    private void refresh() {
        long requested;
        synchronized (this) {
            if (this.closed) {
                return;
            }
            requested = ++this.revision;
            if (this.pending != null) {
                this.pending.cancel(false);
            }
            this.failure = null;
        }
        Constants.LOGGER.debug("Asset publication revision #{} requested", requested);
        try {
            // capture receives a check telling whether this revision is still current. warned
            // turns true only after a capture returns, so warnings are requested again if every
            // capture so far has thrown.
            AssetPackArchives.Build build = AssetPackArchives.capture(this.server, this.packs, !this.warned, this.archiveReuse, () -> this.current(requested));
            this.warned = true;
            synchronized (this) {
                // A refresh or close that happened during capture means this build is never
                // submitted.
                if (!this.closed && this.revision == requested) {
                    this.pending = this.worker.submit(() -> this.build(requested, build));
                }
            }
        } catch (RuntimeException problem) {
            report(requested, problem);
        }
    }

    private synchronized boolean current(long requested) {
        return !this.closed && this.revision == requested;
    }

    /**
     * Runs on the worker; the written archives are published only if no newer refresh has started
     * since.
     */
    private void build(long requested, AssetPackArchives.Build build) {
        try {
            List<AssetPackArchives.Archive> archives = build.write(this.directory, this.staging);
            publish(requested, archives);
        } catch (IOException | RuntimeException problem) {
            report(requested, problem);
        }
    }

    /**
     * Every live entry (expiry Long.MAX_VALUE) is first given an expiry 15 minutes ahead, then
     * each new archive is marked live again. Addresses already present keep their Served entry and
     * reader count. For example, old {A, B} and new {B, C} leave A expiring in 15 minutes while B
     * and C stay live.
     */
    private synchronized void publish(long requested, List<AssetPackArchives.Archive> archives) {
        if (this.closed || this.revision != requested) {
            return;
        }
        long retireAt = System.currentTimeMillis() + GRACE_MILLIS;
        this.served.values().forEach(entry -> {
            if (entry.expiresAt == Long.MAX_VALUE) {
                entry.expiresAt = retireAt;
            }
        });
        for (AssetPackArchives.Archive archive : archives) {
            this.served.computeIfAbsent(archive.address(), address -> new Served(archive)).expiresAt = Long.MAX_VALUE;
        }
        this.publication = new Publication(requested, archives);
        Constants.LOGGER.info("Published {} server asset pack(s) in revision #{}", archives.size(), requested);
    }

    /**
     * A failure from an outdated revision is ignored. The current publication is kept, so clients
     * keep receiving the retained revision.
     */
    private synchronized void report(long requested, Throwable problem) {
        if (!this.closed && this.revision == requested) {
            this.failure = problem;
            Constants.LOGGER.error(
                    "Cannot publish Cobweb asset packs in revision #{}; retained revision: {}",
                    requested,
                    this.publication == null ? "none" : this.publication.revision(),
                    problem
            );
        }
    }

    /**
     * Returns null when closed, when the address is unknown or when its expiry has passed.
     * Otherwise it raises the reader count so prune keeps the entry until the Lease is closed, and
     * each close lowers the count once.
     */
    synchronized @Nullable Lease acquire(String address) {
        Served entry = this.served.get(address);
        if (this.closed || entry == null || entry.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        entry.readers++;
        return new Lease(entry.archive, () -> this.release(entry));
    }

    private synchronized void release(Served entry) {
        entry.readers--;
    }

    /**
     * Expired entries with no readers leave the map first, which makes their files eligible for
     * deletion by name in the folder passes below.
     */
    private void prune() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            this.served.values().removeIf(entry -> entry.expiresAt <= now && entry.readers == 0);
        }
        prune(this.directory, AssetPackHttp.ARCHIVE_FILE_NAME, now);
        prune(this.staging, STAGING_FILE, now);
    }

    /**
     * A file is deleted only when no served entry matches its name minus the last four characters
     * and its own modification time (links are not followed) is at least 15 minutes old. The lock
     * covers only the lookup, not the deletion. Any I/O error ends this folder's pass and is
     * logged; the next run tries again.
     */
    private void prune(Path folder, Pattern filenames, long now) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path path : files.filter(candidate -> filenames.matcher(candidate.getFileName().toString()).matches()).toList()) {
                String name = path.getFileName().toString();
                String address = name.substring(0, name.length() - 4);
                boolean eligible;
                synchronized (this) {
                    eligible = !this.closed && !this.served.containsKey(address);
                }
                if (eligible
                        && Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis() <= now - GRACE_MILLIS) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException | RuntimeException problem) {
            Constants.LOGGER.error("Unable to prune archived Cobweb assets under {}", folder, problem);
        }
    }

    /**
     * Repeated calls do nothing. shutdownNow interrupts a running build and drops queued tasks,
     * including prune. Clearing served makes later acquire calls find nothing. Removal from
     * SERVERS is left to stop.
     */
    @Override
    public synchronized void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.worker.shutdownNow();
        this.http.close();
        this.served.clear();
        Constants.LOGGER.debug("Asset publication service stopped");
    }

    /**
     * Swapped as a whole in publish, so readers see one revision's archive list together with its
     * number.
     */
    record Publication(long revision, List<AssetPackArchives.Archive> archives) {}

    /**
     * Closing runs release, which lowers the reader count of the entry it came from.
     */
    record Lease(AssetPackArchives.Archive archive, Runnable release) implements AutoCloseable {
        @Override
        public void close() {
            this.release.run();
        }
    }

    /**
     * An expiry of Long.MAX_VALUE marks an archive of the current publication, and readers counts
     * open leases. Both fields are changed only while holding the owning AssetDelivery's lock.
     */
    private static final class Served {
        private final AssetPackArchives.Archive archive;
        private long expiresAt;
        private int readers;

        private Served(AssetPackArchives.Archive archive) {
            this.archive = archive;
        }
    }
}
