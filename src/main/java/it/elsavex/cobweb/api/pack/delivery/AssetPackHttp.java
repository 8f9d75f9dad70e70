/*
 * Serves generated archives over plain HTTP, either on a dedicated listener started by listen or
 * by sniffing HTTP methods on connections passed to detect and switching those pipelines to HTTP.
 * Each HTTP connection gets a 90-second hard limit, a read timeout until its first request, an
 * HTTP codec and a Download handler run on a two-thread file executor. Download accepts one GET or
 * HEAD for ROUTE plus 64 lowercase hex digits and .zip. Admission is shared state guarded by the
 * outer instance's monitor: at most 8 downloads stream at once, up to 64 more wait in FIFO order,
 * and any further request gets 503. Every response closes its connection once written.
 */
package it.elsavex.cobweb.api.pack.delivery;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpDecoderConfig;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.stream.ChunkedNioFile;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.ScheduledFuture;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.generation.AssetPackArchives;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/// Serve generated Asset Pack archives over plain HTTP.
final class AssetPackHttp implements AutoCloseable {
    /**
     * The request URI must be exactly this prefix followed by a file name, with no query or
     * further path.
     */
    static final String ROUTE = "/cobweb/packs/";

    /**
     * Handler name, so Download can remove the read timeout once the first request arrives.
     */
    private static final String HTTP_TIMEOUT = "cobweb_asset_http_timeout";
    /**
     * The first 64 characters of a match become the archive address passed to the delivery.
     */
    static final Pattern ARCHIVE_FILE_NAME = Pattern.compile("[a-f0-9]{64}[.]zip");
    /**
     * Request-line prefixes, including the trailing space, which Detect compares byte by byte.
     */
    private static final List<byte[]> HTTP_METHODS = Stream.of("GET ", "HEAD ", "POST ", "PUT ", "OPTIONS ", "DELETE ", "PATCH ", "TRACE ", "CONNECT ")
            .map(method -> method.getBytes(StandardCharsets.US_ASCII))
            .toList();
    private static final int MAX_DOWNLOADS = 8;
    /**
     * At most 64 requests can queue behind the active ones.
     */
    private static final int MAX_WAITING = MAX_DOWNLOADS * 8;
    private final AssetDelivery delivery;
    /**
     * Two daemon threads run ChunkedWriteHandler and Download, so file opening and streaming stay
     * off the connection's I/O loop.
     */
    private final DefaultEventExecutorGroup files = new DefaultEventExecutorGroup(2, new DefaultThreadFactory("Cobweb asset files", true));
    /**
     * Holds the listener's server channel and every HTTP connection, so close can shut them all at
     * once.
     */
    private final DefaultChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE, true);
    /**
     * Queue and counter are read and changed only under synchronized (AssetPackHttp.this).
     */
    private final ArrayDeque<Download> waiting = new ArrayDeque<>();
    private int activeDownloads;
    /**
     * Null until listen runs; close skips shutting it down in that case.
     */
    private MultiThreadIoEventLoopGroup listener;

    /// Create the package-private generated-archive HTTP service.
    AssetPackHttp(AssetDelivery delivery) {
        this.delivery = delivery;
    }

    /// Start a dedicated HTTP listener on the given address and port.
    ///
    /// @throws IllegalStateException if the address cannot be bound
    void listen(String bind, int port) {
        // Two daemon I/O threads accept connections and run each child pipeline that install
        // builds.
        this.listener = new MultiThreadIoEventLoopGroup(2, new DefaultThreadFactory("Cobweb asset HTTP", true), NioIoHandler.newFactory());
        // An empty bind string binds every local address on the port.
        InetSocketAddress address = bind.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(bind, port);
        ChannelFuture binding = new ServerBootstrap().group(this.listener).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                AssetPackHttp.this.install(channel);
            }
        }).bind(address).awaitUninterruptibly();
        // Binding blocks until it finishes, so a failure surfaces here with its cause.
        if (!binding.isSuccess()) throw new IllegalStateException("Cannot bind Cobweb asset HTTP listener to " + address, binding.cause());
        this.channels.add(binding.channel());
        Constants.LOGGER.info("Serving Cobweb asset packs on {}", binding.channel().localAddress());
    }

    /// Add HTTP request detection to an incoming connection; non-HTTP traffic is left untouched.
    void detect(Channel channel) {
        // Added at the end of the pipeline, so it sees the connection's first bytes after any
        // existing handlers.
        channel.pipeline().addLast("cobweb_asset_http_detector", new Detect());
    }

    private void install(Channel channel) {
        this.channels.add(channel);
        // Hard 90-second cap on each connection regardless of activity, cancelled once the channel
        // closes.
        ScheduledFuture<?> deadline = channel.eventLoop().schedule((Runnable) channel::close, 90, TimeUnit.SECONDS);
        channel.closeFuture().addListener(future -> deadline.cancel(false));
        ChannelPipeline pipeline = channel.pipeline();
        // An existing handler named "timeout" is removed so its limit does not apply to the HTTP
        // exchange.
        if (pipeline.get("timeout") != null) pipeline.remove("timeout");
        // 10 seconds without reads closes the connection until Download removes this on the first
        // request.
        pipeline.addLast(HTTP_TIMEOUT, new ReadTimeoutHandler(10));
        // Caps the request line at 1024 bytes, headers at 8192 and body chunks at 4096.
        pipeline.addLast(new HttpServerCodec(new HttpDecoderConfig().setMaxInitialLineLength(1024).setMaxHeaderSize(8192).setMaxChunkSize(4096)));
        // The chunked writer precedes Download, so the HttpChunkedInput written by serve is
        // streamed by it.
        pipeline.addLast(this.files, new ChunkedWriteHandler());
        pipeline.addLast(this.files, new Download());
    }

    /**
     * Closing the group closes the server channel and every tracked connection before the
     * executors stop.
     */
    @Override
    public void close() {
        this.channels.close();
        this.files.shutdownGracefully();
        if (this.listener != null) this.listener.shutdownGracefully();
    }

    /**
     * Inspects buffered bytes without consuming them; once it removes itself, ByteToMessageDecoder
     * passes the buffered bytes on to the next handler.
     */
    private final class Detect extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext context, ByteBuf input, List<Object> output) {
            boolean partial = false;
            boolean detected = false;
            for (byte[] method : HTTP_METHODS) {
                int matched = 0;
                // Compare only as many bytes as have arrived; for example, "GE" is a partial
                // match, "GET " is a full match, and "SSH-" matches no method.
                int limit = Math.min(input.readableBytes(), method.length);
                while (matched < limit && input.getByte(input.readerIndex() + matched) == method[matched]) matched++;
                // A full match requires every byte of the method, including its trailing space.
                if (matched != method.length) {
                    // A prefix of a method name may still become a full match once more bytes arrive.
                    partial |= matched == limit;
                    // A mismatch moves on to the next method.
                    continue;
                }
                // On a full match every handler after the detector is removed, so the rest of the
                // pipeline belongs to HTTP.
                ChannelPipeline pipeline = context.pipeline();
                boolean afterDetector = false;
                for (String name : pipeline.names()) {
                    // The null check skips names that have no removable handler.
                    if (name.equals(context.name())) afterDetector = true;
                    else if (afterDetector && pipeline.get(name) != null) pipeline.remove(name);
                }
                // install appends the HTTP handlers first, so removing the detector afterwards
                // hands the buffered request bytes to the new codec.
                AssetPackHttp.this.install(context.channel());
                pipeline.remove(this);
                detected = true;
                break;
            }
            // When no method can still match, the detector removes itself and the original
            // pipeline receives the bytes; a partial match keeps it waiting for more input.
            if (!detected && !partial) context.pipeline().remove(this);
        }
    }

    /**
     * Handles one request per connection, holding the state needed by admission, the queue and
     * serve.
     */
    private final class Download extends SimpleChannelInboundHandler<HttpRequest> {
        private boolean requested;
        private ChannelHandlerContext context;
        private String address;
        private boolean head;
        private boolean admitted;

        Download() {
            this.requested = false;
            this.context = null;
            this.address = null;
            this.head = false;
            this.admitted = false;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext context, HttpRequest request) {
            // Only the first request on a connection is honoured; later ones are dropped.
            if (this.requested) return;
            this.requested = true;
            // The read timeout is removed once a request arrives, while the 90-second cap remains.
            context.pipeline().remove(HTTP_TIMEOUT);
            context.channel().config().setAutoRead(false);
            // A decoder failure, a non-zero Content-Length or a chunked body is answered with 400.
            if (!request.decoderResult().isSuccess() || HttpUtil.getContentLength(request, 0) != 0 || HttpUtil.isTransferEncodingChunked(request)) {
                fail(context, HttpResponseStatus.BAD_REQUEST);
                return;
            }
            if (!HttpMethod.GET.equals(request.method()) && !HttpMethod.HEAD.equals(request.method())) {
                fail(context, HttpResponseStatus.METHOD_NOT_ALLOWED);
                return;
            }
            String uri = request.uri();
            // A URI outside ROUTE becomes an empty name, which fails the pattern and is answered
            // with 404.
            String name = uri.startsWith(ROUTE) ? uri.substring(ROUTE.length()) : "";
            if (!ARCHIVE_FILE_NAME.matcher(name).matches()) {
                fail(context, HttpResponseStatus.NOT_FOUND);
                return;
            }
            this.context = context;
            // Drop the ".zip" suffix to get the address.
            this.address = name.substring(0, 64);
            this.head = HttpMethod.HEAD.equals(request.method());
            // Releasing on close frees the slot or queue place whenever the connection ends, even
            // before admission.
            context.channel().closeFuture().addListener(future -> this.release());
            this.admitDownload(context);
        }

        /**
         * A connection that is already closed is neither admitted nor queued.
         */
        private void admitDownload(ChannelHandlerContext context) {
            synchronized (AssetPackHttp.this) {
                if (!context.channel().isActive()) return;
                if (AssetPackHttp.this.activeDownloads < MAX_DOWNLOADS) {
                    this.admit();
                } else if (AssetPackHttp.this.waiting.size() < MAX_WAITING) {
                    AssetPackHttp.this.waiting.addLast(this);
                    // Queued connections resume reading while they wait; admit turns reading off
                    // again.
                    context.channel().config().setAutoRead(true);
                } else {
                    this.fail(context, HttpResponseStatus.SERVICE_UNAVAILABLE);
                }
            }
        }

        /**
         * Always called with the monitor held; it counts the slot, then schedules serve on the
         * handler's file executor.
         */
        private void admit() {
            this.context.channel().config().setAutoRead(false);
            this.admitted = true;
            AssetPackHttp.this.activeDownloads++;
            try {
                this.context.executor().execute(this::serve);
            } catch (RejectedExecutionException e) {
                this.context.close();
                this.release();
            }
        }

        /**
         * The admitted flag makes the decrement happen once per download, even if release runs
         * twice.
         */
        private void release() {
            synchronized (AssetPackHttp.this) {
                AssetPackHttp.this.waiting.remove(this);
                if (this.admitted) {
                    this.admitted = false;
                    AssetPackHttp.this.activeDownloads--;
                }
                // Freed slots go to waiters in FIFO order, skipping closed ones; for example, with
                // 8 active and 3 waiting, one close drops the count to 7 and admits the first
                // waiter.
                while (AssetPackHttp.this.activeDownloads < MAX_DOWNLOADS && !AssetPackHttp.this.waiting.isEmpty()) {
                    Download next = AssetPackHttp.this.waiting.removeFirst();
                    if (next.context.channel().isActive()) next.admit();
                }
            }
        }

        /**
         * Runs on the file executor.
         */
        private void serve() {
            if (!this.context.channel().isActive()) return;
            AssetDelivery.Lease lease = AssetPackHttp.this.delivery.acquire(this.address);
            // A null lease means the delivery has no archive for this address, so the answer is
            // 404.
            if (lease == null) {
                this.fail(this.context, HttpResponseStatus.NOT_FOUND);
                return;
            }
            // The lease is held until the connection closes, which covers the whole transfer.
            this.context.channel().closeFuture().addListener(future -> lease.close());
            AssetPackArchives.Archive archive = lease.archive();
            DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/zip");
            // The length comes from the archive metadata; a HEAD request gets only these headers,
            // then the connection closes.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, archive.size());
            if (this.head) {
                this.context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            try {
                // The file is opened before the headers are written, so an open failure still
                // yields a 500 instead of a truncated 200.
                ChunkedNioFile contents = openChunkedArchive(archive);
                this.context.write(response);
                this.context.writeAndFlush(new HttpChunkedInput(contents)).addListener(ChannelFutureListener.CLOSE);
            } catch (IOException | RuntimeException exception) {
                Constants.LOGGER.error("Cannot serve published asset archive {}", archive.address(), exception);
                this.fail(this.context, HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        }

        private static ChunkedNioFile openChunkedArchive(AssetPackArchives.Archive archive) throws IOException {
            // NOFOLLOW_LINKS makes the open fail when the final path element is a symbolic link.
            FileChannel file = FileChannel.open(archive.path(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
            try {
                // Streams exactly archive.size() bytes in 64 KiB chunks; the file channel is
                // closed if this constructor fails.
                return new ChunkedNioFile(file, 0, archive.size(), 64 * 1024);
            } catch (IOException | RuntimeException exception) {
                file.close();
                throw exception;
            }
        }

        /**
         * Any pipeline exception closes the connection and is logged only at debug level.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable exception) {
            Constants.LOGGER.debug("Asset download connection failed", exception);
            context.close();
        }

        /**
         * Sends an empty response with Content-Length 0 and closes the connection once it is
         * written.
         */
        private void fail(ChannelHandlerContext context, HttpResponseStatus status) {
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, 0);
            context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
