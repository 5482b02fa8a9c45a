package scene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.HitResult;
import app.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TriangleTestTest {

    private final Vec3 v0 = new Vec3(0.f,0.f,0.f);
    private final Vec3 v1 = new Vec3(4.f,0.f,0.f);
    private final Vec3 v2 = new Vec3(0.f,4.f,0.f);

    @Test
    void rayThroughTheTriangleGivesDistanceAndPoint() {
        HitResult out = new HitResult();
        int code = TriangleTest.intersect(new Vec3(1.f,1.f,5.f),new Vec3(0.f,0.f,-1.f),v0,v1,v2,out);
        assertEquals(2,code);
        assertEquals(5.f,out.getDistance(),1e-5f);
        assertEquals(1.f,out.getPoint().getX(),1e-5f);
        assertEquals(1.f,out.getPoint().getY(),1e-5f);
        assertEquals(0.f,out.getPoint().getZ(),1e-5f);
    }

    @Test
    void rayBesideOrAlongTheTriangleMisses() {
        HitResult out = new HitResult();
        // meets the plane at (3, 3, 0), beyond the hypotenuse
        assertEquals(1,TriangleTest.intersect(new Vec3(3.f,3.f,5.f),new Vec3(0.f,0.f,-1.f),v0,v1,v2,out));
        // runs inside the plane
        assertEquals(0,TriangleTest.intersect(new Vec3(1.f,1.f,0.f),new Vec3(1.f,0.f,0.f),v0,v1,v2,out));
        // a miss leaves the result as it was
        assertEquals(0.f,out.getDistance());
    }

    @Test
    void meshPicksOnlyTrianglesInFrontOfTheRay() {
        Quad quad = new Quad();
        app.geometry.Matrix4 identity = new app.geometry.Matrix4();
        identity.setIdentity();
        quad.applyTransform(identity);

        List hits = new ArrayList();
        quad.intersect(new Vec3(0.5f,0.25f,3.f),new Vec3(0.f,0.f,-1.f),hits,null);
        assertEquals(1,hits.size());
        PickHit hit = (PickHit) hits.get(0);
        assertEquals(quad,hit.node);
        assertEquals(3.f,hit.hit.getDistance(),1e-5f);

        hits.clear();
        quad.intersect(new Vec3(0.5f,0.25f,3.f),new Vec3(0.f,0.f,1.f),hits,null);
        assertEquals(0,hits.size());
        quad.intersect(new Vec3(2.f,0.f,3.f),new Vec3(0.f,0.f,-1.f),hits,null);
        assertEquals(0,hits.size());
    }
}
