// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    FlowingFluid source;
    FlowingFluid flowing;

    public Fluid getSource() {
        return source;
    }

    public Fluid getFlowing() {
        return flowing;
    }

    public FluidState getSource(boolean falling) {
        return source.defaultFluidState();
    }

    @Override
    public boolean isSource(FluidState state) {
        return this == source;
    }
}
