/*
 * Registers the mod's custom payloads with NeoForge and gives client code one call for sending to
 * the server. register takes a registrar for the version string below and binds each payload's
 * type id, stream codec and static handle method. Payloads registered with playToServer are
 * decoded and handled on the server, and those registered with playToClient on the client. Every
 * payload class listed must expose TYPE, STREAM_CODEC and handle, and register has to run during
 * the payload registration event, before any of these packets is sent.
 */
package com.drarevel.rewind.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RewindNetwork {

    /**
     * Version string handed to the registrar. NeoForge compares it between the two sides when they
     * connect, so peers with different values are treated as incompatible for these payloads.
     */
    private static final String PROTOCOL_VERSION = "13";

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private RewindNetwork() {
    }

    /**
     * Thin wrapper over PacketDistributor.sendToServer. It sends through the client's connection,
     * so it belongs in client-side code, and the payload must be one registered below with
     * playToServer.
     */
    public static void sendToServer(CustomPacketPayload packet) {
        PacketDistributor.sendToServer(packet);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every registration goes through this one registrar, so all payloads below carry the same
        // version.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // Direction matters: a type registered with playToServer is accepted only when it arrives
        // from a client, and its handler runs server-side, where context.player() is the sender.
        registrar.playToServer(
                PreviewRequestC2S.TYPE,
                PreviewRequestC2S.STREAM_CODEC,
                (packet, context) -> PreviewRequestC2S.handle(packet, context));
        registrar.playToServer(
                ConfirmRequestC2S.TYPE,
                ConfirmRequestC2S.STREAM_CODEC,
                (packet, context) -> ConfirmRequestC2S.handle(packet, context));
        registrar.playToServer(
                HistoryRequestC2S.TYPE,
                HistoryRequestC2S.STREAM_CODEC,
                (packet, context) -> HistoryRequestC2S.handle(packet, context));
        registrar.playToServer(
                HistoryPreviewRequestC2S.TYPE,
                HistoryPreviewRequestC2S.STREAM_CODEC,
                (packet, context) -> HistoryPreviewRequestC2S.handle(packet, context));
        registrar.playToServer(
                HistoryDeleteRequestC2S.TYPE,
                HistoryDeleteRequestC2S.STREAM_CODEC,
                (packet, context) -> HistoryDeleteRequestC2S.handle(packet, context));
        registrar.playToServer(
                HistoryClearRequestC2S.TYPE,
                HistoryClearRequestC2S.STREAM_CODEC,
                (packet, context) -> HistoryClearRequestC2S.handle(packet, context));
        registrar.playToServer(
                HistoryMetadataRequestC2S.TYPE,
                HistoryMetadataRequestC2S.STREAM_CODEC,
                (packet, context) -> HistoryMetadataRequestC2S.handle(packet, context));
        registrar.playToServer(
                LayoutSaveRequestC2S.TYPE,
                LayoutSaveRequestC2S.STREAM_CODEC,
                (packet, context) -> LayoutSaveRequestC2S.handle(packet, context));
        // These playToClient payloads are built by server code and handled on the client. The two
        // directions are interleaved in this method rather than grouped.
        registrar.playToClient(
                PreviewDataS2C.TYPE,
                PreviewDataS2C.STREAM_CODEC,
                (packet, context) -> PreviewDataS2C.handle(packet, context));
        registrar.playToClient(
                HistoryDataS2C.TYPE,
                HistoryDataS2C.STREAM_CODEC,
                (packet, context) -> HistoryDataS2C.handle(packet, context));
        registrar.playToClient(
                LayoutSaveResultS2C.TYPE,
                LayoutSaveResultS2C.STREAM_CODEC,
                (packet, context) -> LayoutSaveResultS2C.handle(packet, context));
        registrar.playToServer(
                ServerSettingsC2S.TYPE,
                ServerSettingsC2S.STREAM_CODEC,
                (packet, context) -> ServerSettingsC2S.handle(packet, context));
        registrar.playToServer(
                FreecamToggleC2S.TYPE,
                FreecamToggleC2S.STREAM_CODEC,
                (packet, context) -> FreecamToggleC2S.handle(packet, context));
        registrar.playToClient(
                FreecamStateS2C.TYPE,
                FreecamStateS2C.STREAM_CODEC,
                (packet, context) -> FreecamStateS2C.handle(packet, context));
        registrar.playToServer(
                RecordingToggleC2S.TYPE,
                RecordingToggleC2S.STREAM_CODEC,
                (packet, context) -> RecordingToggleC2S.handle(packet, context));
        registrar.playToClient(
                RecordingStateS2C.TYPE,
                RecordingStateS2C.STREAM_CODEC,
                (packet, context) -> RecordingStateS2C.handle(packet, context));
        registrar.playToClient(
                RewindProgressS2C.TYPE,
                RewindProgressS2C.STREAM_CODEC,
                (packet, context) -> RewindProgressS2C.handle(packet, context));
        registrar.playToClient(
                RewindResultS2C.TYPE,
                RewindResultS2C.STREAM_CODEC,
                (packet, context) -> RewindResultS2C.handle(packet, context));
    }
}
