/*
 * Checks GeminiCoachService in two ways. First it calls parseReviewSections on raw reply text.
 * Then it sends requests to a local HTTP server that refuses every call and to a port with nothing
 * listening. The refusals and connection failures must come back as completed results carrying a
 * message, since get() would throw on a failed future.
 */
package com.solvovan.coach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvovan.config.ModConfig;
import com.solvovan.model.FightRecord;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The coach service's reply parsing and the refusals it turns into messages. */
class GeminiCoachServiceTest {

    @Test
    void reviewRepliesSplitIntoWellAndBetter() {
        // The reply mixes "- ", "* " and "•" bullets, an item on the same line as the "BETTER:"
        // header, an empty "-" line and indentation. Markers and indentation must be stripped and
        // empty items dropped.
        GeminiCoachService.MatchReviewResult r = GeminiCoachService.parseReviewSections(
                "WELL:\n- * good spacing\n\u2022 fast swaps\nBETTER: - strafe more\n-\n  - slower pots\n");
        assertTrue(r.success());
        assertEquals(List.of("good spacing", "fast swaps"), r.well());
        assertEquals(List.of("strafe more", "slower pots"), r.better());

        // With no headers, the three lines are split between the lists: two go to well and one to
        // better.
        GeminiCoachService.MatchReviewResult noHeaders = GeminiCoachService.parseReviewSections("one\ntwo\nthree");
        assertEquals(List.of("one", "two"), noHeaders.well());
        assertEquals(List.of("three"), noHeaders.better());
        // A blank reply counts as a failure.
        assertFalse(GeminiCoachService.parseReviewSections("  ").success());
        // A heading with no real items still leaves the error empty.
        assertNull(GeminiCoachService.parseReviewSections("What went well\n-").error());
    }

    @Test
    void refusalsAndFailuresBecomeMessages() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Paths ending in /chat get 429 with an empty JSON body; every other path gets 503 with an
        // error field.
        refusing.createContext("/", exchange -> {
            boolean chat = exchange.getRequestURI().getPath().endsWith("/chat");
            byte[] body = (chat ? "{}" : "{\"error\":\"Relay is down.\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(chat ? 429 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            GeminiCoachService service = new GeminiCoachService();
            ModConfig cfg = new ModConfig();
            FightRecord fight = new FightRecord();
            cfg.licenseKey = "PVPR-TEST-KEY3-0000";
            cfg.coachServerUrl = "http://localhost:" + refusing.getAddress().getPort() + "/";
            // A 429 on chat comes back as this fixed text in the reply itself, not as an error.
            assertEquals("Monthly AI token limit reached. Top up or wait for your next billing cycle.",
                    service.askCoach(cfg, fight, List.of(), "hi").get().text());
            // For the review request, the server's own error field is passed through unchanged.
            assertEquals("Relay is down.", service.requestMatchReview(cfg, fight).get().error());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            refusing.stop(0);
        }
        ModConfig gone = new ModConfig();
        gone.licenseKey = "PVPR-TEST-KEY3-0000";
        // Port 1 on localhost is expected to have no listener, so the connection itself fails.
        gone.coachServerUrl = "http://localhost:1";
        // The failure message names the configured server address.
        assertEquals("Could not reach Coach server (http://localhost:1).",
                new GeminiCoachService().requestMatchReview(gone, new FightRecord()).get().error());
        assertFalse(new GeminiCoachService().startFreeTrial(gone).get().success());
    }
}
