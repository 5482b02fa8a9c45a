package scene;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Vec3;

import org.junit.jupiter.api.Test;

class MeshBuilderTest {

    private static final Vec3[] corners = {
        new Vec3(-1.f,1.f,1.f), new Vec3(-1.f,-1.f,1.f), new Vec3(1.f,-1.f,1.f), new Vec3(1.f,1.f,1.f),
        new Vec3(-1.f,1.f,-1.f), new Vec3(-1.f,-1.f,-1.f), new Vec3(1.f,-1.f,-1.f), new Vec3(1.f,1.f,-1.f)
    };

    private static final int[] faces = {
        0,1,2, 0,2,3, 3,2,6, 3,6,7, 7,6,5, 7,5,4, 4,5,1, 4,1,0, 4,0,3, 4,3,7, 1,5,6, 1,6,2
    };

    @Test
    void flatNormalsAreOneOutwardUnitNormalPerTriangle() {
        MeshBuilder.MeshData data = MeshBuilder.build(corners,faces,true);
        assertEquals(12,data.normals.length);
        assertEquals(faces.length,data.normalIndices.length);
        for (int t = 0; t < 12; t++) {
            Vec3 n = data.normals[t];
            assertEquals(1.f,n.getLength(),1e-6f);
            // the triangle's centre lies on the side the normal points to
            Vec3 centre = corners[faces[3*t]].plus(corners[faces[3*t+1]]).plus(corners[faces[3*t+2]]);
            assertEquals(1.f,n.dot(centre) / 3.f,1e-6f);
            assertArrayEquals(new int[] {t,t,t},new int[] {data.normalIndices[3*t],data.normalIndices[3*t+1],data.normalIndices[3*t+2]});
        }
        assertEquals(1.f,data.normals[0].getZ(),1e-6f);
    }

    @Test
    void smoothNormalsAverageTheTrianglesAtEachCorner() {
        // two triangles folded at a right angle along the edge 0-1: one faces +Z, one faces -Y
        Vec3[] vertices = {
            new Vec3(0.f,0.f,0.f), new Vec3(1.f,0.f,0.f), new Vec3(0.f,1.f,0.f), new Vec3(0.f,0.f,-1.f)
        };
        int[] indices = {0,1,2, 0,3,1};
        MeshBuilder.MeshData data = MeshBuilder.build(vertices,indices,false);
        assertArrayEquals(indices,data.normalIndices);
        float h = (float) Math.sqrt(0.5);
        assertNormal(0.f,-h,h,data.normals[0]);
        assertNormal(0.f,-h,h,data.normals[1]);
        assertNormal(0.f,0.f,1.f,data.normals[2]);
        assertNormal(0.f,-1.f,0.f,data.normals[3]);
    }

    private static void assertNormal(float x, float y, float z, Vec3 n) {
        assertEquals(x,n.getX(),1e-6f);
        assertEquals(y,n.getY(),1e-6f);
        assertEquals(z,n.getZ(),1e-6f);
    }
}
