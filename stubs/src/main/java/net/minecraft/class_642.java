/* Stand-in for the game's server list entry (ServerInfo): the server's address. */
package net.minecraft;

public class class_642 {
    public String field_3761;
}
