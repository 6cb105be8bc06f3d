/*
 * Draws and runs a full-screen fight review: a top bar with tabs and account links, a left list
 * holding the live fight plus stored matches, and a main area that shows either a summary with
 * coach chat or detailed data sections. Each frame, method_25394 empties hitBoxes and the drawing
 * helpers refill it with click actions, which method_25402 then tests from newest to oldest, so
 * what is clickable follows what was last drawn. Rendering reads shared state such as
 * selectedMatch, the active tab and the scroll offsets, while click actions, key handling and
 * async callbacks change it. Async work is moved back onto the client thread with execute before
 * it touches that state. The trial, lifetime and settings overlays clear the click list so that
 * only their own controls respond.
 */
package com.solvovan.ui;

import com.solvovan.SolvoVanClient;
import com.solvovan.coach.GeminiCoachService;
import com.solvovan.config.ModConfig;
import com.solvovan.model.CoachMessage;
import com.solvovan.model.CombatEvent;
import com.solvovan.model.ExchangeRecord;
import com.solvovan.model.FightMetrics;
import com.solvovan.model.FightRecord;
import com.solvovan.model.FightResult;
import com.solvovan.model.HpSample;
import com.solvovan.model.PvPMode;
import com.solvovan.storage.FightStorage;
import com.solvovan.tracker.LocalCoachEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Tempo fight review screen.
 * <p>
 * Sidebar shows your match history, optionally filtered by opponent. The main panel shows either the live fight
 * (still recording) or a finished match with metrics and AI coach.
 */
public class SolvoVanScreen extends class_437 {

    /** Event categories offered as timeline filter chips. */
    private static final String[] TIMELINE_FILTERS = {"ALL", "HITS", "DAMAGE", "EXCHANGES", "ITEMS", "MODE"};

    /**
     * Screen that method_25419 returns to, whether the user closes with the × link, with Escape or
     * with the open key.
     */
    private final class_437 parent;
    /**
     * Rebuilt by refreshMatches. The live snapshot, when there is one, is added first at index 0,
     * and stored matches that pass opponentFilter follow it. The per-frame sync in method_25394
     * depends on that first slot to swap in a fresh live snapshot.
     */
    private final List<FightRecord> displayedMatches = new ArrayList<>();

    /** Currently-displayed match — either recording or a finished historical record. */
    private FightRecord selectedMatch;
    /** The recording fight as last listed; once it ends the list is refreshed. */
    private FightRecord listedLive;
    /**
     * The tab and data sub-section persist when another match is selected. Switching either one
     * resets only dataScroll; the overview page keeps its own offset.
     */
    private ReviewTab activeTab = ReviewTab.OVERVIEW;
    private ReviewTab.DataSection dataSection = ReviewTab.DataSection.COMBAT;
    /**
     * Compared with each event's category string. "ALL" skips the comparison, and a chip is drawn
     * as active when its label equals this value.
     */
    private String timelineFilter = "ALL";
    /**
     * null lists every stored match. Otherwise it holds an opponent name that is matched
     * case-insensitively. The live fight is listed whatever the filter says.
     */
    private String opponentFilter = null;
    /**
     * Each offset is paired with a maximum that is computed while drawing. The offset is clamped
     * against that maximum both during drawing and in the input handlers, so an offset changed
     * between frames is corrected on the next draw.
     */
    private int sidebarScroll = 0;
    private int sidebarMaxScroll = 0;
    private int bulletsScroll = 0;
    private int bulletsMaxScroll = 0;
    private int dataScroll = 0;
    private int dataMaxScroll = 0;
    /**
     * The overview draw resets this pair to zero each time, because the coach block scrolls with
     * the whole page through bulletsScroll.
     */
    private int chatScroll = 0;
    private int chatMaxScroll = 0;
    /**
     * Set when a question is sent and again when its answer arrives. The next overview frame
     * consumes the flag after measuring the page, so the jump uses a maximum that already includes
     * the new message.
     */
    private boolean scrollChatToBottom = false;

    /**
     * Created in method_25426. sendChatQuestion reads it, and the overview draw moves it into the
     * footer row on each frame.
     */
    private class_342 coachInput;
    /**
     * These flags also act as re-entry guards: each async request checks its flag before starting,
     * so a second click while a request is pending does nothing.
     */
    private boolean reviewLoading = false;
    private boolean chatLoading = false;
    private boolean trialLoading = false;
    /**
     * Failure text from startFreeTrial. It is drawn in red on both the activation overlay and the
     * coach section, and the next attempt clears it.
     */
    private String trialStatusMsg = "";
    /**
     * Drawn at the top of the improve column. refreshMatches, selecting a sidebar row and starting
     * a new review all reset it to empty.
     */
    private String reviewError = "";
    /**
     * Set once the activation overlay is dismissed, and held by this screen object. The plan link
     * sets it back to false to bring the overlay up again.
     */
    private boolean dismissedWelcome = false;

    /** The Copy link reads "Copied" until this timestamp. */
    private long copiedUntilMs = 0;

    /** Matches we have already fired an auto AI review for this session, so each is auto-reviewed at most once. */
    private final Set<String> autoReviewedIds = new HashSet<>();

    /**
     * While true, the settings modal is drawn on top, hover highlights underneath are suppressed,
     * and mouse scrolling is swallowed.
     */
    private boolean showSettings = false;
    /**
     * Binding waiting for the next key press. It is compared by identity with the open and split
     * bindings to decide which settings button shows the prompt.
     */
    private class_304 rebindingKey = null;
    /**
     * Shown only while settings are open for a user without lifetime access. Save & Close copies
     * its trimmed text into the config.
     */
    private class_342 licenseKeyInput;

    // ── Layout ────────────────────────────────────────────────────────────────
    private int topBarH = 34;
    /**
     * Height reserved at the bottom of the screen for the chat input row. computeLayout derives
     * footerY from it.
     */
    private int footerH = 42;
    private int footerY;
    /**
     * These layout values are filled by computeLayout from the screen size, and the drawing code
     * reads them instead of the raw width and height.
     */
    private int sideW;
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentH;

    // Overview main column
    private int colX;
    /**
     * Width of the centered column shared by the overview page and the footer input row.
     */
    private int colW;
    // Bullet cards; the coach section lives below them and scrolls with them
    private int bulletsY;
    /**
     * Recorded on each overview frame from the measured card height, so the coach section below
     * knows where to start.
     */
    private int bulletsH;
    private int chatX;
    private int chatY;
    private int chatW;
    private int chatH;

    /**
     * Clickable rectangle paired with the action it runs. contains uses half-open ranges: a box at
     * x=10 with w=20 covers pixels 10 through 29, and pixel 30 belongs to whatever lies next to
     * it.
     */
    private record HitBox(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Cleared at the start of method_25394 and by each overlay, then appended to as controls are
     * drawn. Order matters because clicks are tested from the last entry backwards.
     */
    private final List<HitBox> hitBoxes = new ArrayList<>();

    /**
     * Keeps the previous screen so that closing this one returns to it.
     */
    public SolvoVanScreen(class_437 parent) {
        super(class_2561.method_43471("screen.solvovan.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Layout is computed before anything else because the input positions below depend on
        // colX, colW and footerY. With no selection yet, the newest entry is picked; otherwise the
        // current match is kept if it is still listed.
        super.method_25426();
        computeLayout();
        refreshMatches(selectedMatch == null);

        int inputY = footerY + 11;
        // Leaves 64 pixels on the right for the 56-wide Ask button plus an 8-pixel gap. With colW
        // 603 the box is 539 wide, and it is never narrower than 120.
        int inputW = Math.max(120, colW - 64);
        coachInput = new class_342(field_22793, colX, inputY, inputW, 20, class_2561.method_43470("Ask Coach"));
        // Questions are capped at 280 characters by the input box itself.
        coachInput.method_1880(280);
        coachInput.method_47404(class_2561.method_43470("Ask anything about this fight..."));
        method_37063(coachInput);

        ModConfig cfg = SolvoVanClient.getConfig();
        // Rough placement that matches the settings card. renderSettingsModal repositions and
        // resizes the box on every modal frame, because the real card is up to 360 wide and 232 or
        // 254 tall.
        int setW = Math.min(350, field_22789 - 40);
        int setX = (field_22789 - setW) / 2;
        int setY = Math.max(24, (field_22790 - 214) / 2);
        licenseKeyInput = new class_342(field_22793, setX + 14, setY + 46, setW - 28, 18, class_2561.method_43470("License Key"));
        licenseKeyInput.method_1880(120);
        licenseKeyInput.method_1852(cfg.licenseKey != null ? cfg.licenseKey : "");
        licenseKeyInput.method_47404(class_2561.method_43470("PVPR-XXXX-XXXX-XXXX"));
        method_37063(licenseKeyInput);

        // Called only after both inputs exist, because updateWidgetVisibility skips any input that
        // is still null.
        updateWidgetVisibility();

        // Kick off AI review once per selected match automatically so the coach has opinions ready.
        autoRequestReviewIfNeeded();

        // Check the whitelist so lifetime users skip activation overlays.
        String mcUser = GeminiCoachService.getCurrentMcUsername();
        // With no username there is no whitelist lookup, and the gate rests on the stored license
        // and trial state alone.
        if (!mcUser.isEmpty()) {
            SolvoVanClient.getCoachService().checkWhitelistAsync(cfg, mcUser)
                    .thenAccept(hit -> {
                        if (hit) {
                            // The lookup finishes off the render thread, so the follow-up is
                            // queued onto the client thread before it touches widgets or starts a
                            // review. A miss changes nothing.
                            class_310.method_1551().execute(() -> {
                                updateWidgetVisibility();
                                autoRequestReviewIfNeeded();
                            });
                        }
                    });
        }
    }

    private void computeLayout() {
        // Sidebar takes 22% of the width, clamped to 146–206. For a width of 854: 854*0.22 gives
        // 187, so contentW is 667, padX is min(32, 667/16=41) = 32, colW is 603, and colX is
        // 187+32 = 219.
        sideW = Math.max(146, Math.min(206, (int) (field_22789 * 0.22)));
        contentX = sideW;
        contentY = topBarH;
        contentW = field_22789 - sideW;
        contentH = field_22790 - topBarH;
        footerY = field_22790 - footerH;

        int padX = Math.max(14, Math.min(32, contentW / 16));
        // colW never exceeds 860, so very wide screens get a centered column with wide margins
        // instead of a stretched one.
        colW = Math.min(860, contentW - padX * 2);
        colX = contentX + (contentW - colW) / 2;
    }

    // ── Activation / trial gate ───────────────────────────────────────────────

    private boolean isLifetimeActive(ModConfig cfg) {
        // Lifetime access means either that the coach service reports a lifetime whitelist entry,
        // or that the stored key begins with LIFE- after trimming spaces. A null config or key
        // counts as not lifetime.
        if (SolvoVanClient.getCoachService().isWhitelistedLifetime()) return true;
        return cfg != null && cfg.licenseKey != null && cfg.licenseKey.trim().startsWith("LIFE-");
    }

    private boolean needsActivationPrompt() {
        ModConfig cfg = SolvoVanClient.getConfig();
        // With no config the prompt is suppressed, so a missing config cannot block the whole
        // screen behind an overlay.
        if (cfg == null) return false;
        if (SolvoVanClient.getCoachService().isWhitelistedLifetime()) return false;
        // Prompt is needed when there is no whitelist entry, no paid license and no active trial.
        return !cfg.hasPaidLicense() && !cfg.isTrialActive();
    }

    private boolean shouldShowLifetimeCongrats() {
        ModConfig cfg = SolvoVanClient.getConfig();
        // Shown until seenLifetimeWelcome is saved, which happens on Continue or Escape. It is
        // held back while settings are open so the modal stays usable.
        if (cfg == null || cfg.seenLifetimeWelcome) return false;
        if (showSettings) return false;
        return isLifetimeActive(cfg);
    }

    private void updateWidgetVisibility() {
        ModConfig cfg = SolvoVanClient.getConfig();
        boolean congratsBlocking = shouldShowLifetimeCongrats();
        // Congrats outranks the welcome overlay, the same precedence the draw pass uses, so at
        // most one of the two counts as blocking.
        boolean welcomeBlocking = !congratsBlocking && !dismissedWelcome && needsActivationPrompt() && !showSettings;
        // The chat input appears only on the overview of a finished match, with no overlay up and
        // no activation needed.
        boolean showChat = !showSettings && !congratsBlocking && !welcomeBlocking
                && activeTab == ReviewTab.OVERVIEW && selectedMatch != null
                && selectedMatch.result != FightResult.LIVE
                && !needsActivationPrompt();
        if (coachInput != null) {
            // Both flags on the input follow showChat, and a hidden input also gets
            // method_25365(false). anyEditBoxFocused checks field_22764 as well as method_25370
            // when deciding whether keys belong to a text box.
            coachInput.field_22764 = showChat;
            coachInput.field_22763 = showChat;
            if (!showChat) coachInput.method_25365(false);
        }
        // Lifetime users have no key row in the modal, so their key box stays hidden even while
        // settings are open.
        boolean showKeyBox = showSettings && !isLifetimeActive(cfg);
        if (licenseKeyInput != null) {
            licenseKeyInput.field_22764 = showKeyBox;
            licenseKeyInput.field_22763 = showKeyBox;
            if (!showKeyBox) licenseKeyInput.method_25365(false);
        }
    }

    /**
     * Reloads the sidebar list. Keeps the current selection unless selectTop is set or it is no longer listed,
     * in which case the newest entry is selected.
     */
    private void refreshMatches(boolean selectTop) {
        // listedLive keeps the snapshot that was just listed, so method_25394 can tell when that
        // fight has ended and reload the list once.
        displayedMatches.clear();
        FightRecord live = SolvoVanClient.getTracker().getLiveSnapshot();
        listedLive = live;
        if (live != null) displayedMatches.add(live);
        for (FightRecord r : SolvoVanClient.getStorage().getAllMatches()) {
            // The filter skips stored matches only; the live fight was already added above without
            // checking it.
            if (opponentFilter != null && !opponentFilter.equalsIgnoreCase(r.opponentName)) continue;
            displayedMatches.add(r);
        }
        // Falls back to the first entry (live if recording, otherwise newest) when asked to, when
        // nothing was selected, or when the selected id is gone after a delete or filter change.
        // An empty list leaves the selection null.
        if (selectTop || selectedMatch == null || !containsMatch(selectedMatch.id)) {
            selectedMatch = displayedMatches.isEmpty() ? null : displayedMatches.get(0);
        } else {
            // Points selectedMatch at the freshly loaded object with the same id, so later edits
            // and saves go to the current copy rather than one from the previous load.
            for (FightRecord r : displayedMatches) {
                if (selectedMatch.id.equals(r.id)) { selectedMatch = r; break; }
            }
        }
        // Any error shown belonged to the previous view. Visibility is recomputed because the new
        // selection may be live, finished or missing.
        reviewError = "";
        updateWidgetVisibility();
    }

    private boolean containsMatch(String id) {
        // A null id never matches, so a record without an id drops out of the selection.
        for (FightRecord r : displayedMatches) if (id != null && id.equals(r.id)) return true;
        return false;
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Vertical gradient covering the whole screen; method_25394 draws it first, under every
        // panel.
        g.method_25296(0, 0, field_22789, field_22790, McTheme.CANVAS_TOP, McTheme.CANVAS_BOTTOM);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Frame order: background, empty click list, sync the live fight, then the top bar,
        // sidebar and main area, then any overlay, then the superclass pass. Later stages paint
        // over earlier ones and take click priority.
        method_25420(g, mouseX, mouseY, partialTick);
        hitBoxes.clear();

        // Ensure a live snapshot keeps updating even between interactions
        if (SolvoVanClient.getTracker().isFightActive()) {
            FightRecord live = SolvoVanClient.getTracker().getLiveSnapshot();
            // Only the first slot is replaced, and only while it still holds a LIVE record, so a
            // finished match in that slot is left alone. The selection is swapped as well when it
            // refers to the same fight.
            if (live != null && !displayedMatches.isEmpty() && displayedMatches.get(0).result == FightResult.LIVE) {
                displayedMatches.set(0, live);
                if (selectedMatch != null && selectedMatch.id.equals(live.id)) {
                    selectedMatch = live;
                }
            }
        } else if (listedLive != null) {
            // The recorded fight has ended since the list was built. Reloading moves the finished
            // record into the stored list and takes listedLive from the tracker again.
            refreshMatches(false);
        }

        renderTopBar(g, mouseX, mouseY);
        renderSidebar(g, mouseX, mouseY);
        renderMainArea(g, mouseX, mouseY);

        // Uses the same precedence as updateWidgetVisibility: the lifetime card first, then the
        // activation overlay, and neither while settings are open. Both overlays clear hitBoxes,
        // so panels underneath stop reacting to clicks.
        boolean congratsOpen = shouldShowLifetimeCongrats();
        boolean welcomeOpen = !congratsOpen && !showSettings && !dismissedWelcome && needsActivationPrompt();
        if (congratsOpen) {
            renderLifetimeCongratsOverlay(g, mouseX, mouseY);
        } else if (welcomeOpen) {
            renderActivationOverlay(g, mouseX, mouseY);
        }
        if (!showSettings) {
            super.method_25394(g, mouseX, mouseY, partialTick);
        } else {
            // The modal is painted before the superclass pass, which draws the widgets added in
            // method_25426, so the license box lands on top of the dimmed card.
            renderSettingsModal(g, mouseX, mouseY);
            super.method_25394(g, mouseX, mouseY, partialTick);
        }
    }

    // ── Top bar ───────────────────────────────────────────────────────────────

    private void renderTopBar(class_332 g, int mouseX, int mouseY) {
        g.method_25294(0, 0, field_22789, topBarH, McTheme.TOPBAR_BG);
        g.method_25294(0, topBarH - 1, field_22789, topBarH, McTheme.DIVIDER);

        McTheme.drawTempoLogo(g, 12, 12);
        g.method_51433(field_22793, "TEMPO", 30, 13, McTheme.TEXT_WHITE, true);

        // Tabs start 22 pixels right of the sidebar. Each is as wide as its label plus 18, with 8
        // pixels between tabs.
        int tx = sideW + 22;
        for (ReviewTab tab : ReviewTab.values()) {
            boolean active = tab == activeTab;
            String lbl = tab.getLabel();
            int tw = field_22793.method_1727(lbl) + 18;
            // Hover is ignored while settings are open so the bar beneath the modal does not light
            // up.
            boolean hovered = !showSettings && mouseX >= tx && mouseX < tx + tw && mouseY >= 4 && mouseY < topBarH - 1;
            int col = active ? McTheme.TEXT_WHITE : hovered ? McTheme.TEXT_LIGHT : McTheme.TEXT_MUTED;
            g.method_51433(field_22793, lbl, tx + 9, 13, col, active);
            if (active) {
                g.method_25294(tx + 9, topBarH - 2, tx + tw - 9, topBarH, McTheme.TEXT_WHITE);
            }
            final ReviewTab target = tab;
            // Switching tab resets only dataScroll and rechecks the chat input, since that input
            // belongs to the overview tab.
            hitBoxes.add(new HitBox(tx, 4, tw, topBarH - 5, () -> {
                activeTab = target;
                dataScroll = 0;
                updateWidgetVisibility();
            }));
            tx += tw + 8;
        }

        if (SolvoVanClient.getTracker().isFightActive()) {
            // Placed just after the last tab, using the running tx value.
            g.method_51433(field_22793, "● Recording", tx + 10, 13, McTheme.TEXT_WHITE, false);
        }

        // Right side: close · settings · plan status · end fight
        int rx = field_22789 - 16;
        // The right-hand controls are laid out from right to left, starting 16 pixels from the
        // edge. Each one subtracts its own width plus an 8-pixel gap, so a longer plan label
        // pushes End Match further left.
        int closeW = field_22793.method_1727("×") + 10;
        rx -= closeW;
        drawTextLink(g, rx, 9, closeW, 16, "×", mouseX, mouseY, McTheme.TEXT_MUTED, McTheme.TEXT_WHITE, this::method_25419);

        int setW = field_22793.method_1727("Settings") + 10;
        rx -= setW + 8;
        drawTextLink(g, rx, 9, setW, 16, "Settings", mouseX, mouseY, showSettings ? McTheme.TEXT_WHITE : McTheme.TEXT_MUTED, McTheme.TEXT_WHITE, () -> {
            // Toggling clears any pending rebind so it cannot carry into the next opening. Opening
            // also asks the service to refresh usage numbers for the modal's meter.
            showSettings = !showSettings;
            rebindingKey = null;
            if (showSettings) {
                SolvoVanClient.getCoachService().refreshUsageAsync(SolvoVanClient.getConfig());
            }
            updateWidgetVisibility();
        });

        ModConfig cfg = SolvoVanClient.getConfig();
        String planLabel = SolvoVanClient.getCoachService().getStatusLabel(cfg);
        int planW = field_22793.method_1727(planLabel) + 10;
        rx -= planW + 8;
        // Paid and whitelisted plans get the bright label; trial and unlicensed states are muted.
        int planColor = (cfg.hasPaidLicense() || SolvoVanClient.getCoachService().isWhitelistedLifetime())
                ? McTheme.TEXT_WHITE : McTheme.TEXT_MUTED;
        drawTextLink(g, rx, 9, planW, 16, planLabel, mouseX, mouseY, planColor, McTheme.TEXT_WHITE, () -> {
            // Reopens the activation overlay when activation is still needed; otherwise the link
            // opens settings.
            if (needsActivationPrompt()) {
                dismissedWelcome = false;
                updateWidgetVisibility();
            } else {
                showSettings = true;
                updateWidgetVisibility();
            }
        });

        if (SolvoVanClient.getTracker().isFightActive()) {
            int endW = field_22793.method_1727("End Match") + 10;
            rx -= endW + 8;
            drawTextLink(g, rx, 9, endW, 16, "End Match", mouseX, mouseY, McTheme.TEXT_LIGHT, McTheme.TEXT_WHITE, () -> {
                // Splits the fight through the tracker, then reloads with selectTop so the
                // just-finished match becomes the selection.
                SolvoVanClient.getTracker().manualSplitFight(class_310.method_1551());
                refreshMatches(true);
            });
        }
    }

    // ── Sidebar ──────────────────────────────────────────────────────────────

    private void renderSidebar(class_332 g, int mouseX, int mouseY) {
        g.method_25294(0, topBarH, sideW, field_22790, McTheme.SIDEBAR_BG);
        g.method_25294(sideW - 1, topBarH, sideW, field_22790, McTheme.DIVIDER);

        int topY = topBarH + 12;
        // Header label
        g.method_51433(field_22793, "Matches", 12, topY, McTheme.TEXT_MUTED, false);

        if (opponentFilter != null) {
            int clearW = 34;
            // Shown only while an opponent filter is set. It clears the filter and selects the top
            // entry.
            drawMinimalButton(g, sideW - clearW - 10, topY - 3, clearW, 14, "All", mouseX, mouseY, false, McTheme.TEXT_WHITE, () -> {
                opponentFilter = null;
                refreshMatches(true);
            });
        }

        int listX = 6;
        // Each row is 36 tall with a 3-pixel gap, so ten matches need 390 pixels. On a 240-tall
        // screen listH is 240-62-8 = 170, which allows 220 pixels of scrolling.
        int listY = topBarH + 28;
        int listW = sideW - 13;
        int listH = field_22790 - listY - 8;
        int rowH = 36;

        int totalH = displayedMatches.size() * (rowH + 3);
        sidebarMaxScroll = Math.max(0, totalH - listH);
        // Clamped here because a delete or a filter change can shrink the list below the old
        // offset.
        sidebarScroll = Math.max(0, Math.min(sidebarScroll, sidebarMaxScroll));

        g.method_44379(0, listY, sideW - 1, field_22790 - 6);
        if (displayedMatches.isEmpty()) {
            g.method_51433(field_22793, "No matches yet.", 12, listY + 10, McTheme.TEXT_MUTED, false);
            g.method_51433(field_22793, "Play a duel to", 12, listY + 24, McTheme.TEXT_DIM, false);
            g.method_51433(field_22793, "review it here.", 12, listY + 35, McTheme.TEXT_DIM, false);
        } else {
            int y = listY - sidebarScroll;
            for (int i = 0; i < displayedMatches.size(); i++) {
                FightRecord rec = displayedMatches.get(i);
                // Rows wholly outside the list view are skipped, but y still advances so the rows
                // after them keep their places.
                if (y + rowH < listY || y > listY + listH) { y += rowH + 3; continue; }

                boolean selected = selectedMatch != null && rec.id.equals(selectedMatch.id);
                // Hover counts only over the visible part of the row, so a partly scrolled row
                // does not react above or below the list.
                boolean hovered = !showSettings && mouseX >= listX && mouseX < listX + listW && mouseY >= Math.max(listY, y) && mouseY < Math.min(listY + listH, y + rowH);

                // The card narrows by 5 pixels when a scrollbar is present, leaving room for the
                // bar drawn at sideW-6.
                int cardW = listW - (sidebarMaxScroll > 0 ? 5 : 0);
                if (selected) {
                    g.method_25294(listX, y, listX + cardW, y + rowH, 0xFF121216);
                    g.method_25294(listX, y + 3, listX + 2, y + rowH - 3, McTheme.TEXT_WHITE);
                } else if (hovered) {
                    g.method_25294(listX, y, listX + cardW, y + rowH, 0xFF0C0C10);
                }

                // Mode icon
                PvPMode mode = rec.mode != null ? rec.mode : PvPMode.DUEL;
                g.method_51427(McTheme.iconForMode(mode), listX + 7, y + 10);

                // Result on the right
                String resWord = niceResult(rec.result);
                int resW = field_22793.method_1727(resWord);
                int rightEdge = listX + cardW - 7;
                int resCol = rec.result == FightResult.WIN ? McTheme.TEXT_WHITE : McTheme.TEXT_MUTED;
                g.method_51433(field_22793, resWord, rightEdge - resW, y + 8, resCol, false);

                // Opponent name
                String opp = rec.opponentName != null ? rec.opponentName : "Unknown";
                // The name gets the space between its start and the result word minus a 5-pixel
                // gap, and never less than 20 pixels before it is trimmed.
                int nameMax = Math.max(20, rightEdge - resW - 5 - (listX + 28));
                g.method_51433(field_22793, field_22793.method_27523(opp, nameMax), listX + 28, y + 8,
                        selected ? McTheme.TEXT_WHITE : McTheme.TEXT_LIGHT, selected);

                // Subline: mode · duration · age (or delete control on hover)
                String subLeft = mode.getDisplayName() + " · " + rec.formattedDuration();
                String age = rec.result == FightResult.LIVE ? "now" : McTheme.fmtRelativeTime(rec.startedAtEpochMs);
                int ageW = field_22793.method_1727(age);
                // The delete glyph replaces the age only for hovered finished matches, so a
                // recording fight cannot be deleted from the list.
                if (hovered && rec.result != FightResult.LIVE) {
                    // Tiny delete glyph on hover for finished matches
                    int dx = rightEdge - 7;
                    int dy = y + 21;
                    boolean delHover = mouseX >= dx - 2 && mouseX < dx + 9 && mouseY >= dy - 1 && mouseY < dy + 10;
                    g.method_51433(field_22793, "x", dx, dy, delHover ? McTheme.REDSTONE : McTheme.TEXT_MUTED, false);
                    final FightRecord target = rec;
                    // Deleting reloads with selectTop, so the selection moves to the first entry
                    // even when another match was deleted.
                    hitBoxes.add(new HitBox(dx - 2, dy - 1, 11, 11, () -> {
                        SolvoVanClient.getStorage().delete(target.id);
                        refreshMatches(true);
                    }));
                } else {
                    g.method_51433(field_22793, age, rightEdge - ageW, y + 21, McTheme.TEXT_DIM, false);
                }
                int subMax = Math.max(20, rightEdge - ageW - 6 - (listX + 28));
                g.method_51433(field_22793, field_22793.method_27523(subLeft, subMax), listX + 28, y + 21, McTheme.TEXT_MUTED, false);

                int hitTop = Math.max(listY, y);
                int hitBot = Math.min(listY + listH, y + rowH);
                if (hitBot > hitTop) {
                    final FightRecord target = rec;
                    // The row box ends 16 pixels short of the card edge, exactly where the delete
                    // box starts (rightEdge-9). It is added after the delete box and would
                    // otherwise win any overlap.
                    hitBoxes.add(new HitBox(listX, hitTop, cardW - 16, hitBot - hitTop, () -> {
                        selectedMatch = target;
                        // A new selection resets both page scrolls and any review error, then may
                        // auto-start an AI review for the newly chosen match.
                        bulletsScroll = 0; dataScroll = 0; chatScroll = 0; reviewError = "";
                        updateWidgetVisibility();
                        autoRequestReviewIfNeeded();
                    }));
                }
                y += rowH + 3;
            }
        }
        g.method_44380();

        if (sidebarMaxScroll > 0) drawScrollbar(g, sideW - 6, listY, listH, sidebarScroll, sidebarMaxScroll);
    }

    // ── Main area dispatch ───────────────────────────────────────────────────

    private void renderMainArea(class_332 g, int mouseX, int mouseY) {
        // Career-wide data sections render even when no match is selected.
        if (activeTab == ReviewTab.DATA && (dataSection == ReviewTab.DataSection.OPPONENTS
                || dataSection == ReviewTab.DataSection.YOUR_STATS)) {
            renderDataTab(g, mouseX, mouseY);
            return;
        }

        if (selectedMatch == null) {
            int cx = contentX + contentW / 2;
            int cy = contentY + contentH / 2 - 26;
            g.method_25300(field_22793, "No matches recorded yet", cx, cy, McTheme.TEXT_WHITE);
            g.method_25300(field_22793, "Finish a duel and press ; to review it.", cx, cy + 15, McTheme.TEXT_MUTED);
            // The sample is created in storage and the filter is cleared so it appears in the
            // list. The reload keeps the current selection, and then the sample is selected
            // explicitly.
            drawMinimalButton(g, cx - 60, cy + 36, 120, 20, "Load Sample Game", mouseX, mouseY, false, McTheme.TEXT_WHITE, () -> {
                FightRecord sample = SolvoVanClient.getStorage().createSampleMatch();
                opponentFilter = null;
                refreshMatches(false);
                selectedMatch = sample;
                dataScroll = 0;
                updateWidgetVisibility();
            });
            return;
        }

        // The recording fight: review stays locked until it ends.
        if (selectedMatch.result == FightResult.LIVE) {
            int cx = contentX + contentW / 2;
            int cy = contentY + contentH / 2 - 22;
            g.method_25300(field_22793, "Recording match...", cx, cy, McTheme.REDSTONE);
            g.method_25300(field_22793, "Review unlocks once the match ends.", cx, cy + 15, McTheme.TEXT_LIGHT);
            g.method_25300(field_22793, "Select an older match on the left anytime.", cx, cy + 30, McTheme.TEXT_MUTED);
            return;
        }

        if (activeTab == ReviewTab.OVERVIEW) {
            renderOverviewTab(g, selectedMatch, mouseX, mouseY);
        } else {
            renderDataTab(g, mouseX, mouseY);
        }
    }

    // ── Overview tab: two-column summary + coach chat ─────────────────────────

    private void renderOverviewTab(class_332 g, FightRecord fight, int mouseX, int mouseY) {
        PvPMode mode = fight.mode != null ? fight.mode : PvPMode.DUEL;

        // Entire stack scrolls as one page: hero header · two bullet columns · AI coach.
        int x = colX;
        int w = colW;
        int viewTop = contentY;
        int viewBottom = footerY;
        int viewH = Math.max(40, viewBottom - viewTop);

        // AI bullet lists are used only after a successful review with a non-empty list; otherwise
        // the local engine's analysis fills the column.
        List<String> wellItems = (fight.aiReviewed && !fight.coachWell.isEmpty())
                ? fight.coachWell : LocalCoachEngine.analyzeWell(fight);
        List<String> betterItems = (fight.aiReviewed && !fight.coachBetter.isEmpty())
                ? fight.coachBetter : LocalCoachEngine.analyzeBetter(fight);

        int gap = 12;
        // The two cards split the column around a 12-pixel gap; the text inside wraps 24 pixels
        // narrower than each card.
        int halfW = (w - gap) / 2;
        int headerH = 22;
        int colWrapW = Math.max(60, halfW - 24);
        // Each list is measured with the same wrapping used to draw it: 14 pixels of padding, then
        // lines*11+6 per item. Items wrapping to 2 and 1 lines give 14+28+17 = 59, and the cards
        // then use the 130 minimum, because 22+59+12 is only 93.
        int measuredWell = 14;
        for (String item : wellItems) {
            measuredWell += field_22793.method_1728(class_2561.method_43470(item), colWrapW).size() * 11 + 6;
        }
        int measuredFix = 14;
        // The error text is measured into the improve column because it is drawn above those
        // items.
        if (!reviewError.isEmpty()) measuredFix += field_22793.method_1728(class_2561.method_43470(reviewError), colWrapW).size() * 11 + 6;
        for (String item : betterItems) {
            measuredFix += field_22793.method_1728(class_2561.method_43470(item), colWrapW).size() * 11 + 6;
        }
        int cardsH = Math.max(130, headerH + Math.max(measuredWell, measuredFix) + 12);

        // Measure coach messages with the same wrapping used when drawing them.
        int wrapW = Math.max(80, w - 18);
        List<List<class_5481>> wrappedMessages = new ArrayList<>();
        // The chat block height starts at 20 for the divider and label. The activation prompt adds
        // 64, and the empty-chat hint adds 24.
        int chatBlockH = 20; // divider + "Coach" label
        if (needsActivationPrompt()) {
            chatBlockH += 64;
        } else if (fight.coachMessages.isEmpty() && !chatLoading) {
            chatBlockH += 24;
        } else {
            for (CoachMessage msg : fight.coachMessages) {
                List<class_5481> wrapped = new ArrayList<>();
                // Messages are split on newlines first so blank lines survive as empty rows; each
                // non-empty part is then wrapped 6 pixels narrower than wrapW.
                for (String rl : msg.text.split("\n")) {
                    if (rl.isEmpty()) wrapped.add(class_5481.field_26385);
                    else wrapped.addAll(field_22793.method_1728(class_2561.method_43470(rl), wrapW - 6));
                }
                wrappedMessages.add(wrapped);
                // Each message takes 13 pixels for the speaker line, 11 per body line and a
                // 10-pixel gap, so a 3-line reply adds 56.
                chatBlockH += 13 + wrapped.size() * 11 + 10;
            }
            if (chatLoading) chatBlockH += 24;
        }
        // The page is the 64-pixel header, the cards, the gap before the coach section, the chat
        // block and a 20-pixel bottom margin. Whatever exceeds the view between the top bar and
        // footer becomes scrollable.
        int totalPageH = 64 + cardsH + 18 + chatBlockH + 20;
        bulletsMaxScroll = Math.max(0, totalPageH - viewH);
        // Consumed after measuring, so the jump lands at the bottom of a page that already
        // includes the newest message.
        if (scrollChatToBottom) {
            bulletsScroll = bulletsMaxScroll;
            scrollChatToBottom = false;
        }
        bulletsScroll = Math.max(0, Math.min(bulletsScroll, bulletsMaxScroll));
        chatMaxScroll = 0;
        chatScroll = 0;

        // ── Header (scrolls with the page): opponent, result, mode, actions ───────────
        g.method_44379(contentX, viewTop, field_22789, viewBottom);
        int y = viewTop + 16 - bulletsScroll;
        g.method_51427(McTheme.iconForMode(mode), x, y + 1);
        String oppTitle = "vs " + fight.opponentName;
        g.method_51433(field_22793, oppTitle, x + 23, y + 1, McTheme.TEXT_WHITE, true);
        String resWord = niceResult(fight.result);
        int resCol = fight.result == FightResult.WIN ? McTheme.TEXT_WHITE : McTheme.TEXT_MUTED;
        g.method_51433(field_22793, resWord, x + 23 + field_22793.method_1727(oppTitle) + 8, y + 1, resCol, true);

        String modeLabel = mode.getDisplayName();
        int modeW = field_22793.method_1727(modeLabel);
        g.method_51433(field_22793, modeLabel, x + 23, y + 12, McTheme.TEXT_LIGHT, false);
        // The click box starts no higher than viewTop so the part scrolled under the top bar does
        // not respond. Once y+22 reaches viewTop its height is zero or less and it cannot match.
        hitBoxes.add(new HitBox(x + 23, Math.max(viewTop, y + 11), modeW + 4, y + 22 - Math.max(viewTop, y + 11), () -> {
            PvPMode[] modes = PvPMode.values();
            // Cycles to the next mode and wraps from the last back to the first. The local notes
            // are rebuilt for the new mode before the record is saved.
            fight.mode = modes[(mode.ordinal() + 1) % modes.length];
            fight.localCoachNotes = LocalCoachEngine.analyze(fight);
            SolvoVanClient.getStorage().save(fight);
        }));

        g.method_51433(field_22793, " · " + fight.formattedDuration() + " · " + McTheme.fmtRelativeTime(fight.startedAtEpochMs),
                x + 23 + modeW, y + 12, McTheme.TEXT_MUTED, false);

        // Once scrolled under the top bar, the links would take its clicks: they are left out.
        if (y + 1 >= viewTop) {
            // Clicks are ignored while a review runs. Refresh runs a new review for a match that
            // already has one.
            String aiLbl = reviewLoading ? "Thinking..." : (fight.aiReviewed ? "Refresh" : "Ask AI");
            int aiW = field_22793.method_1727(aiLbl) + 10;
            drawTextLink(g, x + w - aiW, y + 1, aiW, 16, aiLbl, mouseX, mouseY, McTheme.TEXT_WHITE, McTheme.TEXT_WHITE, () -> {
                if (!reviewLoading) triggerAiMatchReview(fight);
            });

            boolean isCopied = System.currentTimeMillis() < copiedUntilMs;
            String copyLbl = isCopied ? "Copied" : "Copy";
            int copyW = field_22793.method_1727(copyLbl) + 10;
            drawTextLink(g, x + w - aiW - copyW - 8, y + 1, copyW, 16, copyLbl, mouseX, mouseY,
                    isCopied ? McTheme.TEXT_WHITE : McTheme.TEXT_MUTED, McTheme.TEXT_WHITE, () -> {
                        copyMatchSummary(fight);
                        // The link reads "Copied" for 2000 ms after the click; the comparison
                        // above reads the clock on each frame.
                        copiedUntilMs = System.currentTimeMillis() + 2000;
                    });
        }

        // Quick stats line sits just below the header row, above the divider.
        String quickLine = buildQuickStatLine(fight);
        g.method_51433(field_22793,
                field_22793.method_27523(quickLine, w - 24),
                x + 23, y + 23, McTheme.TEXT_DIM, false);

        // The header takes 38 pixels plus a 10-pixel gap, so the cards start 64 below the scrolled
        // top, which matches the 64 in totalPageH.
        y += 38;
        g.method_25294(x, y, x + w, y + 1, McTheme.DIVIDER);
        y += 10;

        // ── Middle section: What went well · What to improve ─────────────────
        int leftX = x;
        int rightX = x + halfW + gap;
        bulletsY = y;
        bulletsH = cardsH;

        McTheme.drawInsetSlot(g, leftX, bulletsY, halfW, bulletsH, 0xFF101014);
        g.method_25294(leftX + 1, bulletsY + 1, leftX + halfW - 1, bulletsY + 2, McTheme.TEXT_WHITE);
        g.method_51433(field_22793, "What went well", leftX + 10, bulletsY + 7, McTheme.TEXT_WHITE, true);
        g.method_25294(leftX + 8, bulletsY + 20, leftX + halfW - 8, bulletsY + 21, McTheme.DIVIDER);

        McTheme.drawInsetSlot(g, rightX, bulletsY, halfW, bulletsH, 0xFF0C0C0F);
        g.method_25294(rightX + 1, bulletsY + 1, rightX + halfW - 1, bulletsY + 2, 0xFF52525E);
        g.method_51433(field_22793, "What to improve", rightX + 10, bulletsY + 7, McTheme.TEXT_LIGHT, true);
        g.method_25294(rightX + 8, bulletsY + 20, rightX + halfW - 8, bulletsY + 21, McTheme.DIVIDER);

        int wellY = bulletsY + headerH + 6;
        if (reviewLoading) {
            // Cycles through 0 to 3 dots, one step every 350 ms.
            int dots = (int) (System.currentTimeMillis() / 350 % 4);
            g.method_51433(field_22793, "Reviewing match" + ".".repeat(dots), leftX + 10, wellY, McTheme.TEXT_MUTED, false);
        } else {
            for (String item : wellItems) {
                g.method_51433(field_22793, "+", leftX + 10, wellY, McTheme.TEXT_WHITE, false);
                for (class_5481 line : field_22793.method_1728(class_2561.method_43470(item), colWrapW)) {
                    g.method_51430(field_22793, line, leftX + 19, wellY, McTheme.TEXT_WHITE, false);
                    wellY += 11;
                }
                wellY += 6;
            }
        }

        int fixY = bulletsY + headerH + 6;
        if (reviewLoading) {
            g.method_51433(field_22793, "Analyzing trades...", rightX + 10, fixY, McTheme.TEXT_DIM, false);
        } else {
            // The error comes first in the improve column, in the order the measuring code
            // assumed.
            if (!reviewError.isEmpty()) {
                for (class_5481 line : field_22793.method_1728(class_2561.method_43470(reviewError), colWrapW)) {
                    g.method_51430(field_22793, line, rightX + 10, fixY, McTheme.TEXT_LIGHT, false);
                    fixY += 11;
                }
                fixY += 6;
            }
            for (String item : betterItems) {
                g.method_51433(field_22793, "-", rightX + 10, fixY, McTheme.TEXT_MUTED, false);
                for (class_5481 line : field_22793.method_1728(class_2561.method_43470(item), colWrapW)) {
                    g.method_51430(field_22793, line, rightX + 19, fixY, McTheme.TEXT_LIGHT, false);
                    fixY += 11;
                }
                fixY += 6;
            }
        }

        // ── Lowest section: AI Coach (scrolls below metrics) ─────────────────────────
        int chatSectionY = bulletsY + bulletsH + 10;
        g.method_25294(x, chatSectionY, x + w, chatSectionY + 1, McTheme.DIVIDER);
        chatSectionY += 10;

        // Without activation, offers to start a trial or enter a key instead of the chat. This
        // branch closes the clipped region and draws the page scrollbar itself, then returns
        // before the footer, whose input is hidden in that state as well.
        if (needsActivationPrompt()) {
            ModConfig cfg = SolvoVanClient.getConfig();
            boolean expired = cfg.isTrialExpired();
            // An expired trial gets only the license key button; an unused trial also gets the
            // trial button.
            g.method_51433(field_22793, expired ? "AI Coach — Trial Ended" : "AI Coach — 3-Day Free Trial",
                    x, chatSectionY + 1, McTheme.TEXT_WHITE, true);
            String desc = expired
                    ? "Your 3-day free trial ended. Enter a license key from coachsite.example to continue."
                    : "Start your 3-day free trial or enter a license key from coachsite.example.";
            g.method_51433(field_22793, field_22793.method_27523(desc, w),
                    x, chatSectionY + 15, McTheme.TEXT_MUTED, false);
            int btnY = chatSectionY + 32;
            if (!expired) {
                int trialW = 118;
                drawMinimalButton(g, x, btnY, trialW, 20, trialLoading ? "Activating..." : "Start 3-Day Free Trial",
                        mouseX, mouseY, true, McTheme.TEXT_WHITE, () -> { if (!trialLoading) activateFreeTrial(); });
                drawMinimalButton(g, x + trialW + 8, btnY, 108, 20, "Enter License Key",
                        mouseX, mouseY, false, McTheme.TEXT_LIGHT, () -> { showSettings = true; updateWidgetVisibility(); });
            } else {
                drawMinimalButton(g, x, btnY, 118, 20, "Enter License Key",
                        mouseX, mouseY, true, McTheme.TEXT_WHITE, () -> { showSettings = true; updateWidgetVisibility(); });
            }
            if (!trialStatusMsg.isEmpty()) {
                g.method_51433(field_22793, field_22793.method_27523(trialStatusMsg, w), x, btnY + 26, McTheme.REDSTONE, false);
            }
            g.method_44380();
            if (bulletsMaxScroll > 0) {
                drawScrollbar(g, field_22789 - 8, viewTop + 4, viewH - 8, bulletsScroll, bulletsMaxScroll);
            }
            return;
        }

        g.method_51433(field_22793, "Coach", x, chatSectionY + 1, McTheme.TEXT_MUTED, false);
        if (chatLoading) {
            int dots = (int) (System.currentTimeMillis() / 350 % 4);
            g.method_51433(field_22793, "Answering" + ".".repeat(dots), x + field_22793.method_1727("Coach") + 10, chatSectionY + 1, McTheme.TEXT_WHITE, false);
        }
        if (!fight.coachMessages.isEmpty()) {
            int clearW = field_22793.method_1727("Clear") + 8;
            drawTextLink(g, x + w - clearW, chatSectionY - 2, clearW, 14, "Clear", mouseX, mouseY, McTheme.TEXT_DIM, McTheme.TEXT_WHITE, () -> {
                // Clearing also resets the page scroll, since the page gets shorter, and saves the
                // emptied history.
                fight.coachMessages.clear();
                bulletsScroll = 0;
                SolvoVanClient.getStorage().save(fight);
            });
        }

        int cy = chatSectionY + 18;
        if (fight.coachMessages.isEmpty() && !chatLoading) {
            g.method_51433(field_22793, "Ask anything about the fight below.", x + 2, cy, McTheme.TEXT_DIM, false);
        } else {
            // wrappedMessages was built from the same list earlier in this frame, so index i
            // matches message i.
            for (int i = 0; i < fight.coachMessages.size(); i++) {
                CoachMessage msg = fight.coachMessages.get(i);
                List<class_5481> wrapped = wrappedMessages.get(i);
                // The role decides the label and colour: "user" is You, "system" carries failure
                // notices in red, and any other role is shown as Coach.
                boolean isUser = "user".equals(msg.role);
                boolean isErr = "system".equals(msg.role);
                String speaker = isUser ? "You" : (isErr ? "Notice" : "Coach");
                int barCol = isUser ? McTheme.TEXT_MUTED : (isErr ? McTheme.REDSTONE : McTheme.TEXT_WHITE);
                int blockH = 13 + wrapped.size() * 11;
                g.method_25294(x, cy + 1, x + 2, cy + blockH - 1, barCol);
                g.method_51433(field_22793, speaker, x + 8, cy, barCol, false);
                int ly = cy + 11;
                int bodyCol = isErr ? McTheme.REDSTONE : (isUser ? McTheme.TEXT_LIGHT : McTheme.TEXT_WHITE);
                for (class_5481 line : wrapped) {
                    g.method_51430(field_22793, line, x + 8, ly, bodyCol, false);
                    ly += 11;
                }
                cy += blockH + 10;
            }

            if (chatLoading) {
                int dots = (int) (System.currentTimeMillis() / 350 % 4);
                g.method_25294(x, cy + 1, x + 2, cy + 14, McTheme.TEXT_WHITE);
                g.method_51433(field_22793, "Coach is answering" + ".".repeat(dots), x + 8, cy + 2, McTheme.TEXT_WHITE, false);
            }
        }
        g.method_44380();

        if (bulletsMaxScroll > 0) {
            drawScrollbar(g, field_22789 - 8, viewTop + 4, viewH - 8, bulletsScroll, bulletsMaxScroll);
        }

        // Fixed input row at the bottom of the screen (never scrolls).
        g.method_25294(contentX, footerY, field_22789, field_22790, 0xFF040405);
        g.method_25294(contentX, footerY, field_22789, footerY + 1, McTheme.DIVIDER);
        if (coachInput != null) {
            // The input is moved into the footer on each frame, matching the width rule used in
            // method_25426.
            coachInput.method_48229(colX, footerY + 11);
            coachInput.method_25358(Math.max(120, colW - 64));
        }
        String askBtnLbl = chatLoading ? "..." : "Ask";
        // The Ask button is always clickable; sendChatQuestion itself ignores empty input and
        // clicks made while an answer is pending.
        drawMinimalButton(g, colX + colW - 56, footerY + 11, 56, 20, askBtnLbl, mouseX, mouseY, true, McTheme.TEXT_WHITE, this::sendChatQuestion);
    }

    // ── AI logic ─────────────────────────────────────────────────────────────

    private void autoRequestReviewIfNeeded() {
        // Auto review skips live fights, matches already reviewed, a review in progress, and users
        // who need activation.
        if (selectedMatch == null || selectedMatch.result == FightResult.LIVE) return;
        if (selectedMatch.aiReviewed) return;
        if (reviewLoading) return;
        if (needsActivationPrompt()) return;
        // Set.add returns false for an id already present, so each match is auto-reviewed at most
        // once for the life of this screen object. A manual Ask AI can still run it again.
        if (selectedMatch.id == null || !autoReviewedIds.add(selectedMatch.id)) return;
        triggerAiMatchReview(selectedMatch);
    }

    private void triggerAiMatchReview(FightRecord fight) {
        if (fight == null || reviewLoading) return;
        reviewLoading = true;
        reviewError = "";
        ModConfig cfg = SolvoVanClient.getConfig();
        SolvoVanClient.getCoachService().requestMatchReview(cfg, fight)
                .whenComplete((res, err) -> class_310.method_1551().execute(() -> {
                    reviewLoading = false;
                    if (err == null && res != null) {
                        if (res.success()) {
                            // The service's lists are copied into new lists before being stored on
                            // the record.
                            fight.coachWell = new ArrayList<>(res.well());
                            fight.coachBetter = new ArrayList<>(res.better());
                            fight.aiReviewed = true;
                            reviewError = "";
                            // A live fight is not saved; its record is replaced by tracker
                            // snapshots anyway.
                            if (fight.result != FightResult.LIVE) SolvoVanClient.getStorage().save(fight);
                        } else {
                            // The service's own error message is shown when it gives one;
                            // otherwise a generic one is used. An exception or a null result gets
                            // the unreachable message.
                            reviewError = res.error() != null ? res.error() : "Could not get AI review.";
                        }
                    } else {
                        reviewError = "Could not reach AI Coach.";
                    }
                }));
    }

    private void sendChatQuestion() {
        if (selectedMatch == null || coachInput == null || chatLoading) return;
        String q = coachInput.method_1882().trim();
        if (q.isEmpty()) return;
        coachInput.method_1852("");
        FightRecord fight = selectedMatch;
        // History is copied before the question is added, so the question goes to the service
        // once, as its own argument, rather than also appearing in the history.
        List<CoachMessage> historySnapshot = new ArrayList<>(fight.coachMessages);
        fight.coachMessages.add(new CoachMessage("user", q, System.currentTimeMillis()));
        chatLoading = true;
        // Jumps to the bottom on the next frame so the question just sent is in view.
        scrollChatToBottom = true;

        ModConfig cfg = SolvoVanClient.getConfig();
        SolvoVanClient.getCoachService().askCoach(cfg, fight, historySnapshot, q)
                .whenComplete((reply, err) -> class_310.method_1551().execute(() -> {
                    chatLoading = false;
                    if (err == null && reply != null) {
                        if (reply.success()) {
                            // The answer is added to the captured fight's history; an unsuccessful
                            // reply is kept as a system notice, which is drawn in red.
                            fight.coachMessages.add(new CoachMessage("assistant", reply.text(), System.currentTimeMillis()));
                        } else {
                            fight.coachMessages.add(new CoachMessage("system", reply.text(), System.currentTimeMillis()));
                        }
                    } else {
                        fight.coachMessages.add(new CoachMessage("system", "Could not reach AI Coach.", System.currentTimeMillis()));
                    }
                    // History is saved for finished matches only, as with reviews.
                    if (fight.result != FightResult.LIVE) SolvoVanClient.getStorage().save(fight);
                    scrollChatToBottom = true;
                }));
    }

    // ── Data tab: visualized metrics ─────────────────────────────────────────

    private void renderDataTab(class_332 g, int mouseX, int mouseY) {
        int padX = Math.max(16, Math.min(36, contentW / 16));
        int x = contentX + padX;
        // The data column is at most 720 wide and centered in the content area; the x assigned on
        // the next line is the one the sections use.
        int w = Math.min(720, contentW - padX * 2);
        x = contentX + (contentW - w) / 2;
        int subY = contentY + 14;
        int sx = x;
        for (ReviewTab.DataSection sec : ReviewTab.DataSection.values()) {
            boolean active = sec == dataSection;
            int sw = field_22793.method_1727(sec.getLabel()) + 16;
            // Each sub-section button switches the section and resets the data scroll.
            drawMinimalButton(g, sx, subY, sw, 17, sec.getLabel(), mouseX, mouseY, active, McTheme.TEXT_WHITE, () -> {
                dataSection = sec;
                dataScroll = 0;
            });
            sx += sw + 5;
        }

        int viewY = subY + 25;
        int viewH = field_22790 - viewY - 12;
        g.method_44379(contentX + 2, viewY, field_22789 - 2, field_22790 - 8);
        // Sections are drawn shifted up by the scroll offset. Each renderer returns the y just
        // below its last block, which is how its height is measured.
        int startY = viewY - dataScroll;
        int endY = switch (dataSection) {
            case COMBAT -> renderCombatData(g, selectedMatch, x, startY, w);
            case MOVEMENT -> renderMovementData(g, selectedMatch, x, startY, w);
            case ITEMS -> renderItemsData(g, selectedMatch, x, startY, w);
            case TIMELINE -> renderTimelineData(g, selectedMatch, x, startY, w, mouseX, mouseY, viewY);
            case OPPONENTS -> renderOpponentsData(g, x, startY, w, mouseX, mouseY, viewY);
            case YOUR_STATS -> renderYourStatsData(g, x, startY, w);
        };
        g.method_44380();
        // The content height plus a 10-pixel margin is compared with the view. For 600 pixels of
        // content in a 400-pixel view, dataMaxScroll is 210.
        int totalH = (endY - startY) + 10;
        dataMaxScroll = Math.max(0, totalH - viewH);
        dataScroll = Math.max(0, Math.min(dataScroll, dataMaxScroll));
        if (dataMaxScroll > 0) drawScrollbar(g, field_22789 - 8, viewY, viewH, dataScroll, dataMaxScroll);
    }

    private int renderCombatData(class_332 g, FightRecord fight, int x, int y, int w) {
        // With no match selected the section draws nothing and reports zero height.
        if (fight == null) return y;
        FightMetrics m = fight.metrics;
        // Two columns with a 10-pixel gap. The next block starts 8 pixels below the taller column
        // so neither one is overlapped.
        int colW = (w - 10) / 2;
        int ly = drawSectionBox(g, x, y, colW, "Hit Confirmation", McTheme.TEXT_WHITE, new String[][]{
                {"Total swings", String.valueOf(m.totalSwings)},
                {"Hits confirmed", String.valueOf(m.confirmedHits)},
                {"Missed swings", String.valueOf(m.confirmedMisses)},
                {"Unverified swings", String.valueOf(m.unresolvedAttempts)},
                {"Hit rate", McTheme.fmtPct(m.hitConfirmRatePct)},
                {"Confirm delay", McTheme.fmtMs(m.avgConfirmLatencyMs)},
                {"Avg swing charge", McTheme.fmtPct(m.avgAttackCooldownPct)},
                {"Full-charge swings", McTheme.fmtPct(m.fullChargeSwingPct)},
                {"Crits", m.critHits + " (" + McTheme.fmtPct0(m.critRatePct) + ")"},
                {"W-tap resets", m.sprintResetHits + " (" + McTheme.fmtPct0(m.sprintResetRatePct) + ")"},
        });
        int ry = drawSectionBox(g, x + colW + 10, y, colW, "Trades & Combos", McTheme.TEXT_WHITE, new String[][]{
                {"Trades (W/L/Even)", m.exchangesWon + " / " + m.exchangesLost + " / " + m.exchangesEven},
                {"First-hit rate", McTheme.fmtPct(m.firstHitAdvantagePct)},
                {"Best combo", String.valueOf(m.longestComboDealt)},
                {"Worst combo taken", String.valueOf(m.longestComboTaken)},
                {"Avg combo", McTheme.fmt1(m.avgComboLength)},
                {"Damage dealt", McTheme.fmt1(m.totalDamageDealt)},
                {"Damage taken", McTheme.fmt1(m.totalDamageTaken)},
                {"DPS", McTheme.fmt2(m.dpsDealt)},
                {"Shield breaks dealt", String.valueOf(m.shieldDisablesDealt)},
        });
        int nextY = Math.max(ly, ry) + 8;

        // Mode mechanics — SpearMace stun slams / spear thrusts, Nether pots, Crystal pops, Cart blasts.
        String spearLine = m.maceSmashConfirmed + "/" + m.maceSmashes + " smashes · "
                + m.stunSlamsLanded + "/" + m.stunSlamAttempts + " stun slams"
                + (m.maceSmashesBlocked > 0 ? " (" + m.maceSmashesBlocked + " blocked)" : "")
                + (m.avgAxeToMaceSwapMs != null ? " · " + McTheme.fmtMs(m.avgAxeToMaceSwapMs) + " swap" : "")
                + " · " + m.windChargesUsed + " wind · " + m.spearThrusts + " spear";
        String nethLine = (m.strengthUptimePct != null ? "Str " + McTheme.fmtPct0(m.strengthUptimePct) : "Str —")
                + " · " + (m.speedUptimePct != null ? "Spd " + McTheme.fmtPct0(m.speedUptimePct) : "Spd —")
                + " · " + m.panicPots + " panic pots · " + m.hitsTakenDuringPot + " hit mid-pot";
        String crystalLine = m.crystalsPlaced + " placed · " + m.crystalsDetonated + " popped"
                + (m.avgCrystalToPopMs != null ? " (" + McTheme.fmtMs(m.avgCrystalToPopMs) + ")" : "")
                + " · " + m.obsidianPlaced + " obby"
                + (m.avgTotemRestockMs != null ? " · " + McTheme.fmtMs(m.avgTotemRestockMs) + " restock" : "");
        String cartLine = m.railsPlaced + " rails · " + m.tntCartsPlaced + " carts · " + m.tntCartsDetonated + " popped"
                + (m.avgCartToBowMs != null ? " · " + McTheme.fmtMs(m.avgCartToBowMs) + " bow" : "")
                + (m.slowCartBowShots > 0 ? " (" + m.slowCartBowShots + " slow)" : "");
        nextY = drawSectionBox(g, x, nextY, w, "Mode Mechanics", McTheme.TEXT_LIGHT, new String[][]{
                {"SpearMace", spearLine},
                {"NethPot", nethLine},
                {"Crystal", crystalLine},
                {"Cart (LT/HT)", cartLine},
        });
        nextY += 8;

        // Exchanges mini-table
        int rows = Math.max(1, fight.exchanges.size());
        // Room is always kept for at least one row, so the "No trades recorded." line fits when
        // the list is empty.
        int exH = 30 + rows * 14;
        McTheme.drawInsetSlot(g, x, nextY, w, exH, McTheme.BTN_BG);
        g.method_51433(field_22793, "Trades", x + 8, nextY + 6, McTheme.TEXT_WHITE, true);
        int hy = nextY + 18;
        g.method_51433(field_22793, "#", x + 8, hy, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Time", x + 30, hy, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "1st Hit", x + 90, hy, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Hits", x + 145, hy, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Strafe", x + 195, hy, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Dist", x + 260, hy, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Winner", x + w - 48, hy, McTheme.TEXT_DIM, false);
        int ey = hy + 13;
        if (fight.exchanges.isEmpty()) {
            g.method_51433(field_22793, "No trades recorded.", x + 8, ey, McTheme.TEXT_MUTED, false);
        } else {
            for (ExchangeRecord ex : fight.exchanges) {
                g.method_51433(field_22793, "#" + ex.index, x + 8, ey, McTheme.TEXT_LIGHT, false);
                // Times are shown in whole seconds by integer division, so a trade from 12500 to
                // 15900 ms reads "12s-15s".
                g.method_51433(field_22793, (ex.startMs / 1000) + "s-" + (ex.endMs / 1000) + "s", x + 30, ey, McTheme.TEXT_MUTED, false);
                // A null opening hit means no side is known and a dash is shown.
                String fh = ex.openingHitByUs == null ? "—" : (ex.openingHitByUs ? "You" : "Enemy");
                g.method_51433(field_22793, fh, x + 90, ey, McTheme.TEXT_WHITE, false);
                g.method_51433(field_22793, ex.hitsDealt + " / " + ex.hitsTaken, x + 145, ey, McTheme.TEXT_WHITE, false);
                g.method_51433(field_22793, ex.dominantStrafe != null ? ex.dominantStrafe : "—", x + 195, ey, McTheme.TEXT_LIGHT, false);
                g.method_51433(field_22793, McTheme.fmt2(ex.avgDistance) + "b", x + 260, ey, McTheme.TEXT_LIGHT, false);
                // "YOU" and "OPP" are the only winners with their own colour and label; any other
                // value is shown as Even.
                int wCol = "YOU".equals(ex.winner) ? McTheme.TEXT_WHITE : ("OPP".equals(ex.winner) ? McTheme.REDSTONE : McTheme.TEXT_MUTED);
                g.method_51433(field_22793, "YOU".equals(ex.winner) ? "You" : ("OPP".equals(ex.winner) ? "Enemy" : "Even"), x + w - 48, ey, wCol, false);
                ey += 14;
            }
        }
        return nextY + exH + 8;
    }

    private int renderMovementData(class_332 g, FightRecord fight, int x, int y, int w) {
        if (fight == null) return y;
        FightMetrics m = fight.metrics;
        PvPMode mode = fight.mode != null ? fight.mode : PvPMode.DUEL;
        int colW = (w - 10) / 2;
        int ly = drawSectionBox(g, x, y, colW, "Spacing", McTheme.TEXT_WHITE, new String[][]{
                {"Ideal window", String.format(Locale.ROOT, "%.1f - %.1fb", mode.getIdealMinRange(), mode.getIdealMaxRange())},
                {"Avg hit distance", McTheme.fmt2(m.avgAttackDistance) + "b"},
                {"Closest hit", McTheme.fmt2(m.minHitDistance) + "b"},
                {"Farthest hit", McTheme.fmt2(m.maxHitDistance) + "b"},
                {"In ideal range", McTheme.fmtPct(m.idealRangePct)},
                {"Too close (<1.65b)", String.valueOf(m.overextensions)},
                {"Out-of-reach swings", String.valueOf(m.outOfReachSwings)},
        });
        int ry = drawSectionBox(g, x + colW + 10, y, colW, "Aim & Knockback", McTheme.TEXT_WHITE, new String[][]{
                {"Sprint time", McTheme.fmtPct(m.sprintRatioPct)},
                {"Air / jump time", McTheme.fmtPct(m.jumpRatioPct)},
                {"Crosshair on target", McTheme.fmtPct(m.crosshairOnTargetPct)},
                {"Avg aim offset", m.avgAimOffsetDeg == null ? "—" : McTheme.fmt1(m.avgAimOffsetDeg) + "°"},
                {"Knockbacks taken", String.valueOf(m.knockbacksTaken)},
                {"Avg KB recovery", McTheme.fmtMs(m.avgKbRecoveryMs)},
                {"Avg KB gap", m.avgKbSpacingDelta == null ? "—" : "+" + McTheme.fmt2(m.avgKbSpacingDelta) + "b"},
        });
        int nextY = Math.max(ly, ry) + 8;

        int sbH = 62;
        McTheme.drawInsetSlot(g, x, nextY, w, sbH, McTheme.BTN_BG);
        g.method_51433(field_22793, "Strafe Balance", x + 8, nextY + 6, McTheme.TEXT_WHITE, true);
        // Split bar: left share in white, right share in grey.
        double leftPct = m.leftStrafePct != null ? m.leftStrafePct : 0;
        double rightPct = m.rightStrafePct != null ? m.rightStrafePct : 0;
        double sum = leftPct + rightPct;
        double leftShare = sum > 0.1 ? (leftPct * 100.0 / sum) : 50.0;
        g.method_51433(field_22793, "Left " + McTheme.fmtPct0(m.leftStrafePct), x + 8, nextY + 20, McTheme.TEXT_WHITE, false);
        String rightLbl = "Right " + McTheme.fmtPct0(m.rightStrafePct);
        g.method_51433(field_22793, rightLbl, x + w - field_22793.method_1727(rightLbl) - 8, nextY + 20, McTheme.TEXT_WHITE, false);
        int barX = x + 8;
        int barY = nextY + 32;
        int barW = w - 16;
        McTheme.drawInsetSlot(g, barX, barY, barW, 8, 0xFF060608);
        // The split point is measured inside the bar's 1-pixel border, so a 75% share on a
        // 200-wide bar ends round(198*0.75) = 149 pixels in, at barX+150.
        int splitX = barX + 1 + (int) Math.round((barW - 2) * leftShare / 100.0);
        g.method_25294(barX + 1, barY + 1, splitX, barY + 7, McTheme.TEXT_WHITE);
        g.method_25294(splitX, barY + 1, barX + barW - 1, barY + 7, 0xFF52525E);
        // The repeated-side note appears only for a streak of at least 3 trades with a known side;
        // otherwise just the switch count is shown.
        String streak = (m.maxRepeatedStrafeExchanges >= 3 && m.repeatedStrafeSide != null)
                ? "Switches: " + m.strafeSwitches + "  ·  Repeated " + m.repeatedStrafeSide.toLowerCase(Locale.ROOT) + " " + m.maxRepeatedStrafeExchanges + " trades in a row"
                : "Direction switches: " + m.strafeSwitches;
        g.method_51433(field_22793, streak, x + 8, nextY + 46, McTheme.TEXT_MUTED, false);

        return nextY + sbH + 8;
    }

    private int renderItemsData(class_332 g, FightRecord fight, int x, int y, int w) {
        if (fight == null) return y;
        FightMetrics m = fight.metrics;
        int colW = (w - 10) / 2;
        int ly = drawSectionBox(g, x, y, colW, "Defense & Survival", McTheme.TEXT_LIGHT, new String[][]{
                {"Hits taken", String.valueOf(m.hitsTaken)},
                {"Lowest HP", McTheme.fmt1(m.lowestSelfHp)},
                {"Drops below 4 hearts", String.valueOf(m.timesBelowFourHearts)},
                {"Your totems popped", String.valueOf(m.selfTotemsPopped)},
                {"Enemy totems popped", String.valueOf(m.oppTotemsPopped)},
                {"Shield blocks", String.valueOf(m.shieldBlocks)},
                {"Shield broken", String.valueOf(m.shieldDisablesTaken)},
                {"Lowest armor %", McTheme.fmtPct0(m.lowestArmorDurabilityPct)},
        });
        int ry = drawSectionBox(g, x + colW + 10, y, colW, "Consumables & Utility", McTheme.TEXT_LIGHT, new String[][]{
                {"Splash pots thrown", String.valueOf(m.potionsThrown)},
                {"Avg HP when potting", McTheme.fmt1(m.avgPotSelfHp)},
                {"Panic / Mid-pot hits", m.panicPots + " / " + m.hitsTakenDuringPot},
                {"Strength / Speed", McTheme.fmtPct0(m.strengthUptimePct) + " / " + McTheme.fmtPct0(m.speedUptimePct)},
                {"Totem restock", McTheme.fmtMs(m.avgTotemRestockMs) + (m.slowTotemRestocks > 0 ? " (" + m.slowTotemRestocks + " slow)" : "")},
                {"Golden apples / XP", m.gapplesEaten + " / " + m.xpBottlesThrown},
                {"Ender pearls", String.valueOf(m.pearlsThrown)},
                {"Wind charges", String.valueOf(m.windChargesUsed)},
                {"Cobwebs / Buckets", m.cobwebsPlaced + " / " + m.bucketsUsed},
        });
        return Math.max(ly, ry) + 8;
    }

    private int renderTimelineData(class_332 g, FightRecord fight, int x, int y, int w, int mouseX, int mouseY, int clipTop) {
        if (fight == null) return y;
        // HP line graph
        int chartH = 78;
        McTheme.drawInsetSlot(g, x, y, w, chartH, McTheme.BTN_BG);
        g.method_51433(field_22793, "Health", x + 8, y + 6, McTheme.TEXT_WHITE, true);
        g.method_51433(field_22793, "■ You", x + w - 92, y + 6, McTheme.TEXT_WHITE, false);
        g.method_51433(field_22793, "■ Enemy", x + w - 50, y + 6, McTheme.TEXT_MUTED, false);
        // The graph area is inset 8 pixels from the card's sides and leaves 19 pixels at the top
        // for the title and legend.
        renderHpGraph(g, fight.hpSamples, x + 8, y + 19, w - 16, chartH - 25);

        y += chartH + 10;
        // Event-type filter chips
        int fx = x;
        for (String filter : TIMELINE_FILTERS) {
            int fw = field_22793.method_1727(filter) + 12;
            boolean active = filter.equals(timelineFilter);
            // Whether a chip is visible inside the scrolled view is worked out when it is drawn.
            // The captured flag makes clicks on a chip hidden under the clip edge do nothing.
            int top = Math.max(clipTop, y);
            int bot = Math.min(field_22790 - 8, y + 15);
            final boolean vis = bot > top;
            drawMinimalButton(g, fx, y, fw, 15, filter, mouseX, mouseY, active, McTheme.TEXT_WHITE, () -> {
                if (!vis) return;
                timelineFilter = filter;
                dataScroll = 0;
            });
            fx += fw + 4;
        }
        y += 20;

        int shown = 0;
        for (CombatEvent ev : fight.events) {
            // Events are matched on their type's category string unless ALL is selected.
            if (!"ALL".equals(timelineFilter) && !timelineFilter.equals(ev.type.getCategory())) continue;
            // Row shading alternates by the number of rows shown, not by the event's position, so
            // a filtered list still stripes evenly.
            g.method_25294(x, y, x + w, y + 15, shown % 2 == 0 ? 0xFF0B0B0E : 0xFF0F0F13);
            g.method_51433(field_22793, ev.formattedTimestamp(), x + 6, y + 3, McTheme.TEXT_MUTED, false);
            g.method_51433(field_22793, ev.type.getTag(), x + 66, y + 3, ev.type.getColor(), false);
            String detail = ev.detail != null ? ev.detail : "";
            // A distance, when present, is appended with two decimals, for example " (3.10b)".
            if (ev.distance != null) detail += String.format(Locale.ROOT, " (%.2fb)", ev.distance);
            int dx = x + 158;
            // The detail column starts 158 pixels in and is trimmed to the space left, but never
            // to less than 40 pixels.
            g.method_51433(field_22793, field_22793.method_27523(detail, Math.max(40, x + w - 6 - dx)), dx, y + 3, McTheme.TEXT_LIGHT, false);
            y += 16;
            shown++;
        }
        // The empty message still adds 20 pixels, so the section height stays above zero.
        if (shown == 0) {
            g.method_51433(field_22793, "No events for this filter.", x + 4, y + 6, McTheme.TEXT_MUTED, false);
            y += 20;
        }
        return y + 8;
    }

    private int renderOpponentsData(class_332 g, int x, int y, int w, int mouseX, int mouseY, int clipTop) {
        List<FightStorage.OpponentSummary> opps = SolvoVanClient.getStorage().getOpponentSummaries();
        g.method_25294(x, y, x + w, y + 15, McTheme.BTN_BG);
        g.method_51433(field_22793, "Opponent", x + 8, y + 4, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Mode", x + 140, y + 4, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "W-L-D", x + 220, y + 4, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Hit%", x + 286, y + 4, McTheme.TEXT_DIM, false);
        g.method_51433(field_22793, "Dmg +/-", x + w - 56, y + 4, McTheme.TEXT_DIM, false);
        y += 17;
        if (opps.isEmpty()) {
            g.method_51433(field_22793, "No opponents recorded yet.", x + 8, y + 8, McTheme.TEXT_MUTED, false);
            return y + 24;
        }
        for (FightStorage.OpponentSummary o : opps) {
            // Clipped the same way as the sidebar rows, so a row half under the sub-tab strip
            // responds only in its visible part.
            int top = Math.max(clipTop, y);
            int bot = Math.min(field_22790 - 8, y + 18);
            boolean hovered = !showSettings && bot > top && mouseX >= x && mouseX < x + w && mouseY >= top && mouseY < bot;
            g.method_25294(x, y, x + w, y + 18, hovered ? 0xFF16161C : 0xCC0A0A0D);
            g.method_51433(field_22793, field_22793.method_27523(o.opponentName, 126), x + 8, y + 5, McTheme.TEXT_WHITE, false);
            g.method_51433(field_22793, o.topMode.getDisplayName(), x + 140, y + 5, McTheme.TEXT_LIGHT, false);
            g.method_51433(field_22793, o.wins + "-" + o.losses + "-" + o.draws, x + 220, y + 5, McTheme.TEXT_LIGHT, false);
            g.method_51433(field_22793, McTheme.fmtPct0(o.avgHitConfirmPct), x + 286, y + 5, McTheme.TEXT_WHITE, false);
            // The difference is shown with a sign and one decimal, for example "+3.1" or "-0.4"; a
            // missing value shows a dash.
            String diff = o.avgDamageDiff == null ? "—" : String.format(Locale.ROOT, "%+.1f", o.avgDamageDiff);
            int diffCol = o.avgDamageDiff == null ? McTheme.TEXT_DIM : (o.avgDamageDiff >= 0 ? McTheme.TEXT_WHITE : McTheme.REDSTONE);
            g.method_51433(field_22793, diff, x + w - 56, y + 5, diffCol, false);
            if (bot > top) {
                final String targetOpp = o.opponentName;
                // Clicking an opponent filters the sidebar to them, switches to the overview and
                // selects their newest match.
                hitBoxes.add(new HitBox(x, top, w, bot - top, () -> {
                    opponentFilter = targetOpp;
                    activeTab = ReviewTab.OVERVIEW;
                    refreshMatches(true);
                }));
            }
            y += 20;
        }
        return y + 8;
    }

    private int renderYourStatsData(class_332 g, int x, int y, int w) {
        FightStorage.PlayerStats ps = SolvoVanClient.getStorage().getPlayerStats();
        int colW = (w - 10) / 2;
        long totalMin = ps.totalDurationMs / 60000;
        // Minutes are whole minutes from integer division: 125 minutes shows "2h 5m", and 45 shows
        // "45m".
        String timeStr = totalMin >= 60 ? (totalMin / 60) + "h " + (totalMin % 60) + "m" : totalMin + "m";
        int ly = drawSectionBox(g, x, y, colW, "Career Summary", McTheme.TEXT_WHITE, new String[][]{
                {"Matches played", String.valueOf(ps.totalMatches)},
                {"Record (W-L-D)", ps.wins + "-" + ps.losses + "-" + ps.draws},
                {"Win rate", McTheme.fmtPct(ps.winRatePct)},
                {"Favorite mode", ps.favoriteMode.getDisplayName()},
                {"Time fought", timeStr},
        });
        int ry = drawSectionBox(g, x + colW + 10, y, colW, "Career Averages", McTheme.TEXT_WHITE, new String[][]{
                {"Avg hit rate", McTheme.fmtPct(ps.avgHitConfirmPct)},
                {"Avg swing charge", McTheme.fmtPct(ps.avgCooldownPct)},
                {"Avg damage dealt", McTheme.fmt1(ps.avgDamageDealt)},
                {"Best combo", ps.bestCombo + " hits"},
                {"Stun slams / Mace", ps.totalStunSlamsLanded + "/" + ps.totalStunSlamAttempts + " · " + ps.totalMaceSmashesLanded + " smashes"},
        });
        int nextY = Math.max(ly, ry) + 8;

        int modeRows = Math.max(1, ps.modeWld.size());
        // Each mode row is 15 pixels, with room for one row kept for the empty message.
        int boxH = 30 + modeRows * 15;
        McTheme.drawInsetSlot(g, x, nextY, w, boxH, McTheme.BTN_BG);
        g.method_51433(field_22793, "By Mode", x + 8, nextY + 6, McTheme.TEXT_WHITE, true);
        int my = nextY + 20;
        if (ps.modeWld.isEmpty()) {
            g.method_51433(field_22793, "Play a match to start tracking your career stats.", x + 8, my, McTheme.TEXT_MUTED, false);
        } else {
            for (Map.Entry<PvPMode, int[]> entry : ps.modeWld.entrySet()) {
                PvPMode mode = entry.getKey();
                int[] wld = entry.getValue();
                int total = wld[0] + wld[1] + wld[2];
                int dec = wld[0] + wld[1];
                // Draws are left out of the win rate. With 3 wins, 1 loss and 2 draws this shows
                // "6 games" and 75% WR; a mode with only draws shows a dash.
                String wr = dec > 0 ? String.format(Locale.ROOT, "%.0f%% WR", wld[0] * 100.0 / dec) : "—";
                g.method_51433(field_22793, mode.getDisplayName(), x + 8, my, mode.getColor(), false);
                g.method_51433(field_22793, total + " games", x + 130, my, McTheme.TEXT_MUTED, false);
                g.method_51433(field_22793, wld[0] + "W - " + wld[1] + "L - " + wld[2] + "D", x + 220, my, McTheme.TEXT_LIGHT, false);
                g.method_51433(field_22793, wr, x + w - field_22793.method_1727(wr) - 8, my, McTheme.TEXT_WHITE, false);
                my += 15;
            }
        }
        return nextY + boxH + 8;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** One-line stat chip below the selected match, e.g. "95% hits · 291 dmg · 4-hit combo · 1/3 stun slams". */
    private String buildQuickStatLine(FightRecord fight) {
        // Missing metrics are replaced with an empty FightMetrics so the checks below need no null
        // tests.
        FightMetrics m = fight.metrics != null ? fight.metrics : new FightMetrics();
        PvPMode mode = fight.mode != null ? fight.mode : PvPMode.DUEL;
        List<String> parts = new ArrayList<>();
        // The confirmed-hit rate is preferred; the raw hit count is shown only when no rate
        // exists.
        if (m.hitConfirmRatePct != null) parts.add(McTheme.fmtPct0(m.hitConfirmRatePct) + " hits");
        else if (m.confirmedHits > 0) parts.add(m.confirmedHits + " hits");
        if (m.totalDamageDealt != null) parts.add(McTheme.fmt1(m.totalDamageDealt) + " dmg");
        if (m.longestComboDealt > 0) parts.add(m.longestComboDealt + "-hit combo");
        // At most one mode-specific item is added, chosen by the record's mode; other modes add
        // nothing.
        if (mode == PvPMode.SPEARMACE) {
            if (m.stunSlamAttempts > 0) parts.add(m.stunSlamsLanded + "/" + m.stunSlamAttempts + " stun slams");
            else if (m.maceSmashes > 0) parts.add(m.maceSmashConfirmed + "/" + m.maceSmashes + " smashes");
        } else if (mode == PvPMode.CRYSTAL && m.crystalsDetonated > 0) {
            parts.add(m.crystalsDetonated + " crystals");
        } else if ((mode == PvPMode.CART_HT || mode == PvPMode.CART_LT) && m.tntCartsPlaced > 0) {
            parts.add(m.tntCartsDetonated + "/" + m.tntCartsPlaced + " carts");
        }
        return parts.isEmpty() ? "No combat stats yet" : String.join(" · ", parts);
    }

    /** Copies a compact fight summary to the clipboard for sharing in chat or feedback. */
    private void copyMatchSummary(FightRecord fight) {
        PvPMode mode = fight.mode != null ? fight.mode : PvPMode.DUEL;
        StringBuilder sb = new StringBuilder();
        sb.append("vs ").append(fight.opponentName).append(" · ").append(mode.getDisplayName())
          .append(" · ").append(niceResult(fight.result))
          .append(" (").append(fight.formattedDuration()).append(")\n");
        sb.append(buildQuickStatLine(fight)).append("\n");
        // Uses the same AI-or-local choice as the overview, so the copied bullets match what is on
        // screen.
        List<String> well = fight.aiReviewed && !fight.coachWell.isEmpty()
                ? fight.coachWell : LocalCoachEngine.analyzeWell(fight);
        List<String> better = fight.aiReviewed && !fight.coachBetter.isEmpty()
                ? fight.coachBetter : LocalCoachEngine.analyzeBetter(fight);
        for (String w : well) sb.append("+ ").append(w).append("\n");
        for (String b : better) sb.append("- ").append(b).append("\n");
        sb.append("coachsite.example");
        // The text is placed on the system clipboard through the client instance.
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    /**
     * Draws a two-line HP graph. The grey line tracks the opponent's HP
     * and the white line tracks your own HP.
     */
    private void renderHpGraph(class_332 g, List<HpSample> samples, int x, int y, int w, int h) {
        // Faint guide lines at the top, middle and bottom of the graph area.
        g.method_25294(x, y, x + w, y + 1, 0x22FFFFFF);
        g.method_25294(x, y + h / 2, x + w, y + h / 2 + 1, 0x16FFFFFF);
        g.method_25294(x, y + h - 1, x + w, y + h, 0x22FFFFFF);
        // A line needs at least two points, so fewer samples show a placeholder.
        if (samples == null || samples.size() < 2) {
            g.method_25300(field_22793, "Not enough health data", x + w / 2, y + h / 2 - 4, McTheme.TEXT_DIM);
            return;
        }
        // The vertical scale is at least 22 and grows to the highest value seen in either series,
        // so absorption above that still fits.
        double maxHp = 22.0;
        for (HpSample s : samples) {
            if (s.selfHp != null && s.selfHp > maxHp) maxHp = s.selfHp;
            if (s.oppHp != null && s.oppHp > maxHp) maxHp = s.oppHp;
        }
        int n = samples.size();
        for (int i = 0; i < n - 1; i++) {
            HpSample a = samples.get(i);
            HpSample b = samples.get(i + 1);
            // Points are spread evenly across w-6 pixels. With 5 samples and w=106, the x offsets
            // from x+2 are 0, 25, 50, 75 and 100.
            int x0 = x + 2 + ((w - 6) * i) / (n - 1);
            int x1 = x + 2 + ((w - 6) * (i + 1)) / (n - 1);
            // A segment is drawn only when both ends have a value for that series, so gaps in the
            // samples leave breaks in the line.
            if (a.oppHp != null && b.oppHp != null) {
                // Values are clamped to the scale and mapped into h-4 pixels from the bottom. With
                // maxHp 22, hp 11 and h 53: round(0.5*49) = 25, so the point sits at y+26.
                int oy0 = y + h - 2 - (int) Math.round(Math.min(maxHp, a.oppHp) / maxHp * (h - 4));
                int oy1 = y + h - 2 - (int) Math.round(Math.min(maxHp, b.oppHp) / maxHp * (h - 4));
                McTheme.drawLine(g, x0, oy0, x1, oy1, McTheme.TEXT_MUTED);
            }
            if (a.selfHp != null && b.selfHp != null) {
                int sy0 = y + h - 2 - (int) Math.round(Math.min(maxHp, a.selfHp) / maxHp * (h - 4));
                int sy1 = y + h - 2 - (int) Math.round(Math.min(maxHp, b.selfHp) / maxHp * (h - 4));
                McTheme.drawLine(g, x0, sy0, x1, sy1, McTheme.TEXT_WHITE);
            }
        }
    }

    private void renderSettingsModal(class_332 g, int mouseX, int mouseY) {
        // The panels underneath already added their click boxes this frame; clearing them leaves
        // only the modal's controls active.
        hitBoxes.clear();
        g.method_25294(0, 0, field_22789, field_22790, 0xB8000000);
        ModConfig cfg = SolvoVanClient.getConfig();
        GeminiCoachService coach = SolvoVanClient.getCoachService();
        boolean lifetime = isLifetimeActive(cfg);

        int setW = Math.min(360, field_22789 - 40);
        // Lifetime users get a shorter card because the license key row is left out.
        int setH = lifetime ? 232 : 254;
        int setX = (field_22789 - setW) / 2;
        int setY = Math.max(20, (field_22790 - setH) / 2);
        McTheme.drawRaisedPanel(g, setX, setY, setW, setH, 0xFF09090B);
        g.method_25294(setX + 1, setY + 1, setX + setW - 1, setY + 3, McTheme.TEXT_WHITE);

        g.method_51433(field_22793, "Settings", setX + 14, setY + 11, McTheme.TEXT_WHITE, true);
        String status = coach.getStatusLabel(cfg);
        g.method_51433(field_22793, status, setX + setW - field_22793.method_1727(status) - 14, setY + 11, McTheme.TEXT_WHITE, false);

        int curY = setY + 32;
        if (!lifetime) {
            g.method_51433(field_22793, "License Key", setX + 14, curY, McTheme.TEXT_MUTED, false);
            curY += 12;
            if (licenseKeyInput != null) {
                // The key box is moved into the card on every frame, so its position follows the
                // actual card size.
                licenseKeyInput.method_48229(setX + 14, curY);
                licenseKeyInput.method_25358(setW - 28);
            }
            curY += 24;
        }

        int usageH = 44;
        McTheme.drawInsetSlot(g, setX + 14, curY, setW - 28, usageH, McTheme.BTN_BG);
        int limit = coach.getLastMonthlyLimit();
        // When the service reports no limit, the plan's default is used: 500k for lifetime, 250k
        // for paid and 25k for an active trial. Otherwise the limit is 0 and the bar is replaced
        // by a plan summary line.
        if (limit <= 0) limit = lifetime ? 500_000 : (cfg.hasPaidLicense() ? 250_000 : (cfg.isTrialActive() ? 25_000 : 0));
        int used = Math.max(0, coach.getLastTokensUsed());
        String tierTitle = lifetime ? "Lifetime Usage"
                : (cfg.hasPaidLicense() ? "Pro Monthly Usage"
                : (cfg.isTrialActive() ? "Free Trial Usage" : "Usage Limits"));
        g.method_51433(field_22793, tierTitle, setX + 22, curY + 7, McTheme.TEXT_WHITE, false);
        if (limit > 0) {
            String capLbl = formatTokens(used) + " / " + formatTokens(limit);
            g.method_51433(field_22793, capLbl, setX + setW - 22 - field_22793.method_1727(capLbl), curY + 7, McTheme.TEXT_LIGHT, false);
            // Usage is capped at 100% for the bar. 12,345 of 25,000 tokens shows "12.3k / 25.0k"
            // and a bar about 49% full.
            double pct = Math.min(100.0, used * 100.0 / limit);
            McTheme.drawProgressBar(g, setX + 22, curY + 21, setW - 44, 6, pct, McTheme.TEXT_WHITE);
            String subLbl = lifetime ? "Resets monthly · 500k fair-use allowance"
                    : (cfg.hasPaidLicense() ? "Resets monthly · 250k tokens/month"
                    : "3-day trial · 25k token allowance");
            g.method_51433(field_22793, subLbl, setX + 22, curY + 31, McTheme.TEXT_DIM, false);
        } else {
            g.method_51433(field_22793, "Pro: 250k/mo  ·  Lifetime: 500k/mo", setX + 22, curY + 22, McTheme.TEXT_MUTED, false);
        }
        curY += usageH + 10;

        int halfW = (setW - 34) / 2;
        class_304 openKey = SolvoVanClient.getOpenReviewKey();
        class_304 splitKey = SolvoVanClient.getSplitFightKey();

        // The button for the binding being changed shows the prompt; the other shows its current
        // key, or ';' and ''' when no binding object is available.
        String openLbl = (rebindingKey != null && rebindingKey == openKey) ? "> Press a key... <"
                : "Open Key: " + (openKey != null ? openKey.method_16007().getString() : ";");
        drawMinimalButton(g, setX + 14, curY, halfW, 18, openLbl, mouseX, mouseY, rebindingKey == openKey, McTheme.TEXT_WHITE,
                () -> rebindingKey = (rebindingKey == openKey) ? null : openKey);
        String splitLbl = (rebindingKey != null && rebindingKey == splitKey) ? "> Press a key... <"
                : "Split Key: " + (splitKey != null ? splitKey.method_16007().getString() : "'");
        drawMinimalButton(g, setX + 20 + halfW, curY, halfW, 18, splitLbl, mouseX, mouseY, rebindingKey == splitKey, McTheme.TEXT_WHITE,
                () -> rebindingKey = (rebindingKey == splitKey) ? null : splitKey);
        curY += 24;

        // Toggles are written to the config and saved immediately, without waiting for Save &
        // Close.
        drawMinimalButton(g, setX + 14, curY, halfW, 18, "Mob Test: " + (cfg.trackMobsForTesting ? "ON" : "OFF"),
                mouseX, mouseY, cfg.trackMobsForTesting, McTheme.TEXT_WHITE, () -> { cfg.trackMobsForTesting = !cfg.trackMobsForTesting; cfg.save(); });
        drawMinimalButton(g, setX + 20 + halfW, curY, halfW, 18, "Idle End: " + cfg.autoEndSeconds + "s",
                mouseX, mouseY, false, McTheme.TEXT_WHITE, () -> {
                    // Cycles 30 → 45 → 90 → 30; any other stored value restarts at 30.
                    cfg.autoEndSeconds = switch (cfg.autoEndSeconds) { case 30 -> 45; case 45 -> 90; default -> 30; };
                    cfg.save();
                });
        curY += 24;
        drawMinimalButton(g, setX + 14, curY, halfW, 18, "Chat Notice: " + (cfg.showSaveNotice ? "ON" : "OFF"),
                mouseX, mouseY, cfg.showSaveNotice, McTheme.TEXT_WHITE, () -> { cfg.showSaveNotice = !cfg.showSaveNotice; cfg.save(); });
        drawMinimalButton(g, setX + 20 + halfW, curY, halfW, 18, "+ Sample Game",
                mouseX, mouseY, false, McTheme.TEXT_WHITE, () -> {
                    FightRecord sample = SolvoVanClient.getStorage().createSampleMatch();
                    opponentFilter = null;
                    refreshMatches(false);
                    selectedMatch = sample;
                    // Adding a sample also closes settings so the newly selected sample is in
                    // view.
                    showSettings = false;
                    updateWidgetVisibility();
                });
        curY += 26;
        drawMinimalButton(g, setX + 14, curY, setW - 28, 20, "Save & Close", mouseX, mouseY, true, McTheme.TEXT_WHITE, () -> {
            // Lifetime users have no key box, so their stored key is left untouched.
            if (!lifetime && licenseKeyInput != null) {
                cfg.licenseKey = licenseKeyInput.method_1882().trim();
            }
            cfg.save();
            // The whitelist cache is dropped and checked again in the background so that a new key
            // or account is picked up. Usage is refreshed for the next time the modal opens.
            SolvoVanClient.getCoachService().invalidateWhitelistCache();
            String mcUser = GeminiCoachService.getCurrentMcUsername();
            if (!mcUser.isEmpty()) {
                SolvoVanClient.getCoachService().checkWhitelistAsync(cfg, mcUser)
                        .thenAccept(hit -> class_310.method_1551().execute(this::updateWidgetVisibility));
            }
            SolvoVanClient.getCoachService().refreshUsageAsync(cfg);
            rebindingKey = null;
            showSettings = false;
            updateWidgetVisibility();
        });
        g.method_51433(field_22793, "coachsite.example", setX + 14, curY + 26, McTheme.TEXT_DIM, false);
    }

    private static String formatTokens(int n) {
        // Values from 1000 up are shown in thousands with one decimal: 25000 gives "25.0k" and
        // 1500 gives "1.5k"; 999 stays "999".
        if (n >= 1000) return String.format(Locale.ROOT, "%.1fk", n / 1000.0);
        return String.valueOf(n);
    }

    private void renderLifetimeCongratsOverlay(class_332 g, int mouseX, int mouseY) {
        // Like the settings modal, it clears the click boxes beneath it so only Continue works
        // while it shows.
        hitBoxes.clear();
        g.method_25294(0, 0, field_22789, field_22790, 0xCC06080D);

        int cardW = Math.min(350, field_22789 - 36);
        int cardH = 144;
        int cardX = (field_22789 - cardW) / 2;
        int cardY = Math.max(24, (field_22790 - cardH) / 2);
        McTheme.drawRaisedPanel(g, cardX, cardY, cardW, cardH, 0xFF09090B);
        g.method_25294(cardX + 1, cardY + 1, cardX + cardW - 1, cardY + 3, McTheme.TEXT_WHITE);

        McTheme.drawTempoLogo(g, cardX + 16, cardY + 15);
        g.method_51433(field_22793, "TEMPO", cardX + 34, cardY + 16, McTheme.TEXT_LIGHT, false);
        g.method_51433(field_22793, "LIFETIME", cardX + cardW - field_22793.method_1727("LIFETIME") - 16, cardY + 16, McTheme.TEXT_WHITE, true);

        g.method_51433(field_22793, "Congrats, you have Lifetime access!", cardX + 18, cardY + 46, McTheme.TEXT_WHITE, true);
        g.method_51433(field_22793,
                field_22793.method_27523("Your account is whitelisted. AI reviews and", cardW - 36),
                cardX + 18, cardY + 64, McTheme.TEXT_LIGHT, false);
        g.method_51433(field_22793,
                field_22793.method_27523("post-duel Q&A are unlocked forever.", cardW - 36),
                cardX + 18, cardY + 76, McTheme.TEXT_LIGHT, false);

        drawMinimalButton(g, cardX + 18, cardY + 102, cardW - 36, 22, "Continue", mouseX, mouseY, true, McTheme.TEXT_WHITE, () -> {
            // Saving seenLifetimeWelcome keeps the card from coming back on later openings.
            ModConfig cfg = SolvoVanClient.getConfig();
            if (cfg != null) {
                cfg.seenLifetimeWelcome = true;
                cfg.save();
            }
            updateWidgetVisibility();
        });
    }

    private void renderActivationOverlay(class_332 g, int mouseX, int mouseY) {
        hitBoxes.clear();
        g.method_25294(0, 0, field_22789, field_22790, 0xCC06080D);

        int cardW = Math.min(390, field_22789 - 36);
        int cardH = 196;
        int cardX = (field_22789 - cardW) / 2;
        int cardY = Math.max(24, (field_22790 - cardH) / 2);
        McTheme.drawRaisedPanel(g, cardX, cardY, cardW, cardH, 0xFF09090B);
        g.method_25294(cardX + 1, cardY + 1, cardX + cardW - 1, cardY + 3, McTheme.TEXT_WHITE);

        ModConfig cfg = SolvoVanClient.getConfig();
        // An expired trial gets the key-entry variant of the card; otherwise the trial offer is
        // shown.
        boolean expired = cfg.isTrialExpired();
        McTheme.drawTempoLogo(g, cardX + 16, cardY + 14);
        g.method_51433(field_22793, "TEMPO Pro", cardX + 34, cardY + 15, McTheme.TEXT_WHITE, true);
        g.method_51433(field_22793, "coachsite.example", cardX + cardW - field_22793.method_1727("coachsite.example") - 16, cardY + 15, McTheme.TEXT_WHITE, false);

        String headline = expired ? "Your 3-day free trial has ended" : "Start your 3-day free trial";
        g.method_51433(field_22793, headline, cardX + 18, cardY + 42, McTheme.TEXT_WHITE, true);
        String line1 = expired
                ? "Local match stats stay free forever. Enter a license key to"
                : "Get AI match breakdowns, SpearMace stun slam feedback, and";
        String line2 = expired
                ? "unlock AI Coach reviews and post-duel Q&A."
                : "post-duel Q&A for 3 days free — no card required.";
        g.method_51433(field_22793, field_22793.method_27523(line1, cardW - 36), cardX + 18, cardY + 58, McTheme.TEXT_LIGHT, false);
        g.method_51433(field_22793, field_22793.method_27523(line2, cardW - 36), cardX + 18, cardY + 70, McTheme.TEXT_LIGHT, false);

        // The last trial failure message appears between the text and the buttons.
        if (!trialStatusMsg.isEmpty()) {
            g.method_51433(field_22793, field_22793.method_27523(trialStatusMsg, cardW - 36), cardX + 18, cardY + 88, McTheme.REDSTONE, false);
        }

        int btnY = cardY + 106;
        if (!expired) {
            drawMinimalButton(g, cardX + 18, btnY, cardW - 36, 22,
                    trialLoading ? "Activating 3-day free trial..." : "Start 3-Day Free Trial",
                    mouseX, mouseY, true, McTheme.TEXT_WHITE, () -> { if (!trialLoading) activateFreeTrial(); });
            drawMinimalButton(g, cardX + 18, btnY + 28, cardW - 36, 20,
                    "I already have a License Key", mouseX, mouseY, false, McTheme.TEXT_LIGHT, () -> {
                        // Dismisses the overlay for this screen and opens settings so the key can
                        // be typed at once.
                        dismissedWelcome = true;
                        showSettings = true;
                        updateWidgetVisibility();
                    });
        } else {
            drawMinimalButton(g, cardX + 18, btnY, cardW - 36, 22,
                    "Enter License Key (coachsite.example)",
                    mouseX, mouseY, true, McTheme.TEXT_WHITE, () -> {
                        dismissedWelcome = true;
                        showSettings = true;
                        updateWidgetVisibility();
                    });
        }

        // The skip link is hit-tested by its own rectangle, not through drawTextLink, and only
        // hides the overlay; the coach section still shows the activation prompt.
        String skipLbl = "Continue with free local stats only";
        int skipW = field_22793.method_1727(skipLbl) + 12;
        int skipX = cardX + (cardW - skipW) / 2;
        int skipY = cardY + cardH - 24;
        boolean skipHover = mouseX >= skipX && mouseX < skipX + skipW && mouseY >= skipY && mouseY < skipY + 14;
        g.method_51433(field_22793, skipLbl, skipX + 6, skipY + 3, skipHover ? McTheme.TEXT_WHITE : McTheme.TEXT_MUTED, false);
        hitBoxes.add(new HitBox(skipX, skipY, skipW, 14, () -> {
            dismissedWelcome = true;
            updateWidgetVisibility();
        }));
    }

    private void activateFreeTrial() {
        ModConfig cfg = SolvoVanClient.getConfig();
        // Ignored without a config or while a request is pending; any previous failure message is
        // cleared before trying again.
        if (cfg == null || trialLoading) return;
        trialLoading = true;
        trialStatusMsg = "";
        SolvoVanClient.getCoachService().startFreeTrial(cfg)
                .thenAccept(res -> class_310.method_1551().execute(() -> {
                    trialLoading = false;
                    if (res.success()) {
                        // On success the returned key is stored together with the start time, the
                        // config is saved, and the key box is filled in so settings show the new
                        // key.
                        cfg.licenseKey = res.licenseKey();
                        cfg.trialStartedAtEpochMs = System.currentTimeMillis();
                        cfg.save();
                        if (licenseKeyInput != null) licenseKeyInput.method_1852(cfg.licenseKey);
                        dismissedWelcome = true;
                        trialStatusMsg = "";
                        updateWidgetVisibility();
                    } else {
                        // On failure the service's message is shown and the overlay stays up for
                        // another try.
                        trialStatusMsg = res.message();
                    }
                }));
    }

    private static String niceResult(FightResult res) {
        // A null result is labelled Ended, like an ENDED result.
        if (res == null) return "Ended";
        return switch (res) {
            case WIN -> "Win";
            case LOSS -> "Loss";
            case DRAW -> "Draw";
            case LIVE -> "Live";
            case ENDED -> "Ended";
        };
    }

    private void drawTextLink(class_332 g, int x, int y, int w, int h, String label, int mouseX, int mouseY, int color, int hoverColor, Runnable onClick) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int tw = field_22793.method_1727(label);
        // Text is centered in the box. For 8-pixel-tall text in a 16-tall box the y offset is
        // (16-8)/2+1 = 5.
        g.method_51433(field_22793, label, x + (w - tw) / 2, y + (h - 8) / 2 + 1, hovered ? hoverColor : color, false);
        hitBoxes.add(new HitBox(x, y, w, h, onClick));
    }

    private void drawMinimalButton(class_332 g, int x, int y, int w, int h, String label, int mouseX, int mouseY, boolean active, int accent, Runnable onClick) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Active buttons are drawn inverted, with a light fill and dark text; inactive ones use a
        // dark fill that lightens on hover.
        int bg = active ? (hovered ? 0xFFE4E4E7 : McTheme.TEXT_WHITE) : (hovered ? 0xFF1A1A20 : 0xFF111115);
        int border = active ? McTheme.TEXT_WHITE : (hovered ? 0xFF4A4A55 : 0xFF24242C);
        g.method_25294(x, y, x + w, y + h, bg);
        g.method_73198(x, y, w, h, border);
        int textCol = active ? McTheme.CANVAS_TOP : (hovered ? McTheme.TEXT_WHITE : McTheme.TEXT_LIGHT);
        // Labels are trimmed to the button width minus 8 pixels, never below 8, so long text
        // cannot spill over the border.
        String trimmed = field_22793.method_27523(label, Math.max(8, w - 8));
        g.method_51433(field_22793, trimmed, x + (w - field_22793.method_1727(trimmed)) / 2, y + (h - 8) / 2 + 1, textCol, false);
        hitBoxes.add(new HitBox(x, y, w, h, onClick));
    }

    /**
     * Draws a labelled inset card with key/value metric rows.
     */
    private int drawSectionBox(class_332 g, int x, int y, int w, String title, int accent, String[][] rows) {
        // The card is 26 pixels of header plus 14 per row, so a 10-row card is 166 tall. The
        // returned bottom edge lets callers stack the next block.
        int h = 26 + rows.length * 14;
        McTheme.drawInsetSlot(g, x, y, w, h, McTheme.BTN_BG);
        g.method_51433(field_22793, field_22793.method_27523(title, w - 18), x + 10, y + 8, McTheme.TEXT_WHITE, true);
        int ry = y + 23;
        for (String[] row : rows) {
            // Labels get up to half the inner width. Values get whatever is left after the trimmed
            // label plus 6 pixels, with a 30-pixel minimum, and are right-aligned; a null value
            // shows a dash.
            int labelMaxW = Math.max(40, (w - 24) / 2);
            String lbl = field_22793.method_27523(row[0], labelMaxW);
            g.method_51433(field_22793, lbl, x + 10, ry, McTheme.TEXT_MUTED, false);
            String rawVal = row[1] != null ? row[1] : "—";
            int valMaxW = Math.max(30, w - 24 - field_22793.method_1727(lbl) - 6);
            String val = field_22793.method_27523(rawVal, valMaxW);
            g.method_51433(field_22793, val, x + w - field_22793.method_1727(val) - 10, ry, McTheme.TEXT_WHITE, false);
            ry += 14;
        }
        return y + h;
    }

    private void drawScrollbar(class_332 g, int x, int y, int h, int scroll, int maxScroll) {
        g.method_25294(x, y, x + 3, y + h, 0x22FFFFFF);
        // The thumb is sized by the visible share with an 18-pixel minimum. For h=170 and
        // maxScroll=220, the thumb is 170*170/390 = 74 pixels, and at scroll 110 it sits
        // round(96*0.5) = 48 pixels down.
        int thumbH = Math.max(18, h * h / (h + maxScroll));
        int thumbY = y + (int) Math.round((h - thumbH) * (double) scroll / Math.max(1, maxScroll));
        g.method_25294(x, thumbY, x + 3, thumbY + thumbH, 0x99FFFFFF);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // The superclass gets the click first, so the widgets added in method_25426 handle their
        // own clicks before any drawn control.
        if (super.method_25402(event, doubleClick)) return true;
        // Only button 0 reaches the hit boxes; other buttons fall through and return false.
        if (event.method_74245() == 0) {
            // Boxes are tested newest first, so a control drawn later over an earlier one receives
            // the click, and at most one action runs per click.
            for (int i = hitBoxes.size() - 1; i >= 0; i--) {
                HitBox hb = hitBoxes.get(i);
                if (hb.contains(event.comp_4798(), event.comp_4799())) {
                    hb.action().run();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // While settings or an overlay is up, scrolling is consumed and nothing underneath moves.
        if (showSettings || shouldShowLifetimeCongrats()
                || (!dismissedWelcome && needsActivationPrompt())) return true;
        // One scroll step moves 26 pixels, upward for positive scrollY. A tiny nonzero step that
        // rounds to 0 still moves 16 pixels in its direction.
        int delta = (int) Math.round(-scrollY * 26);
        if (delta == 0 && scrollY != 0) delta = scrollY > 0 ? -16 : 16;

        // Pointer position picks the target: the sidebar first, then the overview page or the data
        // view to its right. The top bar passes to the superclass.
        if (mouseX >= 0 && mouseX < sideW && mouseY >= topBarH) {
            sidebarScroll = Math.max(0, Math.min(sidebarMaxScroll, sidebarScroll + delta));
            return true;
        }
        if (activeTab == ReviewTab.OVERVIEW && mouseX >= contentX && mouseY >= topBarH) {
            if (bulletsMaxScroll > 0) bulletsScroll = Math.max(0, Math.min(bulletsMaxScroll, bulletsScroll + delta));
            return true;
        }
        if (activeTab == ReviewTab.DATA && mouseX >= contentX && mouseY >= topBarH) {
            dataScroll = Math.max(0, Math.min(dataMaxScroll, dataScroll + delta));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();

        // Settings key rebinding takes priority so users can still remap keys. 256 = Escape.
        if (showSettings && rebindingKey != null) {
            // While a rebind is waiting, Escape cancels it; any other key becomes the new binding.
            // Either way the press is consumed, so it cannot also close the screen.
            if (key == 256) {
                rebindingKey = null;
                return true;
            } else {
                // The pressed code is converted and applied to the waiting binding, and the two
                // calls that follow are made before rebind mode ends.
                rebindingKey.method_1422(class_3675.class_307.field_1668.method_1447(key));
                class_304.method_1426();
                class_310.method_1551().field_1690.method_1640();
                rebindingKey = null;
                return true;
            }
        }

        // Enter / keypad Enter sends the coach chat message when the input is focused or has text.
        if ((key == 257 || key == 335)
                && coachInput != null
                && coachInput.field_22764
                && (coachInput.method_25370() || !coachInput.method_1882().trim().isEmpty())) {
            sendChatQuestion();
            return true;
        }

        // Escape closes the top layer first: settings, then the lifetime card (which is marked
        // seen), then the activation overlay. Only when none of these is showing does it close the
        // screen.
        if (key == 256) {
            if (showSettings) {
                rebindingKey = null;
                showSettings = false;
                updateWidgetVisibility();
                return true;
            }
            if (shouldShowLifetimeCongrats()) {
                ModConfig cfg = SolvoVanClient.getConfig();
                if (cfg != null) {
                    cfg.seenLifetimeWelcome = true;
                    cfg.save();
                }
                updateWidgetVisibility();
                return true;
            }
            if (!dismissedWelcome && needsActivationPrompt()) {
                dismissedWelcome = true;
                updateWidgetVisibility();
                return true;
            }
            method_25419();
            return true;
        }

        // Keys go to the superclass while a text box is focused, which is why arrow scrolling and
        // the open key are checked after this. Typing ';' into a question does not close the
        // screen.
        if (anyEditBoxFocused()) return super.method_25404(event);

        // Arrow keys (264 down, 265 up) / page keys (267 down, 266 up) scroll the main content area even without hovering it.
        if (!showSettings && (key == 264 || key == 265 || key == 267 || key == 266)) {
            // Arrows move 28 pixels and page keys move 90. The up keys move backwards, and the
            // result is clamped like mouse scrolling.
            int step = (key == 267 || key == 266) ? 90 : 28;
            if (key == 265 || key == 266) step = -step;
            if (activeTab == ReviewTab.OVERVIEW) {
                if (bulletsMaxScroll > 0) bulletsScroll = Math.max(0, Math.min(bulletsMaxScroll, bulletsScroll + step));
            } else {
                dataScroll = Math.max(0, Math.min(dataMaxScroll, dataScroll + step));
            }
            return true;
        }

        // The open key also closes the screen; falls back to ';' (59) when no binding is available.
        class_304 openKey = SolvoVanClient.getOpenReviewKey();
        // Uses the configured binding when one exists; otherwise ';' (59) closes the screen.
        boolean isOpenKey = openKey != null
                ? openKey.method_1417(event)
                : (key == 59);

        if (isOpenKey) {
            method_25419();
            return true;
        }

        return super.method_25404(event);
    }

    private boolean anyEditBoxFocused() {
        // A text box counts only when it is also visible, so a hidden but focused box does not
        // swallow keys.
        if (coachInput != null && coachInput.field_22764 && coachInput.method_25370()) return true;
        if (licenseKeyInput != null && licenseKeyInput.field_22764 && licenseKeyInput.method_25370()) return true;
        return false;
    }

    /**
     * Closing hands control back to the screen that opened this one rather than closing all
     * screens.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
}
