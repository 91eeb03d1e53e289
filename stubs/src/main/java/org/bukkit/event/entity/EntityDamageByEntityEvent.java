// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) {
        super(entity);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
