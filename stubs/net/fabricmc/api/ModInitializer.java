// Stand-in for the Fabric loader's ModInitializer: the "main" entrypoint of a mod (stubs/).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
