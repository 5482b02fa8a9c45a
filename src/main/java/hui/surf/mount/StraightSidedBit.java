package hui.surf.mount;

/**
   
   Cutter position of a straight sided bit, given by its extents.
   The extents are copied on construction and on each request.

*/

public class StraightSidedBit implements CutterPosition{
	
	double[] extents; // cutter extents, at least 3 values
	
	public StraightSidedBit(double[] extents){
		if(extents.length < 3){
			throw new IllegalArgumentException("StraightSidedRouterBit extents must be"
					+ " at least 3 dimensional ");
		}
		// Copying here and in getPosition keeps callers from changing the bit's extents, including
		// slotSweep, which edits arrays in place.
		this.extents = extents.clone();
	}

	@Override
	public double[] getPosition(){
		return extents.clone();
	}
}
