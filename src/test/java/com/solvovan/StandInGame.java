package com.solvovan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.solvovan.model.FightRecord;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.coach.CoachServer;

/**
 * Runs the stand-in game from its own start (standin.launch.Main, with the mod and the stand-ins on
 * the class path) in a new JVM, feeds it player actions and reads what it printed and saved. Every
 * game is pointed at the licence server stand-in, started once in the test JVM.
 */
final class StandInGame {
    private static final ByteArrayOutputStream COACH_LOG = new ByteArrayOutputStream();
    private static HttpServer coach;

    final Path dir;
    String output = "";

    StandInGame(Path dir) throws IOException {
        this.dir = dir;
        config("");
    }

    /** Writes config/solvovan.json with these extra fields beside the coach server address. */
    StandInGame config(String fields) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/solvovan.json"),
                "{\"coachServerUrl\": \"http://localhost:" + coachPort() + "\"" + (fields.isEmpty() ? "" : ", " + fields) + "}");
        return this;
    }

    /** Plays the actions, then quits, and returns what the game printed. */
    String play(String... actions) throws Exception {
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.launch.Main", "--gameDir", dir.toString())
                .redirectErrorStream(true).start();
        CompletableFuture<byte[]> printed = CompletableFuture.supplyAsync(() -> {
            try {
                return game.getInputStream().readAllBytes();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        try (OutputStream in = game.getOutputStream()) {
            in.write((String.join("\n", actions) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        boolean exited = game.waitFor(120, TimeUnit.SECONDS);
        if (!exited) game.destroyForcibly();
        output = new String(printed.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8);
        assertTrue(exited, "the game did not quit:\n" + output);
        return output;
    }

    /** Stores matches in the game folder before the game starts, as an earlier session would have. */
    StandInGame store(FightRecord... records) throws IOException {
        Path matchesDir = dir.resolve("config/solvovan/matches");
        Files.createDirectories(matchesDir);
        for (FightRecord r : records) Files.writeString(matchesDir.resolve(r.id + ".json"), new Gson().toJson(r));
        return this;
    }

    /** What each "screen" action printed, in order. */
    List<String> screens() {
        return java.util.Arrays.stream(output.split("> screen\n  ")).skip(1).map(s -> s.substring(0, s.indexOf('\n'))).toList();
    }

    /** The saved matches, oldest first. */
    List<FightRecord> matches() throws IOException {
        List<FightRecord> records = new ArrayList<>();
        Path matchesDir = dir.resolve("config/solvovan/matches");
        if (!Files.isDirectory(matchesDir)) return records;
        try (Stream<Path> files = Files.list(matchesDir)) {
            for (Path f : files.toList()) records.add(new Gson().fromJson(Files.readString(f), FightRecord.class));
        }
        records.sort(Comparator.comparingLong(r -> r.startedAtEpochMs));
        return records;
    }

    /** A file in the game folder, as text. */
    String read(String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }

    /** Action that writes a screenshot (and its text) into the game folder. */
    String shot(String name) {
        return "shot " + dir.resolve(name + ".png");
    }

    /** The strings the screen drew for that screenshot. */
    String drawn(String name) throws IOException {
        return read(name + ".txt");
    }

    static synchronized int coachPort() throws IOException {
        if (coach == null) coach = CoachServer.start(0, new PrintStream(COACH_LOG, true, StandardCharsets.UTF_8));
        return coach.getAddress().getPort();
    }

    /** Each request the licence server stand-in got on this path: its headers and body, as it printed them. */
    static List<String> coachRequests(String path) {
        String log;
        synchronized (COACH_LOG) {
            log = COACH_LOG.toString(StandardCharsets.UTF_8);
        }
        return java.util.Arrays.stream(log.split("\\[coach\\] POST ")).filter(r -> r.startsWith(path + "\n")).toList();
    }
}
