/*
 * Talks to a hosted coach server over HTTP on a shared pool of two daemon threads. A whitelist
 * check and a usage refresh write volatile fields that the status label and callers read later.
 * Chat and review requests both go through one request builder that attaches the license as a
 * bearer token and the current session username. Review replies are split into WELL and BETTER
 * lists by a line parser. Static helpers pull text or error fields out of command-line JSON output
 * and look up an executable on PATH with a ten-second cache. Network methods return futures and
 * turn failures into result values instead of throwing.
 */
package com.solvovan.coach;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvovan.config.ModConfig;
import com.solvovan.model.CoachMessage;
import com.solvovan.model.FightRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coach backend:
 * - Pro / Lifetime / Free Trial: hosted proxy (configured coach server URL or the default one)
 * - Local: local {@code agy} CLI (disabled)
 */
public class GeminiCoachService {
    private static final Logger LOGGER = LoggerFactory.getLogger("solvovan");
    private static final Gson GSON = new Gson();
    /**
     * Daemon threads mean pending coach calls never keep the JVM alive at shutdown; with two
     * threads at most two requests run at once and later ones queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "solvovan-coach");
        t.setDaemon(true);
        return t;
    });

    /**
     * One client is shared by every request; its 15 second connect timeout is separate from the
     * per-request timeouts set below.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** Last whitelist check result. */
    private volatile boolean whitelistedLifetime = false;
    /**
     * Real cache keys always contain "|", so the empty value never matches and forces the next
     * whitelist check to contact the server.
     */
    private volatile String lastCheckedKey = "";
    private volatile long lastWhitelistCheckMs = 0L;
    /**
     * The three usage fields start at -1, meaning not yet reported, and each is overwritten only
     * when a server response carries that field.
     */
    private volatile int lastTokensUsed = -1;
    private volatile int lastMonthlyLimit = -1;
    private volatile int lastTokensRemaining = -1;

    public boolean isWhitelistedLifetime() {
        return whitelistedLifetime;
    }

    public int getLastTokensUsed() {
        return lastTokensUsed;
    }

    public int getLastMonthlyLimit() {
        return lastMonthlyLimit;
    }

    public int getLastTokensRemaining() {
        return lastTokensRemaining;
    }

    /**
     * Only the cache is reset; whitelistedLifetime keeps its last value until the next successful
     * check replaces it.
     */
    public void invalidateWhitelistCache() {
        lastWhitelistCheckMs = 0L;
        lastCheckedKey = "";
    }

    /**
     * Calls hosted {@code POST /v1/whitelist/check} for the given username.
     * Cached for five minutes per server and username to avoid hammering the server.
     */
    public CompletableFuture<Boolean> checkWhitelistAsync(ModConfig config, String mcUsername) {
        String user = mcUsername != null ? mcUsername.trim() : "";
        // With no config or a blank username no request is sent and the last known result is
        // returned as an already completed future.
        if (config == null || user.isEmpty()) {
            return CompletableFuture.completedFuture(whitelistedLifetime);
        }
        String baseUrl = resolveBaseUrl(config);
        // The username is lowercased, so "Steve" and "steve" on the same server share one cache
        // entry, while the base URL part is compared as is.
        String cacheKey = baseUrl + "|" + user.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // 300_000 ms is five minutes; a matching key inside that window skips the network
        // entirely.
        if (cacheKey.equals(lastCheckedKey) && now - lastWhitelistCheckMs < 300_000L) {
            return CompletableFuture.completedFuture(whitelistedLifetime);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("username", user);
                HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/whitelist/check"))
                        .timeout(Duration.ofSeconds(8))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Only a 2xx reply with a body updates the cache; any other status or exception
                // leaves all fields untouched, so failures are not cached and the next call tries
                // again.
                if (response.statusCode() >= 200 && response.statusCode() < 300 && response.body() != null) {
                    JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A missing or JSON-null "whitelisted" counts as false.
                    boolean hit = obj.has("whitelisted") && !obj.get("whitelisted").isJsonNull()
                            && obj.get("whitelisted").getAsBoolean();
                    whitelistedLifetime = hit;
                    updateUsageFromJson(obj);
                    lastCheckedKey = cacheKey;
                    // The timestamp is taken after the reply arrives, so the five minute window
                    // starts when the answer is known rather than when the request was sent.
                    lastWhitelistCheckMs = System.currentTimeMillis();
                    return hit;
                }
            } catch (Exception e) {
                LOGGER.debug("Whitelist check skipped/failed: {}", e.getMessage());
            }
            return whitelistedLifetime;
        }, EXECUTOR);
    }

    /** Refreshes token usage from {@code POST /v1/usage}. */
    public CompletableFuture<Void> refreshUsageAsync(ModConfig config) {
        if (config == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = resolveBaseUrl(config);
                // Blank license and username simply omit their headers, so the usage request is
                // still sent without identity.
                String license = config.licenseKey != null ? config.licenseKey.trim() : "";
                String mcUser = getCurrentMcUsername();
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/usage"))
                        .timeout(Duration.ofSeconds(8))
                        .header("Content-Type", "application/json");
                if (!license.isEmpty()) {
                    b.header("Authorization", "Bearer " + license);
                }
                if (!mcUser.isEmpty()) {
                    b.header("X-MC-Username", mcUser);
                }
                // The body is an empty JSON object; the caller is identified only through the
                // headers.
                HttpResponse<String> res = httpClient.send(
                        b.POST(HttpRequest.BodyPublishers.ofString("{}", StandardCharsets.UTF_8)).build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (res.statusCode() >= 200 && res.statusCode() < 300 && res.body() != null) {
                    JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                    updateUsageFromJson(obj);
                }
            } catch (Exception e) {
                LOGGER.debug("Usage refresh failed: {}", e.getMessage());
            }
        }, EXECUTOR);
    }

    /**
     * Each field is updated on its own, so a reply with only tokensRemaining leaves the other two
     * values unchanged; getAsInt throws on a non-numeric value, which lands in the caller's catch.
     */
    private void updateUsageFromJson(JsonObject obj) {
        if (obj == null) {
            return;
        }
        if (obj.has("tokensUsed") && !obj.get("tokensUsed").isJsonNull()) {
            lastTokensUsed = obj.get("tokensUsed").getAsInt();
        }
        if (obj.has("monthlyLimit") && !obj.get("monthlyLimit").isJsonNull()) {
            lastMonthlyLimit = obj.get("monthlyLimit").getAsInt();
        }
        if (obj.has("tokensRemaining") && !obj.get("tokensRemaining").isJsonNull()) {
            lastTokensRemaining = obj.get("tokensRemaining").getAsInt();
        }
    }

    /**
     * A blank or null configured URL falls back to the built-in server address.
     */
    private static String resolveBaseUrl(ModConfig config) {
        String baseUrl = config.coachServerUrl != null && !config.coachServerUrl.isBlank()
                ? config.coachServerUrl.trim() : "https://api.coach-server.example";
        // Dropping one trailing slash keeps appended paths like "/v1/usage" from producing a
        // double slash; only a single slash is removed.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /** Minecraft username of the current session, or empty when unavailable. */
    public static String getCurrentMcUsername() {
        // Catching Throwable rather than Exception means even Errors thrown by the calls below
        // give an empty name instead of escaping to the caller.
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_1548() == null || mc.method_1548().method_1676() == null) {
                return "";
            }
            return mc.method_1548().method_1676().trim();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The three-argument constructor leaves tokensRemaining null, meaning the server reported
     * nothing.
     */
    public record CoachReply(boolean success, String text, String backendUsed, Integer tokensRemaining) {
        public CoachReply(boolean success, String text, String backendUsed) {
            this(success, text, backendUsed, null);
        }
    }

    /**
     * well and better hold the parsed items; error carries a message only on failure.
     */
    public record MatchReviewResult(boolean success, List<String> well, List<String> better, String error,
            /** From hosted review; null when unknown. */
            Integer tokensRemaining) {
        public MatchReviewResult(boolean success, List<String> well, List<String> better, String error) {
            this(success, well, better, error, null);
        }
    }

    /** One structured review request (hosted backend only). */
    public CompletableFuture<MatchReviewResult> requestMatchReview(ModConfig config, FightRecord fight) {
        return CompletableFuture.supplyAsync(() -> {
            // The hosted call runs synchronously on the pool thread, so this future completes only
            // after the full HTTP round trip.
            CoachReply raw = callHostedBackend(config, "/v1/coach/review", fight, List.of(), "Give the WELL and BETTER lists for this fight.");
            if (!raw.success()) {
                // On failure the backend's message becomes the error and both lists are empty.
                return new MatchReviewResult(false, List.of(), List.of(), raw.text(), raw.tokensRemaining());
            }
            MatchReviewResult parsed = parseReviewSections(raw.text());
            // parseReviewSections always sets tokensRemaining to null, so the hosted value is
            // copied over here.
            return new MatchReviewResult(parsed.success(), parsed.well(), parsed.better(), parsed.error(), raw.tokensRemaining());
        }, EXECUTOR);
    }

    public CompletableFuture<CoachReply> askCoach(ModConfig config, FightRecord fight, List<CoachMessage> history, String userQuestion) {
        return CompletableFuture.supplyAsync(() -> callHostedBackend(config, "/v1/coach/chat", fight, history, userQuestion), EXECUTOR);
    }

    /**
     * licenseKey is "" whenever success is false.
     */
    public record TrialStartResult(boolean success, String licenseKey, String message) {}

    /**
     * Provisions a free trial license on the server via {@code POST /v1/trial/start} and returns its key.
     */
    public CompletableFuture<TrialStartResult> startFreeTrial(ModConfig config) {
        return CompletableFuture.supplyAsync(() -> {
            // The base URL is resolved the same way as resolveBaseUrl: fall back when blank, then
            // drop one trailing slash.
            String baseUrl = config.coachServerUrl != null && !config.coachServerUrl.isBlank()
                    ? config.coachServerUrl.trim() : "https://api.coach-server.example";
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            try {
                JsonObject payload = new JsonObject();
                // A null installId is sent as an empty string rather than omitted.
                payload.addProperty("installId", config.installId != null ? config.installId : "");
                HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/trial/start"))
                        .timeout(Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                String body = response.body() != null ? response.body() : "";
                // A 2xx reply without a usable licenseKey falls through to the error path below.
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    String key = extractJsonField(body, "licenseKey");
                    if (key != null && !key.isBlank()) {
                        return new TrialStartResult(true, key.trim(), "3-day free trial activated.");
                    }
                }
                String err = extractJsonField(body, "error");
                return new TrialStartResult(false, "",
                        err != null ? err : "Could not start trial (HTTP " + response.statusCode() + ").");
            } catch (Exception e) {
                LOGGER.warn("Trial activation request failed", e);
                return new TrialStartResult(false, "", "Server not reachable yet (" + baseUrl + ").");
            }
        }, EXECUTOR);
    }

    /** Human-readable subscription label. */
    public String getStatusLabel(ModConfig config) {
        // The cached whitelist result outranks any configured key or trial state.
        if (whitelistedLifetime) {
            return "Lifetime";
        }
        if (config.hasPaidLicense()) {
            // A paid key beginning with "LIFE-" is labelled Lifetime; any other paid key shows as
            // Pro Active.
            return config.licenseKey.trim().startsWith("LIFE-") ? "Lifetime" : "Pro Active";
        }
        if (config.isTrialActive()) {
            // Integer division truncates and the result is then raised to at least 1, so 30
            // minutes left shows "1h". For 50 hours left: days = 2, hrs = 2, giving "Free Trial
            // (2d 2h left)"; 23 hours gives "Free Trial (23h left)".
            long remHours = Math.max(1, config.getTrialRemainingMs() / 3_600_000L);
            long days = remHours / 24;
            long hrs = remHours % 24;
            return days > 0 ? String.format("Free Trial (%dd %dh left)", days, hrs)
                    : String.format("Free Trial (%dh left)", hrs);
        }
        if (config.isTrialExpired()) {
            return "Trial Ended";
        }
        return "3-Day Free Trial Available";
    }

    private CoachReply callHostedBackend(ModConfig config, String endpoint, FightRecord fight, List<CoachMessage> history, String userQuestion) {
        String license = config.licenseKey != null ? config.licenseKey.trim() : "";
        String mcUser = getCurrentMcUsername();
        // A whitelisted user may continue without a key; in that case no Authorization header is
        // sent and only X-MC-Username identifies them.
        if (license.isEmpty() && !whitelistedLifetime) {
            return new CoachReply(false, "Pro License Key required. Subscribe to get a key and paste it in Settings or OneConfig.", "Pro");
        }

        String baseUrl = resolveBaseUrl(config);

        try {
            JsonObject payload = new JsonObject();
            // "Duel" is used when there is no fight or the fight has no mode.
            payload.addProperty("mode", fight != null && fight.mode != null ? fight.mode.getDisplayName() : "Duel");
            payload.addProperty("matchSummary", CoachPromptBuilder.buildMatchContext(fight));
            payload.addProperty("question", userQuestion);

            JsonArray histArr = new JsonArray();
            if (history != null) {
                // Only the last six messages are taken, and system-role entries are dropped after
                // that slice, so fewer than six may be sent. For example, with ten messages,
                // indices 4 to 9 are considered.
                int start = Math.max(0, history.size() - 6);
                for (int i = start; i < history.size(); i++) {
                    CoachMessage m = history.get(i);
                    if ("system".equals(m.role)) {
                        continue;
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("role", m.role);
                    item.addProperty("text", m.text);
                    histArr.add(item);
                }
            }
            payload.add("history", histArr);

            // This 35 second timeout is longer than the 8 second status calls because a coach
            // reply waits on generation.
            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder(URI.create(baseUrl + endpoint))
                    .timeout(Duration.ofSeconds(35))
                    .header("Content-Type", "application/json");
            if (!license.isEmpty()) {
                reqBuilder.header("Authorization", "Bearer " + license);
            }
            if (!mcUser.isEmpty()) {
                reqBuilder.header("X-MC-Username", mcUser);
            }
            HttpRequest request = reqBuilder.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8)).build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            int code = response.statusCode();
            String body = response.body() != null ? response.body() : "";

            // Auth and quota statuses get fixed messages before the generic non-2xx branch, so any
            // "error" field in those bodies is ignored.
            if (code == 401 || code == 403) {
                return new CoachReply(false, "Invalid or expired license key. Check Settings or renew your subscription.", "Pro");
            }
            if (code == 429) {
                return new CoachReply(false, "Monthly AI token limit reached. Top up or wait for your next billing cycle.", "Pro");
            }
            if (code < 200 || code >= 300) {
                String err = extractJsonField(body, "error");
                return new CoachReply(false, err != null ? err : "Coach server error (HTTP " + code + ").", "Pro");
            }

            // A body that is not a JSON object throws into the catch below and produces the
            // unreachable-server message.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            // Usage counters are refreshed from every successful chat or review reply, not only
            // from the usage endpoint.
            updateUsageFromJson(root);
            String reply = root.has("reply") && !root.get("reply").isJsonNull()
                    ? root.get("reply").getAsString().trim() : "";
            Integer remaining = root.has("tokensRemaining") && !root.get("tokensRemaining").isJsonNull()
                    ? root.get("tokensRemaining").getAsInt() : null;
            // A blank or missing "reply" counts as failure but still passes on the remaining-token
            // count.
            if (reply.isEmpty()) {
                return new CoachReply(false, "Coach server returned an empty response.", "Pro", remaining);
            }
            // Successful replies are cleaned of terminal color codes, bold markers and CR
            // characters before being returned.
            return new CoachReply(true, cleanOutput(reply), "Pro", remaining);
        } catch (Exception e) {
            LOGGER.warn("Hosted Coach request failed", e);
            return new CoachReply(false, "Could not reach Coach server (" + baseUrl + ").", "Pro");
        }
    }

    private CoachReply callAgyCli(ModConfig config, String prompt) {
        return new CoachReply(false, "Local CLI is disabled. Use PvP Tempo Pro or Lifetime.", "Pro");
    }

    /**
     * Parses lines into WELL and BETTER lists, using section headers when present and bullet lines otherwise.
     */
    public static MatchReviewResult parseReviewSections(String rawText) {
        List<String> well = new ArrayList<>();
        List<String> better = new ArrayList<>();
        if (rawText == null || rawText.isBlank()) {
            return new MatchReviewResult(false, well, better, "Empty response from Coach.", null);
        }

        // The section is sticky: every later non-header line goes to the most recent header's list
        // until another header appears.
        int section = 0; // 0 = generic/unknown, 1 = well, 2 = better
        for (String rawLine : rawText.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            String upper = line.toUpperCase(Locale.ROOT);

            // Matching is a prefix test on the uppercased line, so "well: ..." and "What went
            // well" both count, but a line that only contains WELL somewhere later does not.
            boolean isWellHeader = upper.startsWith("WELL:") || upper.startsWith("GOOD:") || upper.startsWith("WHAT WENT WELL");
            boolean isBetterHeader = upper.startsWith("BETTER:") || upper.startsWith("IMPROVE:") || upper.startsWith("FIX:")
                    || upper.startsWith("WHAT TO DO BETTER") || upper.startsWith("WHAT TO IMPROVE");

            if (isWellHeader) {
                section = 1;
                // Text after the header's colon becomes the first item, for example "BETTER: -
                // strafe more" adds "strafe more"; a header without a colon, like "What went
                // well", adds nothing.
                String after = stripHeader(line);
                if (!after.isEmpty()) {
                    well.add(stripBullet(after));
                }
                continue;
            }
            if (isBetterHeader) {
                section = 2;
                String after = stripHeader(line);
                if (!after.isEmpty()) {
                    better.add(stripBullet(after));
                }
                continue;
            }

            // A line made only of bullet markers becomes empty and is skipped.
            String cleaned = stripBullet(line);
            if (cleaned.isEmpty()) {
                continue;
            }

            if (section == 1) {
                well.add(cleaned);
            } else if (section == 2) {
                better.add(cleaned);
            } else {
                // Without any header yet, the first two lines go to WELL and the rest to BETTER
                if (well.size() < 2) {
                    well.add(cleaned);
                } else {
                    better.add(cleaned);
                }
            }
        }

        // Success means at least one item in either list; error is null here even when success is
        // false.
        return new MatchReviewResult(!well.isEmpty() || !better.isEmpty(), well, better, null, null);
    }

    private static String stripHeader(String line) {
        int colon = line.indexOf(':');
        // A colon that is the last character, or no colon at all, yields "".
        return colon >= 0 && colon + 1 < line.length() ? line.substring(colon + 1).trim() : "";
    }

    private static String stripBullet(String line) {
        String s = line.trim();
        // The loop strips stacked markers, so "- * item" becomes "item"; the third marker is the
        // Unicode bullet character.
        while (s.startsWith("-") || s.startsWith("*") || s.startsWith("\u2022")) {
            s = s.substring(1).trim();
        }
        return s;
    }

    /**
     * Any parse failure, a non-object body, or a value getAsString cannot convert all return null,
     * so callers fall back to their own message.
     */
    private static String extractJsonField(String json, String field) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            if (!obj.has(field) || obj.get(field).isJsonNull()) {
                return null;
            }
            return obj.get(field).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The whole output is tried as one object first. Otherwise lines are scanned from the last one
     * upward for a one-line object carrying "response", "status" or "error", so the latest
     * matching line wins.
     */
    private static JsonObject parseAgyRootJson(String stdout) {
        if (stdout == null || stdout.isBlank()) {
            return null;
        }
        try {
            // Output that parses as JSON but is not an object, such as an array, also falls
            // through to the line scan.
            JsonElement whole = JsonParser.parseString(stdout.trim());
            if (whole.isJsonObject()) {
                return whole.getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        String[] lines = stdout.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String trimmed = lines[i].trim();
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                continue;
            }
            try {
                JsonElement el = JsonParser.parseString(trimmed);
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject obj = el.getAsJsonObject();
                if (obj.has("response") || obj.has("status") || obj.has("error")) {
                    return obj;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Returns null when no object is found, "response" is missing or null, or it is blank after
     * trimming.
     */
    public static String extractTextFromAgyJson(String stdout) {
        JsonObject root = parseAgyRootJson(stdout);
        if (root != null && root.has("response") && !root.get("response").isJsonNull()) {
            String resp = root.get("response").getAsString().trim();
            if (!resp.isEmpty()) {
                return resp;
            }
        }
        return null;
    }

    /**
     * Unlike the text helper, a blank "error" is returned as an empty string rather than null.
     */
    public static String extractErrorFromAgyJson(String stdout) {
        JsonObject root = parseAgyRootJson(stdout);
        if (root != null && root.has("error") && !root.get("error").isJsonNull()) {
            return root.get("error").getAsString().trim();
        }
        return null;
    }

    static String cleanOutput(String raw) {
        if (raw == null) {
            return "";
        }
        // The regex removes ANSI color sequences made of ESC, "[", digits or semicolons, and "m";
        // then "**" markers are removed and CRLF becomes LF.
        return raw.replaceAll("\\u001B\\[[;\\d]*m", "").replace("**", "").replace("\r\n", "\n").trim();
    }

    /**
     * Static fields, so every instance shares one lookup cache keyed by the command string.
     */
    private static volatile String cachedCliCmd;
    private static volatile String cachedCliPath;
    private static volatile long cachedCliAtMs;

    public static String resolveCliBinary(String configured) {
        String cmd = configured != null && !configured.isBlank() ? configured.trim() : "agy";
        long now = System.currentTimeMillis();
        // Within 10 seconds the same command reuses its last result, including a null "not found",
        // so a missing binary is not searched for again inside that window.
        if (cmd.equals(cachedCliCmd) && now - cachedCliAtMs < 10_000L) {
            return cachedCliPath;
        }
        String resolved = resolveCliBinaryUncached(cmd);
        cachedCliCmd = cmd;
        cachedCliPath = resolved;
        cachedCliAtMs = now;
        return resolved;
    }

    private static String resolveCliBinaryUncached(String cmd) {
        Path direct = Path.of(cmd);
        // An absolute executable path is accepted as is, without checking that it is a regular
        // file.
        if (direct.isAbsolute() && Files.isExecutable(direct)) return direct.toString();

        String pathEnv = System.getenv("PATH");
        boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // On Windows the bare name, ".exe" and ".cmd" are tried in that order in each directory.
        String[] candidates = isWindows ? new String[]{cmd, cmd + ".exe", cmd + ".cmd"} : new String[]{cmd};
        if (pathEnv != null) {
            // PATH directories are searched in order and the first regular executable match wins;
            // blank entries such as those from "::" are skipped.
            for (String dir : pathEnv.split(File.pathSeparator)) {
                if (dir.isBlank()) continue;
                for (String name : candidates) {
                    Path p = Path.of(dir, name);
                    if (Files.isRegularFile(p) && Files.isExecutable(p)) return p.toString();
                }
            }
        }

        String home = System.getProperty("user.home", "");
        // Fixed fallback directories are checked only after PATH finds nothing; the home-based
        // entries use the user.home property.
        String[] extraDirs = {
            "/usr/bin", "/usr/local/bin", home + "/.local/bin",
            home + "/.gemini/antigravity/bin", "/opt/homebrew/bin"
        };
        for (String dir : extraDirs) {
            for (String name : candidates) {
                Path p = Path.of(dir, name);
                if (Files.isRegularFile(p) && Files.isExecutable(p)) return p.toString();
            }
        }
        return null;
    }

    private static String readFully(InputStream in) {
        // Both streams are closed by try-with-resources; any read error discards the partial data
        // and returns "".
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
