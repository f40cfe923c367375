/*
 * Pairs an RTree with its geometry class, because generic types are erased at runtime. A detector
 * can compare getGeometryType() with Point.class or Rectangle.class before casting getTree().
 */
package umich.ms.ims.algos.api;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometry;

/**
 * An RTree together with the class of the geometries it holds, so a detector can check the tree
 * before casting it.
 */
public class RTreeTyped<K, G extends Geometry> {
    private final RTree<K, G> tree;
    private final Class<G> geometryType;

    public RTreeTyped(RTree<K, G> tree, Class<G> geometryType) {
        this.tree = tree;
        this.geometryType = geometryType;
    }

    public RTree<K, G> getTree() {
        return tree;
    }

    public Class<G> getGeometryType() {
        return geometryType;
    }
}
