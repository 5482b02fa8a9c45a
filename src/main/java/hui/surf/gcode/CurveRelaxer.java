package hui.surf.gcode;

import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.bezier.Slice.SliceKind;
import hui.surf.curve.CubicBezier;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Relaxes the anchors and handles of a slice's curves until the
 * critical value is within the path spacing.
 */
public class CurveRelaxer extends Fairer {
	
	public CurveRelaxer(Slice source, Board board) {
		super(source, board);
	}

	public CurveRelaxer(Slice source, Board board, double critical) {
		super(source, board, critical);
	}

	@Override
	public void fit() throws ContourException {
		this.fit(this.spacing);
	}
	
	/**
	 * Relaxes curves 0..end, where end is the first curve beyond the limit, or 1 when none is. It
	 * runs at most 10 passes and stops early when no point has a move vector, or when the critical
	 * value reaches -pathSpacing.
	 */
	@Override
	public void fit(double pathSpacing) throws ContourException {
		List curves = this.curve.getPoints();
		List violaters = this.curve.pointsBeyondLimit();
		int i;
		int end;
		if (violaters.size() > 0) {
			// end indexes the full curve list, so curves after the first violator are left
			// untouched.
			CubicBezier curve2 =  (CubicBezier) violaters.get(0);
			end = curves.indexOf(curve2);
		} else {
			// With no violators only the first two curves are relaxed, so the list needs at least
			// two curves.
			end = 1;
			CubicBezier curve2 =  (CubicBezier) curves.get(end);
		}
		
	
		// Here are the arrays of anchor and handle points that have 
		// been gathered into lists to make life easier.
		List anchors = new ArrayList();
		List handles = new ArrayList();
		// Layout: anchors gets end+1 points and handles gets 2*(end+1). Handles 2k and 2k+1 belong
		// to curve k; the first and last handle slots hold anchor points.
		for (i = 0; i <= end; i++) {
			CubicBezier curve =  (CubicBezier) curves.get(i);
			if (i == 0) {
		       // need no first handle, anchors are the same
		       anchors.add(curve.getAnchor());
		       // This is the anchor object itself, used only as a placeholder. The move loop
		       // starts at handle 1 and stops before the last slot, so it is never moved through
		       // this slot.
		       handles.add(curve.getAnchor()); // First handle = same as anchor
			   handles.add(curve.getSecondHandle());		
		    } else if (i == end) {
		       // need no second handle, anchors are the same
		       anchors.add(curve.getAnchor());
			   handles.add(curve.getFirstHandle());
			   handles.add(curve.getAnchor()); // Final handle = same as anchor
		    } else {
		       // need both non-anchor handles, anchors are the same
		       anchors.add(curve.getAnchor());
			   handles.add(curve.getFirstHandle());
			   handles.add(curve.getSecondHandle());
		    }
		}
		
		
		boolean constrained = false;
        double stepDegrees = 15;  // degrees; move every 15 degrees
        double scaleFactor = 0.2;  // Fraction of distance to constraint 
        							// a point can move.
        
        // Arbitrary number so we can't get stuck. 
        int maxPasses = 10;
        int counter = 0;         
        
        // counter++ < maxPasses caps the loop at 10 passes even if the curve never settles.
        while (!constrained && counter++ < maxPasses) {		       
		   // now we have the lists of anchors and handles
		       
		        // classify the points on the Contour or Contours
		        List sliceKinds = this.classifyPoints(anchors);
		        List handleKinds = this.classifyPoints(handles);
		        
		        // Find the bisecting lines to each of the points on the contour.
		        List anchorNormals = this.offsetPoints(anchors, sliceKinds, false);
		        List handleNormals = this.offsetPoints(handles, handleKinds, false);
		        
				// Have the anchors and handle no movement to execute?
		        // Exhausted possible moves? All retrograde?
		        boolean nullMove = true;
		        for (Iterator it = anchorNormals.iterator(); it.hasNext();) {
		           Point2D anchor = (Point2D) it.next();
		           if (anchor.getX() != 0 || anchor.getY() != 0) {
		               nullMove = false;
		               break;
		           }    
		        }
		        if (nullMove) {
		        	for (Iterator it = handleNormals.iterator(); it.hasNext();) {
		        		Point2D anchor = (Point2D) it.next();
		        		if (anchor.getX() != 0 || anchor.getY() != 0) {
		        			nullMove = false;
		        			break;
		        		}    
		        	}
		        }
		        
		     
		        if (nullMove) 
		        	break; 
		        	
		      
		        // bounds is used below as a circle: centre (bounds[0], bounds[1]) and radius
		        // bounds[2].
		        double bounds[] = this.arcFor(pathSpacing, 
		        		(Point2D) anchors.get(0), (Point2D) anchors.get(anchors.size()-1));
		        int anchorIndex = 0; 
		        // must leave out the first and last handle
		        int handleIndex = 1; 
		        // End anchors advance handleIndex by 1 and middle anchors by 2, so handleIndex
		        // reaches handles.size()-1 as the last anchor is processed.
		        while (anchorIndex < anchors.size() &&
		        	   handleIndex < handles.size() - 1) {
		            // The first anchor is not moved; only its second handle is.
		            if (anchorIndex == 0) {
		        		// moving the second handle
		            	Point2D.Double anchor = (Point2D.Double) anchors.get(anchorIndex);
		            	Point2D.Double handle = (Point2D.Double) handles.get(handleIndex);
		        		Point2D handleMove = (Point2D) handleNormals.get(handleIndex);
		               // Math.PI*2 = 360 degrees in radians
		               double handleStep = stepDegrees/360*Math.PI*2*anchor.distance(handle); 	
		               handle.setLocation(handle.getX() + handleStep*handleMove.getX(), 
		                                  handle.getY() + handleStep*handleMove.getY());
		               anchorIndex++;
		               handleIndex++;
		            } else if (anchorIndex == anchors.size() - 1) {
		        		// moving the first handle
		            	Point2D.Double anchor = (Point2D.Double) anchors.get(anchorIndex);
		            	Point2D.Double handle = (Point2D.Double) handles.get(handleIndex);
		        		Point2D handleMove = (Point2D) handleNormals.get(handleIndex);
		               // Math.PI*2 = 360 degrees in radians
		               double handleStep = stepDegrees/360*Math.PI*2*anchor.distance(handle); 	
		               handle.setLocation(handle.getX() + handleStep*handleMove.getX(), 
		                                  handle.getY() + handleStep*handleMove.getY());
		               anchorIndex++;
		               handleIndex++;
		            } else {
		               Point2D.Double anchor = (Point2D.Double) anchors.get(anchorIndex);
		               Point2D.Double handle1 = (Point2D.Double) handles.get(handleIndex);
		               Point2D.Double handle2 = (Point2D.Double) handles.get(handleIndex + 1);
		               // Move the anchor
		               Point2D anchorMove = (Point2D) anchorNormals.get(anchorIndex);
		               // The step is 0.2 of the anchor's distance from the circle. An anchor 12
		               // from the centre with radius 10 moves 0.4.
		               double anchorStep = 
		            	   scaleFactor*Math.abs(Math.sqrt((anchor.getX() - bounds[0])*
		                				(anchor.getX() - bounds[0]) +
		                                (anchor.getY() - bounds[1])*
		             		            (anchor.getY() - bounds[1])) -
		                   bounds[2]); 	
		                anchor.setLocation(anchor.getX() + anchorStep*anchorMove.getX(), 
		                                  anchor.getY() + anchorStep*anchorMove.getY());
		                Point2D handleMove1 = (Point2D) handleNormals.get(handleIndex);
		                Point2D handleMove2 = (Point2D) handleNormals.get(handleIndex + 1); 
		                // Math.PI*2 = 360 degrees in radians
		               double handleStep = stepDegrees/360*Math.PI*2*anchor.distance(handle1); 	
		               handle1.setLocation(handle1.getX() + handleStep*handleMove1.getX(), 
		                                  handle1.getY() + handleStep*handleMove1.getY());
		               handleStep = stepDegrees/360*Math.PI*2*anchor.distance(handle2); 	
		               handle2.setLocation(handle2.getX() + handleStep*handleMove2.getX(), 
		                                   handle2.getY() + handleStep*handleMove2.getY());
		               anchorIndex++;
		               handleIndex = handleIndex + 2;
		            }
		        }
		            
		        // Now reset the anchors and handles back into their segments. 
		         // reset the anchors and handles in the contour 
		       
		        anchorIndex = 0;
		        handleIndex = 1;
		        for (i = 0; i <= end; i++) {
		        	CubicBezier curve =  (CubicBezier) curves.get(i);
		            curve.setAnchor((Point2D.Double) anchors.get(anchorIndex));
		            anchorIndex++;
		            if (i == 0) {
		               curve.setSecondHandle((Point2D.Double) handles.get(handleIndex));
		               handleIndex++;
		            } else if (i == end) {
		               curve.setFirstHandle((Point2D.Double) handles.get (handleIndex));
		               handleIndex++;
		            } else {
		               curve.setFirstHandle((Point2D.Double) handles.get(handleIndex));
		               curve.setSecondHandle((Point2D.Double) handles.get(handleIndex + 1));
		               handleIndex = handleIndex + 2;
		            } 
		        }
		          
		        // Check to see if we are optimized
		        double[] egc = this.curve.getCritical(board);
		        if (egc[0] >= -1*pathSpacing) {
		           constrained = true;
		        }
		 }			
	}
		
	  /**
		 * Classify the points on the Contour curve depending on
		 * the characteristics of the points around them. To allow
		 * for more territory to work, we allow for more than one point
		 * to be a SMOOTH point.
		 */
	private List classifyPoints(List c) {
				// Both ends are END and every interior point starts as RIPPLE. The scan covers i =
				// 2 .. size-3 because it reads c[i-2] through c[i+2].
				List pk = new ArrayList();
		        // A curve of 3 points or less has no Ripples
		        if (c.size() < 4) {
		           
		        }
		        // The beginning and end of the curve are END points
		        // which determine how the first and last sections can be
		        // smoothed. We'll reclassify these as needed.
		        pk.add(SliceKind.END);
		        // Then everything is Rippled to begin with. We reset
		        // later, after finding smooth points
		        for (int i = 1;  i < c.size() - 1; i++) {
		             pk.add(SliceKind.RIPPLE);
		        }
		        pk.add(SliceKind.END);
		         
		        // Starting with the first SMOOTH point is a PRIMARY POINT.
		        // The previous point is a SECONDARY POINT unless it is
		        // an END point. When we encounter the
		        // next SMOOTH point, we have to test to see 
		        // if the previous SMOOTH point qualifies as a 
		        // PRIMARY POINT; i.e.,
		        // is it the first smooth point in the list?
		        // Then we classify it and the next SMOOTH
		        // point as SECONDARY POINTS and continue on for more.
		        // There is no need to make sure the last point gets processed
		        // since it is an END point. So we start with the third 
		        // and end with the third from the last point, since we 
		        // need to use the one previous from the candidate SMOOTH
		        // point starting location.
		        for (int i = 2; i < c.size() - 2; i++) {
		        	    // The candidate smooth point is from from i-1 to i.
		        		// The verification test is to make sure that the
		        		// smooth candidate line has th the points on either 
		        		// side on opposite sides of the line.
		        		Line2D line = new Line2D.Double((Point2D) c.get(i-1), 
		        		           (Point2D) c.get(i));
		        		// Are the two points on opposite sides of the 
		        		// smooth candidate vector?
		        		if (line.relativeCCW((Point2D) c.get(i-2)) == 
		        			line.relativeCCW((Point2D) c.get(i + 1))) {
		        			// i-1 or i is not secondary smooth or primary smooth
		        			Line2D line2 = new Line2D.Double((Point2D) c.get(i), 
		        				           (Point2D) c.get(i+1));
		        			// This is reached only when c[i-2] and c[i+1] have equal relativeCCW
		        			// against segment i-1..i. The same test is repeated for segment i..i+1
		        			// with c[i-1] and c[i+2].
		        			if (line2.relativeCCW((Point2D) c.get(i-1)) == 
		        					line2.relativeCCW((Point2D) c.get(i + 2))) {
		        				// Both i and i+1 are smooth points
		        				// Set the new primary smooth point
		        				pk.set(i, SliceKind.PRIMARY_SMOOTH);
		        				// Set the previous current ripple
		        				// to secondary smooth.
		        				if (((SliceKind) pk.get(i-1)).equals(SliceKind.RIPPLE)) {
		        					// Only RIPPLE neighbours are upgraded, so a PRIMARY_SMOOTH
		        					// point set earlier keeps its kind.
		        					pk.set(i-1, SliceKind.SECONDARY_SMOOTH);
		        				}
		        				// And set the next point to secondary smooth
		        				if (((SliceKind) pk.get(i+1)).equals(SliceKind.RIPPLE)) {
		        					pk.set(i + 1, SliceKind.SECONDARY_SMOOTH);
		        				}
		        			} else {
		        				// check to see that point i is not secondary smoothed
		        				if (!((SliceKind) pk.get(i)).equals(SliceKind.SECONDARY_SMOOTH)) {
		        					// Point i is a RIPPLE
		        					pk.set(i, SliceKind.RIPPLE);
		        				}
		        			}
		        		} else {
		        			// check to see that point i is not secondary smoothed
		        			if (!((SliceKind) pk.get(i)).equals(SliceKind.SECONDARY_SMOOTH)) {
		        				// Reset i to RIPPLE
		        				pk.set(i, SliceKind.RIPPLE);
		        			} 
		        		} 
		       }
		      return pk;
		   }
		   
		  /**
		     * Find the unit move vectors for the Contour points 
		     * from the bisecting lines at each point.
		     */
		    private List offsetPoints(List as, List k, 
		                                       boolean maxMin) {
			    	// END points get (0,0), so the first and last points never move. A smooth run
			    	// gets its vectors from computeNormals as one group.
			    	List unitNormals = new ArrayList();
		            Point2D anchor;
		            Point2D prev, next;
		            Point2D moveVector;

		            // Rules:  1. RIPPLE points use the bisector.
		            //         2. Runs of SMOOTH points are computed together.
		            //         3. END points immediately get a (0,0) return segment.
		            for (int i = 0; i < as.size(); i++) {
		               anchor = (Point2D) as.get(i);
		               prev = null;
		               next = null;
		               if (i > 0) {
		                  prev = (Point2D) as.get(i - 1);
		               }
		               if (i < as.size() - 1) {
		                  next = (Point2D) as.get(i + 1);
		               }
		               SliceKind t = (SliceKind) k.get(i);
		               if (t == SliceKind.END) {
		                  unitNormals.add(new Point2D.Double(0,0));
		               } else if (t == SliceKind.RIPPLE) {
		                  if (prev != null && next != null) {
		                     moveVector = this.bisector(anchor, prev, next);
		                     unitNormals.add(moveVector);
		                  }
		               } else if (SliceKind.smoothKinds.contains(t)) {
		                  List smoothGroup = new ArrayList();
		                  // The run ends at the first non-smooth kind, and as.get(i) then gives
		                  // the point after the run.
		                  while (i < as.size() && 
		                		  		SliceKind.smoothKinds.contains((SliceKind) k.get(i))) {
		                     smoothGroup.add((Point2D) as.get(i));
		                     i++;
		                  }
		                  // Run the moves together
		                  List go = this.computeNormals(smoothGroup, prev, (Point2D) as.get(i));
		                  unitNormals.addAll(go);
		                  i--;
		               }   
		            }            
		            return unitNormals;
		       }         
		           
		     /**
		      * Returns the unit sum of the unit directions to prev and next. It is (0,0) when
		      * either neighbour coincides with p or the two directions cancel. For example,
		      * p=(0,0), prev=(-1,0) and next=(0,1) give (-0.707, 0.707).
		      */
		     private Point2D bisector(Point2D p, Point2D prev, Point2D next) {
		        Point2D.Double unitVector = new Point2D.Double(0, 0);
		         Point2D.Double segVec1 = new Point2D.Double(0, 0);
		         Point2D.Double segVec2 = new Point2D.Double(0, 0);
		         Line2D line1 = null;
		         Line2D line2 = null;
		         // we first establish the length of each of the segments
		         // from the point to the previous and next points, then 
		         // make a normalized vector and locate the point in the 
		         // same direction.
		              // Use a unit length vector
		              double x = (prev.getX() - p.getX());
		              double y = (prev.getY() - p.getY());
		              double root =  Math.sqrt(x*x + y*y);
		              if (root > 0) {
		                 segVec1.setLocation(p.getX() + x/root, 
		            	 		                 p.getY() + y/root);
		                 line1 = new Line2D.Double(p, segVec1);  
		              }
		            
		              x = (next.getX() - p.getX());
		              y = (next.getY() - p.getY());
		              root =  Math.sqrt(x*x + y*y);
		              if (root > 0) {
		                 segVec2.setLocation(p.getX() + x/root, 
		            	 		                 p.getY() + y/root);
		                 line2 = new Line2D.Double(p, segVec2);
		              }
		              // Add the bisecting vectors together, and set the
		              // resulting bisector to be a unit vector. 
		              if (line1 != null && line2 != null) {
		        	 x = (line1.getX2() - line1.getX1()) + 
		               (line2.getX2() - line2.getX1());
		             y = (line1.getY2() - line1.getY1()) + 
		               (line2.getY2() - line2.getY1());
		             root = Math.sqrt(x*x + y*y);                          
		             if (root > 0) {
		                unitVector.setLocation(x/root, y/root);  
		             }
		              }
		              return unitVector;
		        
		     }
		     /**
		      * One vector per group point. With an even count, the middle pair share a unit
		      * perpendicular to the segment between them. With an odd count, the middle point uses
		      * its bisector.
		      */
		     private List computeNormals(List smoothGroup, Point2D prev, Point2D next) {
		          List moveVectors = new ArrayList();
		          double x, y, root;
		          for (int i = 0; i < smoothGroup.size(); i++) {
		             moveVectors.add(new Point2D.Double(0,0));
		          }
		          // We need to determine whether there are an even or odd
		          // number and divide into the unit vectors needed for each.
		          // Matching the last with whatever is necessary to get a unit vector.
		 	     // Or just one bisector for an odd number.
		          int smooth1 = -1;
		          int smooth2 = -1;
		          Point2D bisect = new Point2D.Double(0,0);
		          if (moveVectors.size() % 2 == 0) {
		             smooth2 = moveVectors.size()/2 - 1;
		             smooth1 = smooth2 + 1;
		             Point2D p1 = (Point2D) smoothGroup.get(smooth2);
		             Point2D p2 = (Point2D) smoothGroup.get(smooth1);
		             x = (p2.getX() - p1.getX());
		             y = (p2.getY() - p1.getY());
		             root = Math.sqrt(x*x + y*y);
		             if (root > 0) {
		                Point2D p3 = (Point2D) smoothGroup.get(smooth1 + 1);
		                  // Line through p2 and p3 as Ax + By + C = 0,
		                         // evaluated at p1 with normalized A, B and C.
		                         double A = (p2.getY() - p3.getY());
		                         double B = (p3.getX() - p2.getX());
		                         double C = (p2.getX()*p3.getY() - p3.getX()*p2.getY());  
		                         double norm = Math.sqrt(A*A + B*B);
		                         if (A*p1.getX()/norm + B*p1.getY()/norm + C/norm > 0) {
		                            bisect.setLocation( -1.0*y/root, x/root);
		                         } else {
		                            bisect.setLocation( y/root, -1.0*x/root);
		                         }             
		                    }
		             moveVectors.set(smooth2, bisect);
		             moveVectors.set(smooth1, bisect);
		          } else {
		             // One point is the normal bisector of the other two
		             smooth1 = (smoothGroup.size() - 1)/2;    
		             bisect = this.bisector((Point2D) smoothGroup.get(smooth1),
		               (Point2D) smoothGroup.get(smooth1 - 1), 
		               (Point2D) smoothGroup.get(smooth1 + 1));
		             moveVectors.set(smooth1, bisect); 
		          }
		          for (int i = 0; i < smoothGroup.size(); i++) {
		             // Combine the inverse bisector with the weighted group bisector for each of the other points.
		             if (i != smooth1 && i != smooth2) {
		            	 Point2D p1, p2, pm;
		            	 if (i == 0) {
		                    p1 = prev;
		                    p2 = (Point2D) smoothGroup.get(i + 1);
		                 } else if (i == smoothGroup.size() - 1) {
		                    p1 = (Point2D) smoothGroup.get(i - 1);
		                    p2 = next;
		                 } else {
		                    p1 = (Point2D) smoothGroup.get(i - 1);
		                    p2 = (Point2D) smoothGroup.get(i + 1);
		                 }
		                 pm = (Point2D) smoothGroup.get(i);
		                 Point2D vec = this.bisector(pm, p1, p2);
		                 vec.setLocation(-1.0*vec.getX(), -1.0*vec.getY());
		                 // Each other point gets its reversed bisector plus 9 times the group
		                 // vector, normalized, so the group direction dominates. Reversed (-1,0)
		                 // plus 9*(0,1) gives (-1,9)/√82 ≈ (-0.110, 0.994).
		                 Point2D bm = new Point2D.Double(9.0*bisect.getX(), 9.0*bisect.getY());
		                 vec = new Point2D.Double(vec.getX() + bm.getX(), vec.getY() + bm.getY());
		                 root = Math.sqrt(vec.getX()*vec.getX() + vec.getY()*vec.getY());
		                 if (root > 0) {
		                    vec.setLocation(vec.getX()/root, vec.getY()/root);
		                 }
		                 moveVectors.set(i, vec);
		             }
		          }
		          return moveVectors;
		       }
		    
		    
		    
		    
 }
