/*
 * A flat square mesh in the z = 0 plane from -1 to 1 in x and y. It is made of two triangles that
 * share the diagonal from corner 0 to corner 2. Normals are built by MeshBuilder on first
 * construction and reused by every later instance through static fields.
 */
package scene;

import app.geometry.Vec3;

public class Quad extends Mesh
{
    private static final Vec3[] quadVertices =
    {
        new Vec3(-1.f,1.f,0.f),
        new Vec3(-1.f,-1.f,0.f),
        new Vec3(1.f,-1.f,0.f),
        new Vec3(1.f,1.f,0.f)
    };
    
    private static final int[] quadIndices =
    {
        0,1,2,
        0,2,3
    };

    
    private static Vec3[] sharedNormals = null;
    private static int[] sharedNormalIndices = null;
    
    
    
    public Quad()
    {
        // Only the first Quad constructed fills the shared normals; later ones reuse them.
        if(sharedNormals == null)
        {
            MeshBuilder.MeshData data = MeshBuilder.build(quadVertices,quadIndices,true);
            sharedNormals = data.normals;
            sharedNormalIndices = data.normalIndices;
        }
        
        setBaseVertices(quadVertices);
        setVertexIndices(quadIndices);
        setBaseNormals(sharedNormals);
        setNormalIndices(sharedNormalIndices);
    }
}
