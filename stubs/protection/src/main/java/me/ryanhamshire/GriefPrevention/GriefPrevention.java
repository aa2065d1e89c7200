// Stand-in for GriefPrevention's API (not the real plugin): at most one claim, found by location.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class GriefPrevention {
    private static final GriefPrevention INSTANCE = new GriefPrevention();
    private static Claim claim;

    public final DataStore dataStore = new DataStore();

    /** Test side: a claim from its lowest corner to its highest, where only the owner and trusted players may break. */
    public static void setClaim(Block from, Block to, Player... ownerAndTrusted) {
        claim = new Claim(from, to, ownerAndTrusted);
    }

    public static GriefPrevention instance() {
        return INSTANCE;
    }

    public static final class DataStore {
        /** The claim at the location, or null; ignoreHeight and the cached claim are not looked at. */
        public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cached) {
            return claim != null && claim.covers(location) ? claim : null;
        }
    }
}
