package scene;

import app.geometry.Vec3;

/**
 * Builds the normals of an indexed triangle mesh.
 */
public class MeshBuilder
{
    /**
     * Normals of a mesh and, for every triangle corner, the index of its normal; the index list is
     * as long as the vertex index list it was built from.
     */
    public static class MeshData
    {
        public Vec3[] normals;
        public int[] normalIndices;
        
        public MeshData(Vec3[] normals, int[] normalIndices)
        {
            this.normals = normals;
            this.normalIndices = normalIndices;
        }
    }
    
    
    
    /**
     * Builds unit normals for the triangles listed in indices, three corners each. Corners run
     * counter-clockwise seen from the front, so the normals point to the front side.
     *
     * @param vertices
     *            The vertex positions
     * @param indices
     *            Three vertex indices per triangle
     * @param flat
     *            true for one normal per triangle (faceted), false for one normal per vertex,
     *            averaged over the triangles that share it weighted by their area (smooth)
     * @return the normals and the normal index of every corner
     */
    public static MeshData build(Vec3[] vertices, int[] indices, boolean flat)
    {
        // Indices past the last multiple of three form no triangle. In flat mode their normal
        // index is left at 0.
        int triangleCount = indices.length / 3;
        
        Vec3[] normals;
        int[] normalIndices = new int[indices.length];
        
        if(flat)
        {
            normals = new Vec3[triangleCount];
            for(int t = 0; t < triangleCount; t++)
            {
                normals[t] = faceNormal(vertices,indices,t);
                normals[t].normalize();
                normalIndices[3*t+0] = t;
                normalIndices[3*t+1] = t;
                normalIndices[3*t+2] = t;
            }
        }
        else
        {
            // With one normal per vertex, the normal index of a corner equals its vertex index.
            normals = new Vec3[vertices.length];
            for(int i = 0; i < vertices.length; i++)
            {
                normals[i] = new Vec3();
            }
            // The cross product's length is twice the triangle's area, so large triangles weigh
            // more in the sum.
            for(int t = 0; t < triangleCount; t++)
            {
                // Example: a right triangle with legs 1 and 1 has area 0.5, and its cross product
                // has length 1.
                Vec3 n = faceNormal(vertices,indices,t);
                normals[indices[3*t+0]].add(n);
                normals[indices[3*t+1]].add(n);
                normals[indices[3*t+2]].add(n);
            }
            for(int i = 0; i < vertices.length; i++)
            {
                normals[i].normalize();
            }
            // Each corner's normal index is its vertex index, because normals run parallel to
            // vertices.
            System.arraycopy(indices,0,normalIndices,0,indices.length);
        }
        
        return new MeshData(normals,normalIndices);
    }
    
    
    
    /**
     * Unnormalized normal of triangle t, (v1 - v0) x (v2 - v0).
     */
    private static Vec3 faceNormal(Vec3[] vertices, int[] indices, int t)
    {
        Vec3 v0 = vertices[indices[3*t+0]];
        Vec3 v1 = vertices[indices[3*t+1]];
        Vec3 v2 = vertices[indices[3*t+2]];
        // The sign depends on the corner order: swapping v1 and v2 turns the normal around.
        return v1.minus(v0).cross(v2.minus(v0));
    }
}
