/*
 * Shows a yes/no confirmation for a server trash request and answers it with the request's token.
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.network.ModelTrashC2S;
import com.drarevel.rewind.network.ModelTrashS2C;
import com.drarevel.rewind.network.RewindNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

public final class ModelTrashScreen {

    public static void open(final ModelTrashS2C request) {
        final Minecraft mc = Minecraft.m_91087_();
        // Does nothing unless f_91074_ and f_91073_ are set and f_91080_ is null.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        mc.m_91152_(new ConfirmScreen(yes -> {
            RewindNetwork.sendToServer(new ModelTrashC2S(request.token(), yes));
            mc.m_91152_(null);
        }, Component.m_237115_("model.trash_title"),
                Component.m_237110_("model.trash_confirm", request.stack().m_41613_(), request.stack().m_41786_()),
                Component.m_237115_("model.trash_delete"), Component.m_237115_("gui.cancel")) {
            @Override public boolean m_7043_() { return false; }
            // The m_7379_ path also replies false and closes, so the token still gets an answer
            // when no button is pressed.
            @Override public void m_7379_() {
                RewindNetwork.sendToServer(new ModelTrashC2S(request.token(), false));
                mc.m_91152_(null);
            }
        });
    }
}
