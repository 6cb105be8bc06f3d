/*
 * Lists the fight categories. Each has a display name, a short badge, a color int, an icon item id
 * and an ideal range given as a minimum and a maximum. The getters only expose these constants;
 * nothing here decides which mode a fight belongs to.
 */
package com.solvovan.model;

/** Every PvP category PvP Review understands. */
public enum PvPMode {
    SPEARMACE("SpearMace", "SPMC", 0xFF55FFFF, "minecraft:netherite_spear", 2.55D, 4.45D),
    CRYSTAL("Crystal", "CPVP", 0xFFFF55FF, "minecraft:end_crystal", 2.40D, 4.80D),
    /**
     * Both cart modes share one icon item id, as do NETHPOT and DIAPOT, so the icon alone does not
     * identify a mode.
     */
    CART_HT("HT Cart", "HTCT", 0xFFFF5555, "minecraft:tnt_minecart", 2.50D, 4.50D),
    CART_LT("LT Cart", "LTCT", 0xFFFFAA00, "minecraft:tnt_minecart", 2.40D, 4.20D),
    NETHPOT("NethPot", "NPOT", 0xFFAA00AA, "minecraft:splash_potion", 2.40D, 3.05D),
    DIAPOT("DiaPot", "DPOT", 0xFF55AAFF, "minecraft:splash_potion", 2.40D, 3.05D),
    AXE("Axe", "AXE", 0xFFAAAAAA, "minecraft:diamond_axe", 2.30D, 3.05D),
    UHC("UHC", "UHC", 0xFFFFFF55, "minecraft:golden_apple", 2.40D, 3.15D),
    SWORD("Sword", "SWRD", 0xFF55FF55, "minecraft:diamond_sword", 2.45D, 3.05D),
    SMP("SMP", "SMP", 0xFF00AAAA, "minecraft:ender_pearl", 2.40D, 3.25D),
    /**
     * DUEL is the mode a new FightRecord starts with.
     */
    DUEL("Duel", "DUEL", 0xFFE0E0E0, "minecraft:iron_sword", 2.40D, 3.10D);

    private final String displayName;
    private final String badge;
    private final int color;
    private final String iconItemId;
    /**
     * Each minimum is below its maximum. CRYSTAL has the widest span, 2.40 to 4.80, while NETHPOT,
     * DIAPOT, AXE and SWORD all cap at 3.05.
     */
    private final double idealMinRange;
    private final double idealMaxRange;

    PvPMode(String displayName, String badge, int color, String iconItemId, double idealMinRange, double idealMaxRange) {
        this.displayName = displayName;
        this.badge = badge;
        this.color = color;
        this.iconItemId = iconItemId;
        this.idealMinRange = idealMinRange;
        this.idealMaxRange = idealMaxRange;
    }

    public String getDisplayName() { return displayName; }
    public String getBadge() { return badge; }
    public int getColor() { return color; }
    public String getIconItemId() { return iconItemId; }
    public double getIdealMinRange() { return idealMinRange; }
    public double getIdealMaxRange() { return idealMaxRange; }
}
