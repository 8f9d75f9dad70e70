// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance.
package net.minecraft.world.effect;

/** One status effect of a potion; it carries nothing here. */
public class MobEffectInstance {
}
