/*
 * Builds a cube mesh spanning -1 to 1 on each axis from eight corner positions and twelve
 * triangles, two per face. Normals and normal indices come from MeshBuilder on the first
 * construction and are kept in static fields. As a result, every Cube instance references the same
 * vertex, index and normal arrays and differs only in its own transform, colors and flags.
 */
package scene;

import app.geometry.Vec3;

public class Cube extends Mesh
{
    private static final Vec3[] cubeVertices =
    {
        new Vec3(-1.f,1.f,1.f),
        new Vec3(-1.f,-1.f,1.f),
        new Vec3(1.f,-1.f,1.f),
        new Vec3(1.f,1.f,1.f),
        new Vec3(-1.f,1.f,-1.f),
        new Vec3(-1.f,-1.f,-1.f),
        new Vec3(1.f,-1.f,-1.f),
        new Vec3(1.f,1.f,-1.f)
    };
    
    /**
     * Each triple is one triangle given as indices into cubeVertices, and the face labels mark
     * which pair of triangles covers each side.
     */
    private static final int[] cubeIndices =
    {
        0,1,2,  0,2,3,      // front
        3,2,6,  3,6,7,      // right
        7,6,5,  7,5,4,      // back
        4,5,1,  4,1,0,      // left
        4,0,3,  4,3,7,      // top
        1,5,6,  1,6,2       // bottom
    };
    
    
    private static Vec3[] sharedNormals = null;
    private static int[] sharedNormalIndices = null;
    
    
    
    public Cube()
    {
        // Only the first constructor call runs MeshBuilder; later calls reuse the stored normals,
        // so the static fields act as a lazily filled cache.
        if(sharedNormals == null)
        {
            MeshBuilder.MeshData data = MeshBuilder.build(cubeVertices,cubeIndices,true);
            sharedNormals = data.normals;
            sharedNormalIndices = data.normalIndices;
        }
        
        setBaseVertices(cubeVertices);
        setVertexIndices(cubeIndices);
        setBaseNormals(sharedNormals);
        setNormalIndices(sharedNormalIndices);
    }
}
