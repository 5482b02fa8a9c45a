package hui.surf.bay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hui.surf.bay.SceneManager.ViewPreset;

import javafx.embed.swing.JFXPanel;
import javafx.geometry.Point3D;
import javafx.scene.shape.Box;
import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.Test;

class SurfaceMeshTest {

	@Test
	void everyStripTriangleShowsBothFaces() {
		SurfaceMesh strip = new SurfaceMesh();
		strip.addPoint(new Point3D(0, 0, 0));
		strip.addPoint(new Point3D(1, 0, 0));
		strip.addPoint(new Point3D(0, 1, 0));
		strip.addPoint(new Point3D(1, 1, 0));
		TriangleMesh mesh = strip.getMesh();

		int faceCount = mesh.getFaces().size() / 6;
		assertEquals(4, faceCount);
		// Of each pair of faces over the same three points, one faces +Z and the other -Z.
		for (int f = 0; f < faceCount; f += 2) {
			assertEquals(-normalZ(mesh, f), normalZ(mesh, f + 1), 1e-9);
			assertEquals(1.0, Math.abs(normalZ(mesh, f)), 1e-9);
		}
	}

	@Test
	void aViewPresetFramesTheModelAndSelectKeepsTheView() {
		new JFXPanel(); // starts the JavaFX toolkit
		SceneManager scene = new SceneManager();
		scene.addNode(new Box(200, 20, 50));
		scene.setViewPreset(ViewPreset.TOP);
		double[] top = scene.getOffset();
		// 800 by 800 at 44 degrees: half of the 200 long model is framed 100 / tan(22°) away
		assertEquals(-100 / Math.tan(Math.toRadians(22)), top[2], 1e-6);
		scene.setViewPreset(ViewPreset.Select);
		assertArrayEquals(top, scene.getOffset());
	}

	/** z of the face's unit normal, from the winding of its corners. */
	private static double normalZ(TriangleMesh mesh, int face) {
		Point3D[] p = new Point3D[3];
		for (int c = 0; c < 3; c++) {
			int point = mesh.getFaces().get(6 * face + 2 * c);
			p[c] = new Point3D(mesh.getPoints().get(3 * point), mesh.getPoints().get(3 * point + 1),
					mesh.getPoints().get(3 * point + 2));
		}
		return p[1].subtract(p[0]).crossProduct(p[2].subtract(p[0])).normalize().getZ();
	}
}
