// Stand-in for the Paper server API (not the real server): the entity types the stand-in spawns.
package org.bukkit.entity;

public enum EntityType {
    /**
     * Only these four types exist here; the server has every entity type.
     */
    FALLING_BLOCK(FallingBlock.class), BLOCK_DISPLAY(BlockDisplay.class), ITEM(Item.class), PLAYER(Player.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
