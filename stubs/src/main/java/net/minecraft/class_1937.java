/* Stand-in for the game's level (World): whether it is the client's copy, and entity lookup by id. */
package net.minecraft;

public abstract class class_1937 {
    private final boolean client;

    protected class_1937(boolean client) {
        this.client = client;
    }

    public boolean method_8608() {
        return client;
    }

    public abstract class_1297 method_8469(int id);
}
