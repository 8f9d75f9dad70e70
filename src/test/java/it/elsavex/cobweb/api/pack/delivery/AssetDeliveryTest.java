/*
 * Exercises asset delivery on hand-built dedicated servers, calling the AssetDelivery static
 * lifecycle (configure, start, get, stop) in the order the game's hooks would. The shared host has
 * a mod with one bundled texture-pack file and two asset packs: badge, whose publish step counts
 * captures and writes the capture number into the archive, and plain, which writes nothing.
 * Publication runs in the background, so tests poll through published before reading archives. The
 * tests check HTTP serving on a separate port and on the game port, and offers to joining players
 * through AssetDeliveryTask with their responses. They also cover republishing on reload, pruning
 * of old files and shutdown of the listener. Settings go to the shared AssetDeliveryConfig.FILE
 * and are deleted after each test.
 */
package it.elsavex.cobweb.api.pack.delivery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.example.Host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket.Action;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server publishes its asset packs, serves them over HTTP and offers them to joining players. */
class AssetDeliveryTest {
    /**
     * Counts badge captures across all tests. Values therefore depend on test order, and tests
     * read the counter instead of assuming a number.
     */
    private static final AtomicInteger CAPTURES = new AtomicInteger();
    /**
     * Shared client, using HTTP/1.1 with a five-second connect limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
    @TempDir
    static Path root;
    static Host host;

    @BeforeAll
    static void start() throws IOException {
        host = new Host(root, Host.mod(root, "t3", "1.0.0"));
        // Bundled files live under the mod's texturepack/<pack> folder. This one should appear in
        // the badge archive as assets/t3/bundled.txt.
        Path bundled = root.resolve("mods/t3/texturepack/badge/assets/t3/bundled.txt");
        Files.createDirectories(bundled.getParent());
        Files.writeString(bundled, "bundled");
        // The first function runs once per publication and returns the incremented count. The
        // second writes that count, so the third capture writes "capture 3".
        AssetPack.registrar(Identifier.fromNamespaceAndPath("t3", "badge")).onPublish(server -> CAPTURES.incrementAndGet(),
                (capture, output) -> output.write(Identifier.fromNamespaceAndPath("t3", "textures/badge.txt"), stream -> stream.write(("capture " + capture).getBytes(StandardCharsets.UTF_8)))).register();
        // Without a publish step this archive holds only bundled files, so it is expected to stay
        // identical across republishes.
        AssetPack.registrar(Identifier.fromNamespaceAndPath("t3", "plain")).register();
        host.finishLoading();
        host.loadWorld(new DataPackConfig(List.of(), List.of()), false);
    }

    @AfterEach
    void removeSettings() throws IOException {
        Files.deleteIfExists(AssetDeliveryConfig.FILE);
    }

    @Test
    void dedicatedServerPublishesServesOffersRepublishesAndStops() throws Exception {
        int port;
        // Binding to port 0 yields a free port, which is released at once so delivery can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // plain is listed before badge, which fixes the archive and offer order checked below.
        settings("{\"packs\": [\"t3:plain\", \"t3:badge\"], \"hosting\": \"separate-port\", \"port\": " + port + ", \"bind_address\": \"127.0.0.1\"}");
        DedicatedServer server = dedicated(host.world, (CloseableResourceManager) host.server.getResourceManager());
        // Swapped in so that the later host.reload() acts on this server.
        host.server = server;
        // As the game: initServer (DedicatedServerMixin), then runServer once it has built the status (MinecraftServerMixin).
        AssetDelivery.configure(server);
        // configure runs before initServer and start after it, mirroring the two hooks named
        // above.
        assertTrue(server.initServer());
        AssetDelivery.start(server);
        AssetDelivery delivery = AssetDelivery.get(server);
        AssetDelivery.Publication first = published(delivery, 1);
        // Read after revision 1 is published, so the badge archive should contain "capture " plus
        // this value.
        int captured = CAPTURES.get();

        // A joining player is offered both packs, lowest priority first, at the separate port.
        List<Packet<?>> sent = new ArrayList<>();
        AtomicReference<Component> disconnected = new AtomicReference<>();
        AssetDeliveryTask task = join(delivery, sent, disconnected);
        // tick returns false while responses are still pending.
        assertFalse(task.tick());
        List<ClientboundResourcePackPushPacket> offers = sent.stream().map(ClientboundResourcePackPushPacket.class::cast).toList();
        assertEquals(List.of("t3:plain", "t3:badge"), first.archives().stream().map(archive -> archive.id().toString()).toList());
        // Offer URLs are the base on the bind address and separate port, plus the archive address
        // and ".zip", in archive order.
        assertEquals(first.archives().stream().map(archive -> "http://127.0.0.1:" + port + "/cobweb/packs/" + archive.address() + ".zip").toList(), offers.stream().map(ClientboundResourcePackPushPacket::url).toList());
        // Required because join passes true.
        assertTrue(offers.getFirst().required());

        // The offered URL serves the archive the hash names: bundled files with the publication output on top.
        HttpResponse<byte[]> download = request("GET", offers.get(1).url());
        assertEquals(200, download.statusCode());
        assertEquals("application/zip", download.headers().firstValue("content-type").orElseThrow());
        // The offer's hash is the lowercase hex SHA-1 of the exact downloaded bytes.
        assertEquals(offers.get(1).hash(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(download.body())));
        Map<String, String> files = unzip(download.body());
        assertEquals("bundled", files.get("assets/t3/bundled.txt"));
        assertEquals("capture " + captured, files.get("assets/t3/textures/badge.txt"));
        HttpResponse<byte[]> head = request("HEAD", offers.get(1).url());
        assertEquals(200, head.statusCode());
        // HEAD reports the same length as GET but sends no body.
        assertEquals(String.valueOf(download.body().length), head.headers().firstValue("content-length").orElseThrow());
        assertEquals(0, head.body().length);
        String base = "http://127.0.0.1:" + port + "/cobweb/packs/";
        // An unknown address, a known address with a query, and the root all give 404. A method
        // other than GET or HEAD gives 405.
        assertEquals(404, request("GET", base + "0".repeat(64) + ".zip").statusCode());
        assertEquals(404, request("GET", base + first.archives().get(1).address() + ".zip?x=1").statusCode());
        assertEquals(404, request("GET", "http://127.0.0.1:" + port + "/").statusCode());
        assertEquals(405, request("DELETE", offers.get(1).url()).statusCode());

        // The player's responses end the task; responses to other packs are not the task's.
        assertFalse(task.receive(new ServerboundResourcePackPacket(UUID.randomUUID(), Action.SUCCESSFULLY_LOADED)));
        // ACCEPTED alone counts as the task's response but does not end it. The task ends only
        // once every offer reports SUCCESSFULLY_LOADED.
        assertTrue(task.receive(new ServerboundResourcePackPacket(offers.get(0).id(), Action.ACCEPTED)));
        assertFalse(task.tick());
        offers.forEach(offer -> task.receive(new ServerboundResourcePackPacket(offer.id(), Action.SUCCESSFULLY_LOADED)));
        assertTrue(task.tick());
        assertNull(disconnected.get());
        // A player who declines a required pack is disconnected.
        AssetDeliveryTask declining = join(delivery, sent, disconnected);
        declining.tick();
        declining.receive(new ServerboundResourcePackPacket(((ClientboundResourcePackPushPacket) sent.getLast()).id(), Action.DECLINED));
        assertFalse(declining.tick());
        // Declining a required offer keeps tick false and disconnects with the standard
        // required-pack message.
        assertEquals(Component.translatable("multiplayer.requiredTexturePrompt.disconnect"), disconnected.get());

        // /reload republishes: a new capture gives a new address, the bundled-only archive is kept, the old one is still served.
        host.reload();
        // Waits for revision 2, produced by the reload.
        AssetDelivery.Publication second = published(delivery, 2);
        // plain's archive is unchanged because it has no capture. badge gets a new address from
        // capture number captured + 1.
        assertEquals(first.archives().get(0), second.archives().get(0));
        assertNotEquals(first.archives().get(1).address(), second.archives().get(1).address());
        assertEquals("capture " + (captured + 1), unzip(request("GET", base + second.archives().get(1).address() + ".zip").body()).get("assets/t3/textures/badge.txt"));
        // The first revision's URL still answers after republishing.
        assertEquals(200, request("GET", offers.get(1).url()).statusCode());

        // Pruning deletes old unserved archives and staging files, and keeps served or recent ones.
        Path folder = first.archives().get(1).path().getParent();
        // Names of 64 characters mimic real archive addresses so prune treats them as archives.
        Path stale = Files.writeString(folder.resolve("a".repeat(64) + ".zip"), "old");
        Path recent = Files.writeString(folder.resolve("b".repeat(64) + ".zip"), "new");
        Path staging = Files.writeString(folder.resolveSibling("published-assets-staging").resolve(".pending-7.zip"), "old");
        // Twenty minutes back. The stale archive, the staging file and the first badge archive are
        // aged this way, while the recent file keeps the current time.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - Duration.ofMinutes(20).toMillis());
        for (Path path : List.of(stale, staging, first.archives().get(1).path())) Files.setLastModifiedTime(path, old);
        // prune is private, so it is called through reflection.
        var prune = AssetDelivery.class.getDeclaredMethod("prune");
        prune.setAccessible(true);
        prune.invoke(delivery);
        assertFalse(Files.exists(stale));
        assertFalse(Files.exists(staging));
        assertTrue(Files.exists(recent));
        // The first badge archive survives despite its old time, because it counts as served.
        assertTrue(Files.exists(first.archives().get(1).path()));

        // Stopping the server (MinecraftServerMixin at the end of stopServer) stops delivery and its HTTP listener.
        server.stopServer();
        AssetDelivery.stop(server);
        assertNull(AssetDelivery.get(server));
        // After stop, get returns null and acquire returns null for an address that was published.
        assertNull(delivery.acquire(second.archives().get(1).address()));
        // Polls for up to ten seconds. Each successful connect means the listener is still open,
        // and the loop ends at the first refused connection.
        long deadline = System.currentTimeMillis() + 10_000;
        boolean refused = false;
        while (!refused && System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(50);
            } catch (IOException expected) {
                refused = true;
            }
        }
        assertTrue(refused, "HTTP listener still accepts connections");
    }

    @Test
    void gamePortServesHttpAndPassesGameTrafficOn() throws Exception {
        // Only packs are given, so hosting defaults to the game port.
        settings("{\"packs\": [\"t3:badge\"]}");
        // A separate world folder and an empty resource manager; this server is never initialised.
        DedicatedServer server = dedicated(root.resolve("game-port-world"), new MultiPackResourceManager(PackType.SERVER_DATA, List.of()));
        AssetDelivery.configure(server);
        AssetDelivery.start(server);
        AssetDelivery delivery = AssetDelivery.get(server);
        String address = published(delivery, 1).archives().getFirst().address();

        // As the game's listener: ServerConnectionListenerMixin attaches delivery to the bootstrap, and
        // ServerConnectionChannelMixin adds the detector before the game's handlers.
        ServerBootstrap bootstrap = new ServerConnectionListener(server).startTcpServerListener(InetAddress.getLoopbackAddress(), 0);
        AssetDelivery.attach(bootstrap, server);
        CompletableFuture<byte[]> game = new CompletableFuture<>();
        MultiThreadIoEventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        try {
            Channel listener = bootstrap.group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel channel) {
                    AssetDelivery.detectHttp(channel);
                    channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30)).addLast("game", new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(ChannelHandlerContext context, Object message) {
                            // The bytes are copied, then the buffer is released because this
                            // handler consumes it.
                            game.complete(ByteBufUtil.getBytes((ByteBuf) message));
                            ((ByteBuf) message).release();
                        }
                    });
                }
            }).bind(InetAddress.getLoopbackAddress(), 0).sync().channel();
            // The actual port chosen by binding to 0.
            int port = ((InetSocketAddress) listener.localAddress()).getPort();
            HttpResponse<byte[]> download = request("GET", "http://127.0.0.1:" + port + "/cobweb/packs/" + address + ".zip");
            assertEquals(200, download.statusCode());
            // The newest badge archive holds the latest capture, read from the counter.
            assertEquals("capture " + CAPTURES.get(), unzip(download.body()).get("assets/t3/textures/badge.txt"));
            // The HTTP request was answered without reaching the game handler.
            assertFalse(game.isDone());
            byte[] handshake = {16, 0, (byte) 0x82, 6, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't'};
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port); OutputStream out = socket.getOutputStream()) {
                out.write(handshake);
                out.flush();
                // Bytes that are not HTTP must reach the game handler unchanged.
                assertArrayEquals(handshake, Host.await(game));
            }

            // The offer names the host the player typed; an unknown port (0) falls back to the game port.
            List<Packet<?>> sent = new ArrayList<>();
            Joining channel = new Joining();
            // Port 0 is unknown, so the offer falls back to the channel's local port, 25565 in
            // Joining, giving play.test:25565.
            AssetDelivery.rememberAddress(channel, "play.test", 0);
            // Not required, and the disconnect handler ignores its message.
            AssetDeliveryTask task = new AssetDeliveryTask(delivery, channel, false, null, Optional.empty(), message -> {});
            task.start(sent::add);
            task.tick();
            assertEquals("http://play.test:25565/cobweb/packs/" + address + ".zip", ((ClientboundResourcePackPushPacket) sent.getFirst()).url());
        } finally {
            // Runs even when an assertion fails, so the listener and event loop do not outlive the
            // test.
            AssetDelivery.stop(server);
            group.shutdownGracefully();
        }
    }

    @Test
    void deliveryStaysOffWithoutPacksAndRefusesUnknownPacks() throws IOException {
        // No settings file exists here, as it is deleted after each test, so configure leaves
        // delivery off.
        DedicatedServer server = dedicated(root.resolve("off-world"), new MultiPackResourceManager(PackType.SERVER_DATA, List.of()));
        AssetDelivery.configure(server);
        assertNull(AssetDelivery.get(server));
        settings("{\"packs\": [\"t3:missing\"]}");
        // A pack id that no registrar knows makes configure throw, and delivery stays off.
        assertThrows(IllegalArgumentException.class, () -> AssetDelivery.configure(server));
        assertNull(AssetDelivery.get(server));
    }

    private static DedicatedServer dedicated(Path world, CloseableResourceManager resources) {
        Properties properties = new Properties();
        // Sets the properties-file flag for requiring the pack. The join helper also passes
        // required as true.
        properties.setProperty("require-resource-pack", "true");
        return new DedicatedServer(host.data, world, resources, new DedicatedServerProperties(properties));
    }

    /**
     * Writes settings without reading them; configure reads them later.
     */
    private static void settings(String json) throws IOException {
        Files.createDirectories(AssetDeliveryConfig.FILE.getParent());
        Files.writeString(AssetDeliveryConfig.FILE, json);
    }

    /** As ServerConfigurationPacketListenerImplMixin for a joining player: a required offer, no server.properties pack. */
    private static AssetDeliveryTask join(AssetDelivery delivery, List<Packet<?>> sent, AtomicReference<Component> disconnected) {
        AssetDeliveryTask task = new AssetDeliveryTask(delivery, new Joining(), true, null, Optional.empty(), disconnected::set);
        // Offers go into the caller's list through sent::add.
        task.start(sent::add);
        return task;
    }

    /**
     * Polls every 20 ms for up to 30 s until the publication's revision reaches the requested one.
     * It fails at once if delivery reports the publication as unavailable.
     */
    private static AssetDelivery.Publication published(AssetDelivery delivery, long revision) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            AssetDelivery.Publication publication = delivery.publication();
            if (publication != null && publication.revision() >= revision) return publication;
            assertFalse(delivery.unavailable(), "publication failed");
            Thread.sleep(20);
        }
        throw new AssertionError("revision " + revision + " not published");
    }

    private static HttpResponse<byte[]> request(String method, String url) throws IOException, InterruptedException {
        // Sends any method with an empty body and returns the raw response bytes.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static Map<String, String> unzip(byte[] archive) throws IOException {
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // Each entry name maps to its content decoded as UTF-8; readAllBytes reads only the
            // current entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        return files;
    }

    /** A player's connection as the server sees it, on the game port 25565. */
    private static final class Joining extends EmbeddedChannel {
        @Override
        protected SocketAddress localAddress0() {
            // The fixed local address supplies the game port used when the remembered port is 0.
            return new InetSocketAddress("127.0.0.1", 25565);
        }
    }
}
