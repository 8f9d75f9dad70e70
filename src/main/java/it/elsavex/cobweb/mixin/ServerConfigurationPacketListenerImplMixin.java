/*
 * Replaces the vanilla resource pack configuration step with an AssetDeliveryTask when the server
 * has an active asset delivery. The addOptionalTasks hook intercepts the server's configured pack
 * lookup. On a dedicated server with a delivery, it builds a task from the configured pack info or
 * from the server properties, queues it, and returns an empty Optional in place of the configured
 * info. Resource pack responses then go to that task first. While the task exists, vanilla's
 * finishing of a resource pack task is suppressed.
 */
package it.elsavex.cobweb.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.elsavex.cobweb.api.pack.delivery.AssetDelivery;
import it.elsavex.cobweb.api.pack.delivery.AssetDeliveryTask;

import java.util.Optional;
import java.util.Properties;
import java.util.Queue;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.config.ServerResourcePackConfigurationTask;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerConfigurationPacketListenerImpl.class)
public abstract class ServerConfigurationPacketListenerImplMixin extends ServerCommonPacketListenerImpl {
    @Shadow
    @Final
    private Queue<ConfigurationTask> configurationTasks;
    /**
     * Null unless wrapGetServerResourcePack built a task for this connection; both packet hooks
     * use it to decide whether to step in.
     */
    @Unique private AssetDeliveryTask assetDeliveryTask;

    protected ServerConfigurationPacketListenerImplMixin(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    @WrapOperation(method = "addOptionalTasks", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;getServerResourcePack()Ljava/util/Optional;"))
    private Optional<MinecraftServer.ServerResourcePackInfo> wrapGetServerResourcePack(MinecraftServer instance, Operation<Optional<MinecraftServer.ServerResourcePackInfo>> operation) {
        // The vanilla lookup always runs first. It is returned as is when there is no delivery or
        // the server is not dedicated.
        Optional<MinecraftServer.ServerResourcePackInfo> configured = operation.call(instance);
        AssetDelivery delivery = AssetDelivery.get(instance);
        if (delivery == null || !(instance instanceof DedicatedServer dedicated)) {
            return configured;
        }
        Properties properties = ((SettingsAccessor) dedicated.getProperties()).getProperties();
        // The configured pack's flag wins if present. Otherwise require-resource-pack is read, and
        // parseBoolean gives false for a missing value or any value other than "true".
        boolean required = configured.map(MinecraftServer.ServerResourcePackInfo::isRequired)
                .orElseGet(() -> Boolean.parseBoolean(properties.getProperty("require-resource-pack")));
        // Without a configured pack, resource-pack-prompt (default "") goes through the vanilla
        // parser, which may return null.
        Component prompt = configured.isPresent() ? configured.get().prompt() : DedicatedServerPropertiesAccessor.invokeParseResourcePackPrompt(properties.getProperty("resource-pack-prompt", ""));
        // The task receives the raw Netty channel, the configured info and this::disconnect.
        this.assetDeliveryTask = new AssetDeliveryTask(delivery, ((ConnectionAccessor) this.connection).getDeliveryChannel(), required, prompt, configured, this::disconnect);
        this.configurationTasks.add(this.assetDeliveryTask);
        return Optional.empty();
    }

    @Inject(method = "handleResourcePackResponse", at = @At("HEAD"), cancellable = true)
    private void onHandleResourcePackResponse(ServerboundResourcePackPacket packet, CallbackInfo ci) {
        if (this.assetDeliveryTask != null) {
            // Off the server thread, this schedules the packet on the server and aborts the
            // current call, so receive only ever runs on the server thread.
            PacketUtils.ensureRunningOnSameThread(packet, (ServerConfigurationPacketListenerImpl) (Object) this, this.server.packetProcessor());
            // If receive returns true, the vanilla handler is skipped; otherwise vanilla goes on
            // with the packet.
            if (this.assetDeliveryTask.receive(packet)) ci.cancel();
        }
    }

    @WrapWithCondition(method = "handleResourcePackResponse", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerConfigurationPacketListenerImpl;finishCurrentTask(Lnet/minecraft/server/network/ConfigurationTask$Type;)V"))
    private boolean allowFinishCurrentTask(ServerConfigurationPacketListenerImpl instance, ConfigurationTask.Type type) {
        // When a delivery task exists, finishCurrentTask is skipped only for the vanilla resource
        // pack task type. Other types, and connections without a task, finish normally.
        return this.assetDeliveryTask == null || !ServerResourcePackConfigurationTask.TYPE.equals(type);
    }
}
