package com.lanvanix.skills;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.Launcher;

/** One started game for the whole test run, driven through the launcher's console lines. */
public final class Host {
    private Host() {}

    private static Launcher launcher;

    public static synchronized Launcher get() {
        if (launcher == null) {
            try {
                Path dir = Path.of("run");
                if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) {
                    s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
                launcher = Launcher.start(dir);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return launcher;
    }

    /** Stops the game (every player leaves and is saved) and starts it again on the same game dir. */
    public static synchronized void restart() {
        get().stop();
        try {
            launcher = Launcher.start(Path.of("run"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs console lines in order and returns everything they printed. */
    public static List<String> run(String... lines) {
        List<String> out = new java.util.ArrayList<>();
        for (String line : lines) out.addAll(get().run(line));
        return out;
    }

    public static boolean printed(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }
}
