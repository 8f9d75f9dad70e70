/*
 * Groups what identifies one generation step: the pack, its phase and stage, the load kind, pack
 * queries and the enabled feature flags.
 */
package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;
import it.elsavex.cobweb.api.pack.query.PackQueries;

import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;

record GenerationScope(Identifier pack, Phase phase, Stage stage, LoadKind loadKind, PackQueries packs, FeatureFlagSet features) {
}
