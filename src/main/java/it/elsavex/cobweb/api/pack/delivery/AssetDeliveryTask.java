/*
 * Runs one client's resource-pack step during the configuration phase. It waits up to 30 seconds
 * for the delivery's publication, then pushes the server.properties pack (if any) followed by each
 * published archive, and tracks the client's replies until every pack is resolved or the 2-minute
 * application deadline passes. The caller invokes start once, then tick repeatedly until it
 * returns true, and passes the client's resource-pack responses to receive; these calls share the
 * phase, the sent and pending maps and the deadline. A failed download or discard earns one retry
 * of the whole batch under fresh UUIDs, while other failures of a required pack disconnect through
 * the supplied callback.
 */
package it.elsavex.cobweb.api.pack.delivery;

import io.netty.channel.Channel;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.generation.AssetPackArchives;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket.Action;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

/// Offer packets and track client application states of asset delivery packs.
public final class AssetDeliveryTask implements ConfigurationTask {
    /**
     * Type identifier reported by type().
     */
    private static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("cobweb:asset_packs");
    /**
     * Milliseconds the task stays in PREPARING waiting for a publication before treating it as
     * unavailable.
     */
    private static final long PREPARATION_TIMEOUT = Duration.ofSeconds(30).toMillis();
    /**
     * Milliseconds the client gets to answer offers, counted from the moment startOffers pushes
     * them.
     */
    private static final long APPLICATION_TIMEOUT = Duration.ofMinutes(2).toMillis();
    /**
     * Shared by every task, so each instance gets a distinct number for its log label, starting at
     * 1.
     */
    private static final AtomicLong nextOfferId = new AtomicLong();

    private final long offerId = nextOfferId.incrementAndGet();
    private final AssetDelivery delivery;
    private final Channel channel;
    private final boolean required;
    private final Optional<Component> prompt;
    private final Optional<MinecraftServer.ServerResourcePackInfo> configured;
    /**
     * Every UUID ever pushed to this client, including retry UUIDs; receive uses it to claim
     * responses and retry uses it to avoid reusing an id.
     */
    private final Set<UUID> sent = new HashSet<>();
    /**
     * Offers still awaiting a terminal response, mapped to their labels; insertion order keeps log
     * and disconnect messages in send order.
     */
    private final Map<UUID, String> pending = new LinkedHashMap<>();
    private final Consumer<Component> disconnect;
    /**
     * The last batch pushed, which retry replays under new UUIDs.
     */
    private List<Offer> batch = List.of();
    /**
     * Stays 0 until a publication is offered, and label omits it while it is 0.
     */
    private long revision;
    /**
     * Only one retry is allowed per task; this is cleared after that retry or after any
     * non-retryable failure.
     */
    private boolean retryAllowed = true;
    /**
     * Description of the failure that would trigger the retry, or null when there is none to
     * retry.
     */
    private @Nullable String retryableFailure;
    private Consumer<Packet<?>> send;
    /**
     * Absolute Util.getMillis time, holding first the preparation deadline and then the
     * application deadline.
     */
    private long deadline;
    private Phase phase = Phase.PREPARING;

    /// Create the configuration task for a prepared delivery.
    public AssetDeliveryTask(AssetDelivery delivery, Channel channel, boolean required, @Nullable Component prompt, Optional<MinecraftServer.ServerResourcePackInfo> configured, Consumer<Component> disconnect) {
        this.delivery = delivery;
        this.channel = channel;
        this.required = required;
        this.prompt = Optional.ofNullable(prompt);
        this.configured = configured;
        this.disconnect = disconnect;
    }

    @Override
    public ConfigurationTask.@NonNull Type type() {
        return TYPE;
    }

    /**
     * Only records the packet sink and arms the preparation deadline; packs are sent later by tick
     * once a publication exists.
     */
    @Override
    public void start(@NonNull Consumer<Packet<?>> send) {
        this.send = send;
        this.deadline = Util.getMillis() + PREPARATION_TIMEOUT;
        Constants.LOGGER.debug("Asset offer #{} waiting for publication; required={}", this.offerId, this.required);
    }

    /**
     * REJECTED keeps returning false, so a task never reports completion after it has asked for a
     * disconnect.
     */
    @Override
    public boolean tick() {
        if (this.phase == Phase.REJECTED || this.phase == Phase.COMPLETE) return this.phase == Phase.COMPLETE;
        return this.tickActive();
    }

    private boolean tickActive() {
        if (this.phase == Phase.PREPARING) {
            AssetDelivery.Publication publication = this.delivery.publication();
            // Keep waiting while nothing is published, the delivery has not reported failure, and
            // the preparation deadline has not passed.
            if (publication == null && !this.delivery.unavailable() && Util.getMillis() < this.deadline) return false;
            // offer throws IllegalArgumentException on a UUID clash with the configured pack, and
            // URI.resolve can throw it for a malformed address; both are handled like a missing
            // publication.
            try {
                if (publication != null) {
                    this.offer(publication);
                } else {
                    this.publicationUnavailable(this.delivery.unavailable() ? "Cobweb asset publication failed" : "timed out waiting for Cobweb asset publication");
                }
            } catch (IllegalArgumentException exception) {
                this.publicationUnavailable(exception.getMessage());
            }
        }
        // The deadline has been reset to the application deadline by startOffers, so this catches
        // packs the client never answered in time.
        if (!this.pending.isEmpty() && Util.getMillis() >= this.deadline) {
            if (this.required) {
                Constants.LOGGER.error("{} timed out applying required server resource packs {}; disconnecting", this.label(), this.pending.values());
                this.reject(Component.literal("Timed out applying required server resource packs: " + String.join(", ", this.pending.values())));
            } else {
                Constants.LOGGER.error("{}: Timed out applying optional server resource packs {}; allowing join to continue", this.label(), this.pending.values());
                // Pop packets withdraw each unanswered optional pack before the task completes.
                this.pending.keySet().forEach(id -> this.send.accept(new ClientboundResourcePackPopPacket(Optional.of(id))));
                this.pending.clear();
            }
        } else if (this.pending.isEmpty() && this.retryableFailure != null) {
            if (Util.getMillis() < this.deadline) {
                this.retry();
            } else if (this.required) {
                Constants.LOGGER.error("{} failed with {} at the application deadline; disconnecting", this.label(), this.retryableFailure);
                this.reject(packFailure(this.retryableFailure));
            } else {
                Constants.LOGGER.error("{} failed with {} at the application deadline; allowing join to continue", this.label(), this.retryableFailure);
            }
        }
        // An empty pending map means every offer was answered, timed out or never sent (an
        // optional task without a configured pack), so the task completes.
        if (this.phase != Phase.REJECTED && this.pending.isEmpty()) {
            this.phase = Phase.COMPLETE;
            if (Constants.LOGGER.isDebugEnabled()) Constants.LOGGER.debug("{} completed; allowing join to continue", this.label());
        }
        return this.phase == Phase.COMPLETE;
    }

    /// Process an asset-offer resource-pack response.
    ///
    /// @return `true` when `packet` identifies a pack offered to this task
    public boolean receive(ServerboundResourcePackPacket packet) {
        // UUIDs this task never pushed are left unclaimed.
        if (!this.sent.contains(packet.id())) return false;
        // Non-terminal actions are claimed but leave the offer pending.
        if (packet.action().isTerminal()) {
            String pack = this.pending.remove(packet.id());
            // Null means the id was already resolved, for example by a repeated terminal reply or
            // a late reply to an id that was replaced by retry, so the response is ignored.
            if (pack != null) {
                if (Constants.LOGGER.isDebugEnabled()) Constants.LOGGER.debug("{} received {} for {}", this.label(), packet.action(), pack);
                if (packet.action() != Action.SUCCESSFULLY_LOADED) this.handleFailure(pack, packet.action());
            }
        }
        return true;
    }

    private void handleFailure(String pack, Action action) {
        String failure = pack + " (" + action + ")";
        // Only FAILED_DOWNLOAD and DISCARDED are retryable, and only while the single retry is
        // unused; any other failure ends retrying and drops a recorded retryable failure.
        if (!this.retryAllowed || (action != Action.FAILED_DOWNLOAD && action != Action.DISCARDED)) {
            this.retryAllowed = false;
            this.retryableFailure = null;
            if (this.required) {
                if (action == Action.DECLINED) {
                    Constants.LOGGER.info("{}: required server resource pack {} declined; disconnecting", this.label(), pack);
                } else {
                    Constants.LOGGER.error("{}: Required server resource pack {} failed with {}; disconnecting", this.label(), pack, action);
                }
                // A declined required pack uses the game's own required-pack disconnect text.
                this.reject(action == Action.DECLINED ? Component.translatable("multiplayer.requiredTexturePrompt.disconnect") : packFailure(failure));
            } else if (action != Action.DECLINED) {
                Constants.LOGGER.error("{}: Optional server resource pack {} failed with {}; allowing join to continue", this.label(), pack, action);
            }
        } else if (this.retryableFailure == null || action == Action.FAILED_DOWNLOAD) {
            this.retryableFailure = failure;
        }
    }

    private static Component packFailure(String failure) {
        return Component.literal("Failed to apply required server resource pack " + failure);
    }

    /**
     * The server.properties pack goes first and the archives follow in publication order, which
     * sendBatch logs as lowest priority first.
     */
    private void offer(AssetDelivery.Publication publication) {
        this.revision = publication.revision();
        URI base = this.delivery.baseUrl(this.channel);
        ArrayList<Offer> offers = new ArrayList<>();
        this.configured.ifPresent(info -> offers.add(this.configuredOffer(info)));
        for (AssetPackArchives.Archive archive : publication.archives()) {
            // A clash aborts the whole offer before any packet is sent.
            if (this.configured.isPresent() && this.configured.get().id().equals(archive.uuid())) throw new IllegalArgumentException("Duplicate native offer UUID for " + archive.id());
            // If base ends in /cobweb/packs/, an address X resolves to /cobweb/packs/X.zip, the
            // shape the HTTP handler accepts.
            String url = base.resolve(archive.address() + ".zip").toASCIIString();
            offers.add(new Offer(archive.uuid(), url, archive.sha1(), this.required, this.prompt, archive.id().toString()));
        }
        this.startOffers(offers);
    }

    private void publicationUnavailable(String reason) {
        // Moving to APPLYING keeps later ticks from re-entering the preparation branch; an
        // optional task then offers the configured pack alone, or nothing, so it completes on the
        // same tick.
        this.phase = Phase.APPLYING;
        if (this.required) {
            Constants.LOGGER.error("{}: {}; disconnecting", this.label(), reason);
            this.reject(Component.literal("The server's required resource packs are unavailable. Try again later or contact the server operator."));
        } else {
            Constants.LOGGER.error("{}: {}; continuing with {}", this.label(), reason, this.configured.isPresent() ? "only the server.properties pack" : "no resource packs");
            this.configured.ifPresent(info -> this.startOffers(List.of(this.configuredOffer(info))));
        }
    }

    private Offer configuredOffer(MinecraftServer.ServerResourcePackInfo info) {
        return new Offer(info.id(), info.url(), info.hash(), this.required, Optional.ofNullable(info.prompt()), "server.properties");
    }

    private void startOffers(List<Offer> offers) {
        // Each start of offers grants a fresh application window, and ids go into sent before the
        // pushes so responses can be matched.
        this.phase = Phase.APPLYING;
        this.deadline = Util.getMillis() + APPLICATION_TIMEOUT;
        offers.forEach(offer -> this.sent.add(offer.id()));
        this.sendBatch(offers);
    }

    private void retry() {
        Constants.LOGGER.info("{}: Retrying server resource pack batch after {}", this.label(), this.retryableFailure);
        // The deadline is not reset, so the retry must finish within what remains of the current
        // application window.
        this.retryAllowed = false;
        this.retryableFailure = null;
        ArrayList<Offer> offers = new ArrayList<>();
        this.batch.forEach(offer -> {
            // Withdraw the old pack before pushing its replacement.
            this.send.accept(new ClientboundResourcePackPopPacket(Optional.of(offer.id())));
            UUID id;
            // Draw until the UUID is new to sent, so replies to the old pushes can never be
            // mistaken for the retry.
            do {
                id = UUID.randomUUID();
            } while (!this.sent.add(id));
            offers.add(new Offer(id, offer.url(), offer.hash(), offer.required(), offer.prompt(), offer.label()));
        });
        this.sendBatch(offers);
    }

    private void sendBatch(List<Offer> offers) {
        // Copy the list so a later retry replays exactly this batch.
        this.batch = List.copyOf(offers);
        if (Constants.LOGGER.isDebugEnabled()) Constants.LOGGER.debug("{} sending packs (lowest priority first): {}", this.label(), offers.stream().map(Offer::label).toList());
        // Every offer is in pending before any push goes out.
        offers.forEach(offer -> this.pending.put(offer.id(), offer.label()));
        offers.forEach(offer -> this.send.accept(new ClientboundResourcePackPushPacket(offer.id(), offer.url(), offer.hash(), offer.required(), offer.prompt())));
    }

    private String label() {
        // For example, offer 3 at revision 7 yields "Asset offer #3 (revision #7)", and before any
        // offer it yields "Asset offer #3".
        return "Asset offer #" + this.offerId + (this.revision == 0 ? "" : " (revision #" + this.revision + ")");
    }

    private void reject(Component message) {
        // The phase is set before the callback runs, so tick treats the task as finished.
        this.phase = Phase.REJECTED;
        this.disconnect.accept(message);
    }

    /**
     * PREPARING waits for a publication, APPLYING waits for client responses, and COMPLETE and
     * REJECTED are terminal.
     */
    private enum Phase {
        PREPARING,
        APPLYING,
        COMPLETE,
        REJECTED
    }

    /**
     * One pushed pack; the label is the archive id or "server.properties" and is used only for
     * logging and messages.
     */
    private record Offer(UUID id, String url, String hash, boolean required, Optional<Component> prompt, String label) {}
}
