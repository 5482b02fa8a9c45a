/*
 * Builds a bounding box for the board, centred at half its width on x and half its thickness on z,
 * sized at 0.55 of the width. Without a board it uses width 200 and depth 10, giving centre (100,
 * 0, 5) and size 110.
 */
package hui.surf.threed;

import app.geometry.Vec3;

import hui.surf.gcode.Board;
import app.scene.BoundingBox;
import app.scene.BoundsFactory;

public class ModelBoundsFactory implements BoundsFactory {

	Board model;

	
	public ModelBoundsFactory() {
	
	}

	public ModelBoundsFactory(Board model) {
	  this.model = model;
	}
	
	
	@Override
	public BoundingBox createBounds() {
	  double depth, width;
	  if (model == null) {
  		depth = 10;
  		width = 200;
	  }
	  else {
	    width = model.getWidth();
	    depth = model.getThickness();
	  }
		BoundingBox b = new BoundingBox();
		b.setCenter(new Vec3( (float) (width/2.0), 0f, (float) (depth/2.0) ));
		b.setSize( (float) (width * 0.55));
		return b;
	}

}
