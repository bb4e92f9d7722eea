/*
 * Creates Faders wired into a host through callbacks: each one is registered for ticking, added to
 * the UI, and removed again when it finishes, just before the caller's onDone runs. Skipping the
 * fade happens only when the host is in dev mode and the caller allows it.
 */
package com.bellavio.iogame.ui.awt;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.game.ITickable;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JComponent;

public class FaderFactory
{
    private final Consumer<JComponent>    addMe;
    private final Consumer<JComponent>    removeMe;
    private final Consumer<ITickable>     registerTickable;
    private final BooleanSupplier isInDevMode;
    
    public FaderFactory(Consumer<JComponent> addMe, Consumer<JComponent> removeMe, BooleanSupplier isInDevMode, Consumer<ITickable> registerTickable)
    {
        this.addMe = addMe;
        this.removeMe = removeMe;
        this.registerTickable = registerTickable;
        this.isInDevMode = isInDevMode;
    }
    
    public void create(
        int maxFadeIn, 
        int maxFadeOut, 
        Runnable onBlack, 
        Runnable onDone, 
        Runnable onClick, 
        boolean skipInDevmode, 
        boolean canClickWhileFadeIn)
    {
        // The holder lets the onDone lambda refer to the Fader that is still being constructed.
        Mutable<Fader> fader = new Mutable<>();
        fader.Value = new Fader(maxFadeIn, maxFadeOut, onBlack, 
                () -> { 
                    this.removeMe.accept(fader.Value); 
                    if (onDone != null)
                        onDone.run();
                }, onClick, this.isInDevMode.getAsBoolean() && skipInDevmode, canClickWhileFadeIn);

        // Registered for ticking before being added to the UI.
        this.registerTickable.accept(fader.Value);
        this.addMe.accept(fader.Value);
    }    
}
