/*
 * Provides the shared look of the review screens: an ARGB color palette, drawing routines that
 * layer filled rectangles and borders on the draw context passed in, an item-icon lookup keyed by
 * a mode's icon id, and null-tolerant number and relative-time formatters. Nothing is stored
 * between calls, so every routine draws or formats only from its arguments and these constants.
 * The drawing routines paint back to front within one call, so later fills overwrite earlier ones:
 * background first, then borders or bevels, then text.
 */
package com.solvovan.ui;

import com.solvovan.model.PvPMode;

import java.util.Locale;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7923;

/**
 * Shared helpers: item icons per mode, the UI color palette, and small
 * pixel-art drawing routines (panels, slots, Minecraft-style buttons,
 * progress bars, badges, lines) plus number formatting.
 */
public final class McTheme {

    // ── Backdrop & panels ──────────────────────────────────────────────────
    public static final int BACKDROP        = 0xE6000000;
    /**
     * Colors are packed as 0xAARRGGBB, so a leading FF is fully opaque and the FA here lets a
     * little of whatever lies beneath show through.
     */
    public static final int PANEL_BG        = 0xFA09090B; // unselected tile / body surface
    public static final int PANEL_HEADER    = 0xFF050507; // title bar
    public static final int PANEL_BORDER_OUTER = 0xFF26262C; // outer rim
    public static final int PANEL_BEVEL_LIGHT  = 0xFF26262C;
    public static final int PANEL_BEVEL_DARK   = 0xFF141418;
    public static final int SLOT_BG         = 0xFF0A0A0D; // recessed icon well
    public static final int SLOT_BG_HOVER   = 0xFF121217;
    public static final int SLOT_BG_SELECTED = 0xFF15151B;
    public static final int SLOT_SHADOW     = 0xFF1E1E24;
    public static final int SLOT_HIGHLIGHT  = 0xFF1E1E24;
    public static final int BTN_BG          = 0xFF0E0E12; // button base
    public static final int BTN_HOVER       = 0xFF18181F; // hover
    public static final int BTN_ACTIVE      = 0xFF2A0D12; // active
    public static final int BTN_BEVEL_LIGHT = 0xFF2C2C34;
    public static final int BTN_BEVEL_DARK  = 0xFF18181E;

    // ── Canvas ─────────────────────────────────────────────────────────────
    public static final int CANVAS_TOP     = 0xFF08080A;
    public static final int CANVAS_BOTTOM  = 0xFF08080A;
    public static final int TOPBAR_BG      = 0xFF08080A;
    public static final int SIDEBAR_BG     = 0xFF08080A;
    public static final int DIVIDER        = 0xFF1F1F24;

    // ── Accents & text ─────────────────────────────────────────────────────
    public static final int ACCENT_RED        = 0xFFFFFFFF;
    public static final int ACCENT_RED_BRIGHT = 0xFFFFFFFF;
    public static final int GOOD_BLUE      = 0xFFFFFFFF;
    public static final int TEXT_WHITE     = 0xFFFFFFFF;
    public static final int TEXT_LIGHT     = 0xFFD4D4DC;
    public static final int TEXT_MUTED     = 0xFF8A8A96;
    public static final int TEXT_DIM       = 0xFF5A5A66;

    // Item-ish accents
    public static final int DIAMOND   = 0xFFFFFFFF;
    public static final int EMERALD   = 0xFFFFFFFF;
    public static final int REDSTONE  = 0xFFA1A1AA;
    public static final int GOLD      = 0xFFD4D4DC;
    public static final int YELLOW    = 0xFFFFFFFF;
    public static final int AMETHYST  = 0xFFD4D4DC;
    public static final int AQUA_DARK = 0xFF71717A;

    /**
     * Only static members exist, so the private constructor keeps the class from being created.
     */
    private McTheme() {}

    // ── Drawing routines ───────────────────────────────────────────────────

    /** Flat panel with a 1px border. */
    public static void drawRaisedPanel(class_332 g, int x, int y, int w, int h, int fill) {
        // Panels two pixels or less in either direction are skipped entirely, leaving nothing
        // drawn rather than a border with no inside.
        if (w <= 2 || h <= 2) return;
        g.method_25294(x, y, x + w, y + h, fill);
        g.method_73198(x, y, w, h, 0xFF26262E);
    }

    /** Flat fill with a darker 1px border. Used for stat tiles and slots. */
    public static void drawInsetSlot(class_332 g, int x, int y, int w, int h, int fill) {
        if (w <= 2 || h <= 2) return;
        g.method_25294(x, y, x + w, y + h, fill);
        g.method_73198(x, y, w, h, 0xFF1C1C22);
    }

    /**
     * Small two-tone pixel-art logo, about 10px tall; x/y are the top-left of the block.
     */
    public static void drawTempoLogo(class_332 g, int x, int y) {
        final int W = 0xFFFFFFFF; // white fill
        final int R = 0xFFA1A1AA; // grey second stroke
        // White crossbar, stem and foot.
        g.method_25294(x,     y,     x + 10, y + 2,  W);
        g.method_25294(x + 4, y + 3, x + 6,  y + 6,  W); // stem
        g.method_25294(x + 3, y + 6, x + 5,  y + 10, W); // foot
        // Grey stroke trailing down-left.
        g.method_25294(x + 11, y,     x + 13, y + 3, R);
        g.method_25294(x + 10, y + 3, x + 12, y + 7, R);
        g.method_25294(x + 9,  y + 7, x + 11, y + 10, R);
    }

    /**
     * Minecraft-style pixel-art button: square 1px border, a flat face, and a
     * single 1px bevel (light top/left, dark bottom/right). When active, the top
     * bevel edge takes the button's accent color.
     */
    public static void drawMcButton(class_332 g, class_327 font, int x, int y, int w, int h,
                                    String label, boolean hovered, boolean accent, int accentColor) {
        // Active wins over hovered, so an accented button keeps its active face even under the
        // cursor.
        int face = accent ? BTN_ACTIVE : (hovered ? BTN_HOVER : BTN_BG);

        // Border underlay, then the flat face inset by 1px.
        g.method_25294(x,         y,         x + w,     y + h,     PANEL_BORDER_OUTER);
        g.method_25294(x + 1,     y + 1,     x + w - 1, y + h - 1, face);           // flat fill

        // Bevel: light top/left, dark bottom/right; the top edge uses the accent when active.
        int bevelL = accent ? accentColor : BTN_BEVEL_LIGHT;
        g.method_25294(x + 1,     y + 1,     x + w - 1, y + 2,     bevelL);                       // light top
        g.method_25294(x + 1,     y + 1,     x + 2,     y + h - 1, BTN_BEVEL_LIGHT);              // light left
        g.method_25294(x + 1,     y + h - 2, x + w - 1, y + h - 1, BTN_BEVEL_DARK);               // dark bottom
        g.method_25294(x + w - 2, y + 1,     x + w - 1, y + h - 1, BTN_BEVEL_DARK);               // dark right

        int textColor = accent ? TEXT_WHITE : (hovered ? TEXT_WHITE : TEXT_LIGHT);
        // The label is trimmed to the button width minus 6px, but never below 8px, so very narrow
        // buttons still get a short fragment of text instead of none.
        String text = font.method_27523(label, Math.max(8, w - 6));
        int tw = font.method_1727(text);
        // Text is centered from its measured width, and vertically as if glyphs were 8px tall plus
        // a 1px nudge; for a 20px-high button the text starts at y + 7.
        g.method_51433(font, text, x + (w - tw) / 2, y + (h - 8) / 2 + 1, textColor, true);
    }

    /**
     * Solid-color progress bar on a recessed background; pct is clamped to 0..100.
     */
    public static void drawProgressBar(class_332 g, int x, int y, int w, int h, double pct, int fillColor) {
        drawInsetSlot(g, x, y, w, h, 0xFF0D0D11); // recessed bg
        // Out-of-range percentages are pinned, so -5 draws an empty bar and 150 draws a full one.
        double clamped = Math.max(0, Math.min(100, pct));
        // The fill spans the inner width inside the 1px border and is rounded; with w = 52 and pct
        // = 37.5, 50 * 37.5 / 100 = 18.75 rounds to 19px.
        int fillW = (int) Math.round((w - 2) * clamped / 100.0);
        if (fillW > 0) {
            g.method_25294(x + 1, y + 1, x + 1 + fillW, y + h - 1, fillColor); // flat fill
            // The sheen line is only added when the bar is at least 5px tall, leaving room for the
            // border and fill below it.
            if (h >= 5) g.method_25294(x + 1, y + 1, x + 1 + fillW, y + 2, 0x44FFFFFF); // 1px top sheen only
        }
    }

    /** Tiny square "badge" chip used for MODE / type tags. */
    public static void drawBadge(class_332 g, class_327 font, int x, int y, String text, int accent) {
        int w = font.method_1727(text) + 6;
        // The accent's alpha is replaced, giving a faint fill at 0x33 and a stronger border at
        // 0x99, while the text keeps the accent color unchanged.
        int color = accent & 0x00FFFFFF | 0x33000000; // translucent fill
        g.method_25294(x, y, x + w, y + 11, color);
        g.method_73198(x, y, w, 11, accent & 0x00FFFFFF | 0x99000000);
        g.method_51433(font, text, x + 3, y + 2, accent, true);
    }

    /** Chunky line drawn with a 2px square brush in a flat color. */
    public static void drawLine(class_332 g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        // The longer axis sets the number of steps, so each step moves at most one pixel on either
        // axis; a zero-length line still stamps a single 2px square.
        int steps = Math.max(dx, dy);
        if (steps == 0) {
            g.method_25294(x0, y0, x0 + 2, y0 + 2, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            // Positions come from integer interpolation that truncates; from (0,0) to (4,2) the
            // stamps land at (0,0), (1,0), (2,1), (3,1) and (4,2).
            int px = x0 + (x1 - x0) * i / steps;
            int py = y0 + (y1 - y0) * i / steps;
            g.method_25294(px, py, px + 2, py + 2, color);
        }
    }

    // ── Item icons per mode ────────────────────────────────────────────────

    /** The vanilla item icon for a mode, from its iconItemId. */
    public static class_1799 iconForMode(PvPMode mode) {
        // A null mode gets a fixed default stack instead of failing.
        if (mode == null) return new class_1799(class_1802.field_8371);
        class_2960 id = class_2960.method_12829(mode.getIconItemId());
        // An id that cannot be parsed, or that is not in the item registry, falls through to the
        // fallback stack below.
        if (id != null && class_7923.field_41178.method_10250(id)) {
            class_1792 item = class_7923.field_41178.method_63535(id);
            // A registered id that resolves to this particular item is also treated as unknown and
            // sent to the fallback.
            if (item != class_1802.field_8162) return new class_1799(item);
        }
        return new class_1799(class_1802.field_8802); // fallback for unknown ids
    }

    // ── Number formatting ──────────────────────────────────────────────────

    public static String fmtPct(Double v) { return v == null ? "—" : String.format(Locale.ROOT, "%.1f%%", v); }
    public static String fmtPct0(Double v) { return v == null ? "—" : String.format(Locale.ROOT, "%.0f%%", v); }
    public static String fmt1(Double v) { return v == null ? "—" : String.format(Locale.ROOT, "%.1f", v); }
    public static String fmt2(Double v) { return v == null ? "—" : String.format(Locale.ROOT, "%.2f", v); }
    public static String fmtMs(Double v) { return v == null ? "—" : String.format(Locale.ROOT, "%.0fms", v); }

    public static String fmtRelativeTime(long epochMs) {
        // Timestamps in the future are clamped to zero, so they read as "0s ago".
        long diffSec = Math.max(0, (System.currentTimeMillis() - epochMs) / 1000L);
        if (diffSec < 60) return diffSec + "s ago";
        long mins = diffSec / 60;
        if (mins < 60) return mins + "m ago";
        long hrs = mins / 60;
        if (hrs < 24) return hrs + "h ago";
        // Each unit is truncated, not rounded; 3700 seconds gives 61 minutes, then 1 hour, shown
        // as "1h ago", and 47 hours shows as "1d ago".
        return (hrs / 24) + "d ago";
    }
}
