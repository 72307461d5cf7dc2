// Stand-in for Fantasy's RuntimeWorldConfig: the settings of a runtime world.
package xyz.nucleoid.fantasy;

import net.minecraft.class_2794;
import net.minecraft.class_6880;

/**
 * Chained setters store runtime world settings; nothing reads them in this stub, unlike Fantasy,
 * which builds the world from them.
 */
public final class RuntimeWorldConfig {
    private class_6880 dimensionType;
    private class_2794 generator;
    private long seed;
    private boolean tickTime, mirrorGameRules, mirrorDifficulty;

    public RuntimeWorldConfig() {
    }

    public RuntimeWorldConfig setDimensionType(class_6880 dimensionType) {
        this.dimensionType = dimensionType;
        return this;
    }

    public RuntimeWorldConfig setGenerator(class_2794 generator) {
        this.generator = generator;
        return this;
    }

    public RuntimeWorldConfig setSeed(long seed) {
        this.seed = seed;
        return this;
    }

    public RuntimeWorldConfig setShouldTickTime(boolean tickTime) {
        this.tickTime = tickTime;
        return this;
    }

    public RuntimeWorldConfig setMirrorOverworldGameRules(boolean mirror) {
        this.mirrorGameRules = mirror;
        return this;
    }

    public RuntimeWorldConfig setMirrorOverworldDifficulty(boolean mirror) {
        this.mirrorDifficulty = mirror;
        return this;
    }
}
