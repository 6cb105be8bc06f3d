/* Stand-in for OneConfig's tree of a config's options, handed to the config once it is loaded. */
package org.polyfrost.oneconfig.api.config.v1;

public class Tree {
}
