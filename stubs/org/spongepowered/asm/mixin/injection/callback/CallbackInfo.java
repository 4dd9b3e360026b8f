// Stand-in for Mixin's CallbackInfo: what an injected handler may cancel; nothing here applies mixins, so cancelling has no effect.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    /**
     * Does nothing here; Mixin's cancel throws CancellationException when the injection is not
     * cancellable.
     */
    public void cancel() { }
}
