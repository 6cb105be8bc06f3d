/*
 * Sets up the mod when the client starts: it loads the config from the loader's config directory,
 * builds the storage, tracker and coach service, and exposes them to other code through static
 * getters. After setup, a single end-of-tick handler passes every client tick to the tracker and
 * then handles the two registered keys. The item-use, block-use and game-message callbacks forward
 * events to the same tracker. The static fields stay null until onInitializeClient has run.
 */
package com.solvovan;

import com.solvovan.coach.GeminiCoachService;
import com.solvovan.config.ModConfig;
import com.solvovan.storage.FightStorage;
import com.solvovan.tracker.CombatTracker;
import com.solvovan.ui.SolvoVanScreen;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolvoVanClient implements ClientModInitializer {
    public static final String MOD_ID = "solvovan";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * One instance of each, shared across the client through the getters below and assigned only
     * in onInitializeClient.
     */
    private static ModConfig config;
    private static FightStorage storage;
    private static CombatTracker tracker;
    private static GeminiCoachService coachService;

    private static class_304 openReviewKey;
    private static class_304 splitFightKey;

    @Override
    public void onInitializeClient() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        // The config is loaded first because the storage reads maxSavedMatches from it and the
        // tracker keeps a reference to it.
        config = ModConfig.load(configDir);

        storage = new FightStorage(configDir, config.maxSavedMatches);
        // The tracker gets the same storage instance that getStorage returns, so fights it records
        // end up in the shared store.
        tracker = new CombatTracker(config, storage);
        coachService = new GeminiCoachService();

        // Background whitelist check on startup
        String initialUser = GeminiCoachService.getCurrentMcUsername();
        // The whitelist check is skipped when the current username is empty, and it runs
        // asynchronously so startup does not wait on it.
        if (!initialUser.isEmpty()) {
            coachService.checkWhitelistAsync(config, initialUser);
        }

        // Register Keybindings
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, "main"));
        // Both keys share one category built from MOD_ID and "main", and both are registered
        // through KeyBindingHelper.
        openReviewKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.solvovan.open_review",
                class_3675.class_307.field_1668,
                59, // Default to semicolon ';' key
                category
        ));

        splitFightKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.solvovan.split_match",
                class_3675.class_307.field_1668,
                39, // Default to single apostrophe ' key
                category
        ));

        // Client Tick Event Loop
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // First let the CombatTracker poll raw metrics
            tracker.onClientTick(client);

            // Handle Keybindings
            while (openReviewKey.method_1436()) {
                // Only open cockpit if we aren't already in it
                if (!(client.field_1755 instanceof SolvoVanScreen)) {
                    // The key works as a toggle: the current screen in field_1755 is passed to the
                    // new review screen, and pressing again while it is shown sets the screen to
                    // null.
                    client.method_1507(new SolvoVanScreen(client.field_1755));
                } else {
                    client.method_1507(null); // Toggles off
                }
            }

            while (splitFightKey.method_1436()) {
                // The confirmation appears only when manualSplitFight reports true and field_1724
                // is non-null, so a refused split shows nothing.
                if (tracker.manualSplitFight(client)) {
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470("§8[§bPvP Tempo§8] §aCurrent match saved & split."), false);
                    }
                }
            }
        });

        // Track item and block use by the local player
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Only calls where method_8608 is true and the player is the client's own field_1724
            // reach the tracker, so use by other player objects is ignored.
            if (world.method_8608() && player == class_310.method_1551().field_1724) {
                tracker.onItemUse(class_310.method_1551(), player.method_5998(hand));
            }
            // The same value is returned whether or not the tracker ran, so tracking never changes
            // the callback's result.
            return class_1269.field_5811;
        });

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.method_8608() && player == class_310.method_1551().field_1724) {
                tracker.onBlockPlaceUse(class_310.method_1551(), player.method_5998(hand));
            }
            return class_1269.field_5811;
        });

        // Chat message receiving registration
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // This guards against messages with no content and against messages that arrive while
            // tracker is still unassigned.
            if (message != null && tracker != null) {
                tracker.onGameMessage(class_310.method_1551(), message.getString());
            }
        });

        LOGGER.info("PvP Review initialized! Press ';' in-game to open fight analytics & Gemini Coach.");
    }

    // Getters
    public static ModConfig getConfig() {
        return config;
    }

    public static FightStorage getStorage() {
        return storage;
    }

    public static CombatTracker getTracker() {
        return tracker;
    }

    public static GeminiCoachService getCoachService() {
        return coachService;
    }

    public static class_304 getOpenReviewKey() {
        return openReviewKey;
    }
    
    public static class_304 getSplitFightKey() {
        return splitFightKey;
    }
}
