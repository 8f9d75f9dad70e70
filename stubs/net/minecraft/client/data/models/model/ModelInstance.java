// Stand-in for Minecraft's net.minecraft.client.data.models.model.ModelInstance.
package net.minecraft.client.data.models.model;

import com.google.gson.JsonElement;

import java.util.function.Supplier;

/** A model file's JSON. */
@FunctionalInterface
public interface ModelInstance extends Supplier<JsonElement> {
}
