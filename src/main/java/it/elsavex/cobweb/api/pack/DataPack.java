/*
 * Server data pack counterpart of AssetPack. Its registrar fixes the pack type to SERVER_DATA, and
 * register builds the pack and installs it with no publication step.
 */
package it.elsavex.cobweb.api.pack;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public final class DataPack extends ResourcePack {
    private DataPack(Registrar registrar) {
        super(registrar);
    }

    public static Registrar registrar(Identifier id) {
        return new Registrar(id);
    }

    public static final class Registrar extends ResourcePack.Registrar<DataPack, Registrar> {
        private Registrar(Identifier id) {
            super(id, PackType.SERVER_DATA);
        }

        @Override
        Registrar self() {
            return this;
        }

        @Override
        public DataPack register() {
            // Uses the one-argument install, unlike AssetPack, which also passes its publication
            // callbacks.
            return install(new DataPack(this));
        }
    }
}
