// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set by click, drag or arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;
    /** Arrow keys move the value only after the slider took focus (or Enter toggled it on). */
    private boolean canChangeValue;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(ResourceLocation.withDefaultNamespace(isFocused() && !canChangeValue ? "widget/slider_highlighted" : "widget/slider"),
                getX(), getY(), getWidth(), getHeight());
        graphics.blitSprite(ResourceLocation.withDefaultNamespace(isHoveredOrFocused() ? "widget/slider_handle_highlighted" : "widget/slider_handle"),
                getX() + (int) (value * (width - 8)), getY(), 8, getHeight());
        renderScrollingString(graphics, Minecraft.getInstance().font, 2, (active ? 0xFFFFFF : 0xA0A0A0) | 0xFF000000);
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.slider", getMessage()));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Any gain of focus enables the arrow keys here, unlike the game, which enables them only
        // when focus came from the mouse or Tab. So in the game a slider reached by arrow-key
        // navigation needs Enter first.
        canChangeValue = focused;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            canChangeValue = !canChangeValue;
            return true;
        }
        // Left and right arrows move one pixel of the track.
        if (canChangeValue && (keyCode == 263 || keyCode == 262)) {
            float direction = keyCode == 263 ? -1.0F : 1.0F;
            setValue(value + direction / (width - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0D, Math.min(1.0D, newValue));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    /** Sliders click on release, not on press. */
    @Override
    public void playDownSound(SoundManager soundManager) {
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        super.playDownSound(Minecraft.getInstance().getSoundManager());
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
