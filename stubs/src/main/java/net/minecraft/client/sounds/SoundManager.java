// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client's sound engine, without speakers: play() shows "[sound] id" to the client and keeps the
// sound active; tickable sounds tick each client tick until they stop; streamed sounds (sounds.json
// "stream": true) open their audio through getAudioStream and stay active while it has samples left,
// reading one tick (1/20 s) of them per client tick. Other sounds end after one tick.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final SoundBufferLibrary library = new SoundBufferLibrary();
    private final Map<String, JsonObject> definitions = new HashMap<>();
    /** Active sounds with their open stream (null for non-streamed sounds). */
    private final Map<SoundInstance, JOrbisAudioStream> active = new LinkedHashMap<>();

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        if (sound.getVolume() <= 0f && !sound.canStartSilent()) return;
        Identifier event = sound.getIdentifier();
        JsonObject entry = definition(event);
        JOrbisAudioStream stream = null;
        String info = "";
        if (entry != null && entry.get("stream") != null && entry.get("stream").getAsBoolean()) {
            Identifier file = Identifier.parse(entry.get("name").getAsString());
            try {
                AudioStream s = sound.getAudioStream(library, file, sound.isLooping()).get(30, TimeUnit.SECONDS);
                if (s instanceof JOrbisAudioStream j) stream = j;
                info = " (stream " + (int) s.getFormat().getSampleRate() + " Hz, " + s.getFormat().getChannels() + " ch)";
            } catch (Exception e) {
                Throwable c = e.getCause() != null ? e.getCause() : e;
                Minecraft.getInstance().show("[sound] " + event + " failed: " + c);
                return;
            }
        }
        active.put(sound, stream);
        Minecraft.getInstance().show("[sound] " + event + info);
    }

    public boolean isActive(SoundInstance sound) { return active.containsKey(sound); }

    public void stop(SoundInstance sound) { close(sound, active.remove(sound)); }

    public void stop() {
        for (Map.Entry<SoundInstance, JOrbisAudioStream> e : new ArrayList<>(active.entrySet())) stop(e.getKey());
    }

    /** One client tick of playback. */
    public void tick(boolean paused) {
        if (paused) return;
        for (Map.Entry<SoundInstance, JOrbisAudioStream> e : new ArrayList<>(active.entrySet())) {
            SoundInstance s = e.getKey();
            JOrbisAudioStream stream = e.getValue();
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) { stop(s); continue; }
            }
            boolean more;
            try {
                more = stream != null && stream.read((int) (stream.getFormat().getSampleRate() / 20) * stream.getFormat().getChannels() * 2).hasRemaining();
            } catch (Exception ex) {
                more = false;
            }
            if (!more && !(s instanceof TickableSoundInstance && stream == null)) stop(s);
        }
    }

    private void close(SoundInstance sound, JOrbisAudioStream stream) {
        if (stream == null) return;
        try { stream.close(); } catch (Exception ignored) {}
    }

    /** The first sound of an event in assets/<namespace>/sounds.json, or null when the event has no entry. */
    private JsonObject definition(Identifier event) {
        JsonObject all = definitions.computeIfAbsent(event.getNamespace(), ns -> {
            try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + ns + "/sounds.json")) {
                return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        });
        JsonElement ev = all.get(event.getPath());
        if (ev == null || !ev.getAsJsonObject().has("sounds")) return null;
        JsonElement first = ev.getAsJsonObject().getAsJsonArray("sounds").get(0);
        if (first.isJsonPrimitive()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", first.getAsString());
            return o;
        }
        return first.getAsJsonObject();
    }
}
