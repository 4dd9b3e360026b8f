// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo that carries the return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R value;

    public CallbackInfoReturnable(R value) { this.value = value; }

    public R getReturnValue() { return value; }

    public double getReturnValueD() { return ((Number) value).doubleValue(); }

    public void setReturnValue(R value) { this.value = value; cancel(); }
}
