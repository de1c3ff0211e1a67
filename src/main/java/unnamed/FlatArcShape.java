/*
 * An EdgeShape that draws a two-segment point centred on the edge. The radius is stored 0.001
 * smaller, and forceIntersection returns true.
 */
package unnamed;

public final class FlatArcShape extends EdgeShape {
    public final float radius;

    public FlatArcShape(float radius) {
        this.radius = radius - 0.001f;
    }

    @Override
    public void addTriangleEdge(float bottomEdgeLeft, float bottomEdgeCenter,
                                float bottomEdgeRight, EdgePath path) {
        // Draws a pointed edge whose tip sits at bottomEdgeCenter
        float a = (float) (radius * Math.sqrt(2) / 2);
        // b equals a because r² − (r·√2/2)² = r²/2. With a stored radius of 10, a = b ≈ 7.07, the
        // tip lies at y ≈ −4.14 and both ends lie at y ≈ 2.93.
        float b = (float) Math.sqrt(Math.pow(radius, 2) - Math.pow(a, 2));
        path.moveTo(bottomEdgeCenter - a,
                -(float) (radius * Math.sqrt(2) - radius) + b);
        path.lineTo(bottomEdgeCenter,
                -(float) (radius * Math.sqrt(2) - radius));
        path.lineTo(bottomEdgeCenter + a,
                -(float) (radius * Math.sqrt(2) - radius) + b);
    }

    @Override
    public boolean forceIntersection() {
        return true;
    }
}
