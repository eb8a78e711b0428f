// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Opens sound files from the assets on the class path: assets/<namespace>/sounds/<path>.ogg.
package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(Identifier id, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            String path = "assets/" + id.getNamespace() + "/sounds/" + id.getPath() + ".ogg";
            InputStream in = SoundBufferLibrary.class.getClassLoader().getResourceAsStream(path);
            try {
                if (in == null) throw new FileNotFoundException(path);
                return new JOrbisAudioStream(new BufferedInputStream(in));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }
}
