// Stand-in for the machine's sound devices: the Java Sound mixer provider (registered in
// META-INF/services) that offers the one stand-in mixer, SoundDeviceMixer.
package sounddevice;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SoundDeviceProvider extends MixerProvider {
    @Override public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SoundDeviceMixer.INFO};
    }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info != SoundDeviceMixer.INFO) throw new IllegalArgumentException("not the stand-in mixer: " + info);
        return SoundDeviceMixer.INSTANCE;
    }
}
