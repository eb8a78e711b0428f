// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Where value readers/writers report data they could not read or write.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(Problem problem);

    @FunctionalInterface
    interface Problem {
        String description();
    }

    /** Keeps the problems and logs each one as a warning. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final Logger logger;
        private final List<String> problems = new ArrayList<>();

        public ScopedCollector(Logger logger) { this.logger = logger; }

        @Override
        public void report(Problem problem) {
            problems.add(problem.description());
            logger.warn("Problem while handling saved data: {}", problem.description());
        }

        public boolean isEmpty() { return problems.isEmpty(); }

        public String getReport() { return String.join("\n", problems); }

        @Override
        public void close() {}
    }
}
