// Stand-in for Minecraft's AbstractButton: a widget that runs onPress on click, Enter or Space.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractButton extends AbstractWidget {
    protected static final int TEXT_MARGIN = 2;

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    /** The vanilla look: the button sprite for its state, then the label in white or grey. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String sprite = !active ? "widget/button_disabled" : isHoveredOrFocused() ? "widget/button_highlighted" : "widget/button";
        graphics.blitSprite(ResourceLocation.withDefaultNamespace(sprite), getX(), getY(), getWidth(), getHeight());
        int color = active ? 0xFFFFFF : 0xA0A0A0;
        renderString(graphics, Minecraft.getInstance().font, color | 0xFF000000);
    }

    public void renderString(GuiGraphics graphics, Font font, int color) {
        renderScrollingString(graphics, font, TEXT_MARGIN, color);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, Space and keypad Enter press a focused button.
        if (active && visible && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onPress();
            return true;
        }
        return false;
    }
}
