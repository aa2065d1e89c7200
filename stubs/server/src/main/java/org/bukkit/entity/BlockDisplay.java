// Stand-in for the Paper server API (not the real server): a display entity that shows a block.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block = Material.AIR.createBlockData();

    public BlockDisplay(World world, Location location) {
        super(world, location);
    }

    public BlockData getBlock() {
        return block.clone();
    }

    public void setBlock(BlockData block) {
        this.block = block.clone();
    }
}
