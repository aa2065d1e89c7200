// Stand-in for the Paper server API (not the real server): a falling block. Each tick gravity pulls it
// (-0.04) and it moves by its velocity; on reaching the top of a solid block it lands and is gone.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class FallingBlock extends Entity {
    private BlockData blockData = Material.STONE.createBlockData();
    private boolean dropItem = true;

    public FallingBlock(World world, Location location) {
        super(world, location);
    }

    public BlockData getBlockData() {
        return blockData.clone();
    }

    public void setBlockData(BlockData blockData) {
        this.blockData = blockData.clone();
    }

    public boolean getDropItem() {
        return dropItem;
    }

    public void setDropItem(boolean dropItem) {
        this.dropItem = dropItem;
    }

    @Override
    public void tick() {
        super.tick();
        if (onGround) return;
        velocity.setY(velocity.getY() - 0.04);
        Location next = location.clone().add(velocity);
        if (velocity.getY() < 0 && next.getBlock().getType().isSolid()) {
            location = new Location(world, next.getX(), next.getBlockY() + 1, next.getZ());
            // As in the game, it turns into its block where it stops, in its own tick; where that spot
            // is taken it breaks, dropping itself only when it may.
            if (location.getBlock().getType().isAir()) {
                // The block is placed without the EntityChangeBlockEvent the server fires, so no
                // listener can cancel the landing.
                location.getBlock().setBlockData(blockData);
            } else if (dropItem) {
                world.dropItemNaturally(location, new ItemStack(blockData.getMaterial()));
            }
            remove();
            return;
        } else if (next.getY() < world.getMinHeight() - 64) {
            remove();
        }
        location = next;
        velocity.multiply(0.98);
    }
}
