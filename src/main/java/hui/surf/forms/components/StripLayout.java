/*
 * Lays out a container's components in one row or column, in the order they were added, each
 * stretched across the full inner size of the other axis. Each added component is kept in a slot
 * with its constraint. No constraint gives it its preferred size, an Integer gives it that many
 * pixels, and the string "fill" gives it an equal share of the space left over. Hidden components
 * are skipped and get no gap. layoutContainer first computes the fill share, then walks the slots
 * placing each one. The last fill slot also takes the leftover pixels, so the strip ends at the
 * inner edge unless a minimum size pushes it wider.
 */
package hui.surf.forms.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingConstants;

/**
 * Also implements SwingConstants so HORIZONTAL and VERTICAL can be used unqualified.
 */
public class StripLayout implements LayoutManager2, Serializable, SwingConstants {

  /**
   * Pairs a component with the constraint it was added with; slots keep insertion order, which is
   * the order along the strip.
   */
  private final class Slot {
    public Component component;
    public Object constraint;
  }

  /**
   * Constraint that marks a slot as sharing leftover space; during layout it is matched
   * case-sensitively against the constraint's toString.
   */
  public static final String FILL_CONSTRAINT = "fill";

  /**
   * Factory shortcuts for the two orientations; the gap is zero when not given.
   */
  public static StripLayout vertical() {
    return new StripLayout(SwingConstants.VERTICAL);
  }

  public static StripLayout horizontal() {
    return new StripLayout(SwingConstants.HORIZONTAL);
  }

  public static StripLayout vertical(int gap) {
    return new StripLayout(SwingConstants.VERTICAL, gap);

  }

  public static StripLayout horizontal(int gap) {
    return new StripLayout(SwingConstants.HORIZONTAL, gap);
  }


  private ArrayList<Slot> slots;
  private int orientation;
  private int gap;


  public StripLayout( int orientation ) {
    this(orientation, 0);
  }

  

  /**
   * Rejects any orientation other than HORIZONTAL or VERTICAL and any negative gap, so the else
   * branches elsewhere only ever see VERTICAL.
   */
  public StripLayout(int orientation, int gap) {
    if( orientation != HORIZONTAL && orientation != VERTICAL )
      throw new IllegalArgumentException("Incorrect orientation passed");

    if( gap < 0 )
      throw new IllegalArgumentException("Gap Cannot be less than zero");

    slots = new ArrayList<Slot>();
    this.gap = gap;
    this.orientation = orientation;
  }

  public int getOrientation() { return orientation; }


  /**
   * Removes only the first slot holding this exact component instance, so a component added twice
   * still has one slot after a call.
   */
  public void removeLayoutComponent(Component component) {
    if( component == null || isEmpty() )
      return;

    synchronized( component.getTreeLock() ) {
      Iterator iterator = slots.iterator();
      Slot slot;
      while( iterator.hasNext() ) {
        slot = (Slot)iterator.next();
        if( slot.component == component ) {
          iterator.remove();
          break;
        }
      }
    }
  }



  /**
   * Reads the sizes while holding the container's tree lock, as AWT layout managers do.
   */
  public Dimension preferredLayoutSize(Container container) {
    if( container == null )
      return null;
    
    synchronized( container.getTreeLock() ) {
      if( orientation == HORIZONTAL )
        return preferredHorizontal( container );
      else if( orientation == VERTICAL )
        return preferredVertical( container );
      else
        return null;
    }
  }


  /**
   * Like preferredLayoutSize but summed from minimum sizes; Integer slots still count their fixed
   * size.
   */
  public Dimension minimumLayoutSize(Container container) {
    if( container == null )
      return null;
    
    synchronized( container.getTreeLock() ) {
      if( orientation == HORIZONTAL )
        return minimumHorizontal( container );
      else if( orientation == VERTICAL )
        return minimumVertical( container );
      else
        return null;
    }
  }


  /**
   * W and H are the inner size after insets, and every component is stretched across the whole
   * inner size on the cross axis.
   */
  public void layoutContainer(Container container) {
    if( container == null || isEmpty() )
      return;

    synchronized( container.getTreeLock() ) {
      final Insets INSETS = container.getInsets();
      final int W = container.getWidth() - (INSETS.left + INSETS.right);
      final int H = container.getHeight() - (INSETS.top + INSETS.bottom);
      
      if( orientation == HORIZONTAL )
        layoutHorizontal( container, INSETS, W, H );
      else
        layoutVertical( container, INSETS, W, H );
    }
  }



  /**
   * Places visible slots left to right from the left inset, each at the full inner height. Worked
   * case: inner width 300, gap 5, and slots of preferred width 50, Integer 40 and two fill slots.
   * fillWidth gives 97, so the slots start at x 0, 55 and 100. The first fill ends at 197, so the
   * next slot starts at 202. The last fill gets 97 plus the 1 pixel left over (300 minus 299), so
   * it ends at 300.
   */
  public void layoutHorizontal( Container container, Insets insets, int width, int height ) { 
    int x = insets.left;
    final int Y = insets.top;

    int slotWidth = 0;
    final int FILLW = fillWidth( width );

    Component component;
    Dimension pref;
    Slot slot;
    for( Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
      slot = (Slot)iterator.next();
      component = slot.component;
      if( !component.isVisible() )
        continue;

      pref = component.getPreferredSize();
      if( slot.constraint == null )
        slotWidth = pref.width;
      else if( FILL_CONSTRAINT.equals( slot.constraint.toString() ) ) {
        // A fill slot is never narrower than its minimum width, while Integer slots are used as
        // given without any clamp.
        slotWidth = FILLW;

        // The last fill slot also takes whatever space the later slots leave over
        if( isLastFill( component ) )
          slotWidth += remainingHorizontal( width, x + slotWidth + (isLastVisible(
                  component ) ? 0 : gap) - insets.left, slots.indexOf(slot) + 1 );

        // The minimum is applied after adding the leftover, so a negative leftover can shrink the
        // last fill slot only down to its minimum.
        int min = component.getMinimumSize().width;
        if( slotWidth < min )
          slotWidth = min;
      }
      else if( slot.constraint instanceof Integer )
          slotWidth = ((Integer)slot.constraint).intValue();

      // Set bounds
      component.setSize( slotWidth, height );
      component.setLocation( x, Y );

      // Update x
      if( gap == 0 )
        x += slotWidth;
      else
        x += slotWidth + (isLastVisible(component) ? 0 : gap);

    }
  }



  
  /**
   * Stacks visible slots top to bottom from the top inset, each spanning the full inner width,
   * with fillHeight supplying the shared fill height and the last fill slot taking the leftover
   * height.
   */
  public void layoutVertical( Container container, Insets insets, int width, int height ) {
    int x = insets.left;
    int y = insets.top;

    int slotHeight = 0;
    final int FILLH = fillHeight( height );

    Component component;
    Dimension pref;
    Slot slot;
    for( Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
      slot = (Slot)iterator.next();
      component = slot.component;
      if( !component.isVisible() )
        continue;

      pref = component.getPreferredSize();
      if( slot.constraint == null )
        slotHeight = pref.height;
      else if( FILL_CONSTRAINT.equals( slot.constraint.toString() ) ) {
        slotHeight = FILLH;

        // The last fill slot also takes whatever space the later slots leave over
        if( isLastFill( component ) )
          slotHeight += remainingVertical( height, y + slotHeight + (isLastVisible(
                  component) ? 0 : gap) - insets.top, slots.indexOf(slot) + 1 );

        int min = component.getMinimumSize().height;
        if( slotHeight < min )
          slotHeight = min;
      }
      else if( slot.constraint instanceof Integer )
          slotHeight = ((Integer)slot.constraint).intValue();

      // Set bounds
      component.setSize( width, slotHeight );
      component.setLocation( x, y );

      // Update y
      if( gap == 0 )
        y += slotHeight;
      else
        y += slotHeight + (isLastVisible(component) ? 0 : gap);

    }
  }


  /**
   * Returns what is left of width once taken has been used. Taken already covers everything up to
   * and including the fill slot and its trailing gap. To it are added each later visible slot's
   * preferred or Integer width and the gaps after all but the final visible one. The result is
   * negative when the later slots overrun, which shrinks the last fill slot.
   */
  private int remainingHorizontal( int width, int taken, int index ) {
    Slot s;
    int size = slots.size();
    for( int i = index; i < size; i++ ) {
      s = slots.get( i );
      if( !s.component.isVisible() )
        continue;
      if( s.constraint == null )
        taken += s.component.getPreferredSize().width;
      else
        taken += ((Integer)s.constraint).intValue();

      if( gap != 0 && !isLastVisible(s.component) )
        taken += gap;
    }
    return width - taken;
  }


  /**
   * Height counterpart of remainingHorizontal, summing preferred or Integer heights of the later
   * visible slots.
   */
  private int remainingVertical( int height, int taken, int index ) {
    Slot s;
    int size = slots.size();
    for( int i = index; i < size; i++ ) {
      s = slots.get( i );
      if( !s.component.isVisible() )
        continue;
      if( s.constraint == null )
        taken += s.component.getPreferredSize().height;
      else 
        taken += ((Integer)s.constraint).intValue();

      if( gap != 0 && !isLastVisible(s.component) )
        taken += gap;
    }
    return height - taken;
  }
  

  /**
   * True only if c is the visible slot nearest the end, so no gap is added after the final visible
   * component; false when nothing is visible.
   */
  private boolean isLastVisible( Component c ) {
    Slot s;
    for( int i = (slots.size() - 1); i > -1; i-- )
      if( (s = slots.get( i )).component.isVisible() )
        return (s.component == c);
    return false;
  }


  /**
   * True only if c belongs to the visible fill slot nearest the end, the one that absorbs the
   * leftover space.
   */
  private boolean isLastFill( Component c ) {
    Slot s;
    for( int i = (slots.size() - 1); i > -1; i-- ) {
      s = slots.get( i );
      if( s.component.isVisible() && s.constraint != null &&
            s.constraint.toString().equals( FILL_CONSTRAINT ) )
        return (s.component == c);
    }
    return false;
  }


  /**
   *
   * Adds the component, using its name as the constraint.
   *
   * @param name name associated to the component to be added
   * @param component component to be added to the layout
   */
  public void addLayoutComponent(String name, Component component) {
    // The name becomes the constraint, so adding with the name "fill" makes a fill slot.
    addLayoutComponent( component, name );
  }


  /**
   * Appends a slot, ignoring a null component; the constraint is stored as given and only
   * interpreted at layout time.
   */
  public void addLayoutComponent( Component component, Object constraint ) {
    if( component == null )
      return;

    synchronized( component.getTreeLock() ) {
      Slot s = new Slot();
      s.component = component;
      s.constraint = constraint;
      slots.add( s );
    }
  }



  /**
   * Reports the preferred size as the maximum, and null when there are no slots.
   */
  public Dimension maximumLayoutSize(Container container) {
    if( container == null ) 
      return null;
    
    synchronized( container.getTreeLock() ) {
      if( isEmpty() )
          return null;
      else if( orientation == HORIZONTAL )
        return preferredHorizontal( container );
      else if( orientation == VERTICAL )
        return preferredVertical( container );
      else
        return null;
    }
  }


  /**
   * Zero alignment on both axes, meaning left and top.
   */
  public float getLayoutAlignmentX(Container container) {
    return 0;
  }


  public float getLayoutAlignmentY(Container container) {
    return 0;
  }


  /**
   * Nothing is cached, so every size query recomputes from the slots and there is nothing to
   * clear.
   */
  public void invalidateLayout(Container container) { }



  // PRIVATE HORIZONTAL / VERTICAL WORK



  private final int fillWidth( int width ) {
    // Width per fill slot is the space left after unconstrained and Integer slots and the gaps
    // between visible slots, split evenly and rounded down. It is never less than the largest
    // preferred width of any fill slot. Example: width 300, gap 5, slots of 50, Integer 40 and two
    // fills of preferred 20 and 30. That gives 90 fixed plus 15 of gaps, 195 available, and 97
    // each.
    if( isEmpty() )
      return 0;
    
    int totalPref, fillCount, fillMaxPref;
    totalPref = fillCount = fillMaxPref = 0;
    int numNumerics = 0;
    int numFills = 0;
    
    Object o;
    Slot slot;
    Component component;
    Dimension pref;
    for( Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
      if( (o = iterator.next()) == null || !(o instanceof Slot) )
        continue;
      slot = (Slot)o;
      
      component = slot.component;
      if( component == null || !component.isVisible() )
        continue;

      pref = component.getPreferredSize();
      if( slot.constraint == null ) {
        if( pref != null )
          totalPref += pref.width;
        // Every visible slot adds one gap to numNumerics or numFills; the fill tally later drops
        // one, leaving one gap fewer than the visible slots.
        numNumerics += gap;
      }
      else if( slot.constraint instanceof Integer ) {
        totalPref += ((Integer)slot.constraint).intValue();
        numNumerics += gap;
      }
      else if( slot.constraint instanceof String &&
                FILL_CONSTRAINT.equals( slot.constraint.toString() ) ) {
        fillCount++;
        if( pref != null && pref.width > fillMaxPref )
          fillMaxPref = pref.width;
        numFills += gap;
      }
    }

    
    totalPref += numNumerics;
    // With exactly one fill slot numFills equals gap and adds nothing, which still leaves one gap
    // fewer than the visible slots.
    totalPref += ( numFills > gap ? (numFills - gap) : 0 );
    
    int avail = ( width > totalPref ? (width - totalPref) : 0 );
    // No share when there are no fill slots or when the space left is not more than the fill
    // count; the integer division already rounds down.
    int fill =  ( fillCount > 0 && avail > 0 && (avail - fillCount) > 0 ?
                      (int)Math.floor( (avail / fillCount) ) : 0 );
    
    // Return the number which is larger of what they asked for and equal shares
    return ( fillMaxPref > fill ? fillMaxPref : fill );
  }


  /**
   * Width sums preferred widths, with fill slots counting their preferred width and Integer slots
   * their number, plus gaps and side insets. Height is the tallest visible preferred height plus
   * top and bottom insets. With no slots the result is just the insets.
   */
  private final Dimension preferredHorizontal( Container container ) {
    Insets insets = container.getInsets();
    if( insets == null )
      insets = new Insets(0,0,0,0);
    
    if( container == null || isEmpty() )
      return new Dimension( (insets.left + insets.right), (insets.top + insets.bottom) );
    
    int maxHeight = 0;
    int width = 0;
    
    Object o;
    Slot slot;
    Component component;
    Dimension pref;
    for( Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
      if( (o = iterator.next()) == null || !(o instanceof Slot) )
        continue;
      slot = (Slot)o;

      component = slot.component;
      if( component == null || !component.isVisible() )
        continue;
      
      pref = component.getPreferredSize();
      if( slot.constraint == null || (slot.constraint instanceof String &&
            "fill".equalsIgnoreCase( slot.constraint.toString() )) ) 
      {
        if( pref != null )
          width += pref.width;
      }
      else if( slot.constraint instanceof Integer )
        width += ((Integer)slot.constraint).intValue();
      
      if( pref != null ) {
        int h = pref.height + insets.top + insets.bottom;
        if( h > maxHeight )
          maxHeight = h;
      }
    }

    int numGaps = (visibleCount() - 1) * gap;
    return new Dimension( width + numGaps + insets.left + insets.right, maxHeight );
  }


  /**
   * Height sums the slots plus gaps and the top and bottom insets; width is the widest preferred
   * width plus side insets. With no slots it returns 0 by 0, without insets.
   */
  private final Dimension preferredVertical( Container container ) {
    Insets insets = container.getInsets();
    if( insets == null )
      insets = new Insets(0,0,0,0);

    int maxWidth, height;
    maxWidth = height = 0;
    
    if( isEmpty() )
      return new Dimension( maxWidth, height );
    
    Object o;
    Slot slot;
    Component component;
    Dimension pref;
    for( Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
      if( (o = iterator.next()) == null || !(o instanceof Slot) )
        continue;
      slot = (Slot)o;
      
      component = slot.component;
      if( component == null || !component.isVisible() )
        continue;

      pref = component.getPreferredSize();
      if( slot.constraint == null ) {
        if( pref != null )
          height += pref.height;
      }
      else if( slot.constraint instanceof String &&
                FILL_CONSTRAINT.equalsIgnoreCase(slot.constraint.toString()) )
        height += pref.height;
      else if( slot.constraint instanceof Integer )
        height += ((Integer)slot.constraint).intValue();

      if( pref != null ) {
        int w = pref.width + insets.left + insets.right;
        if( w > maxWidth )
          maxWidth = w;
      }
    }

    int numGaps = (visibleCount() - 1) * gap;
    return new Dimension( maxWidth, height + numGaps + insets.top + insets.bottom );
  }


  /**
   * Same sums as preferredHorizontal but over minimum sizes for unconstrained and fill slots;
   * Integer slots still count their fixed width.
   */
  private final Dimension minimumHorizontal( Container container ) {
    Insets insets = container.getInsets();
    if( insets == null )
      insets = new Insets(0,0,0,0);

    if( container == null || isEmpty() )
      return new Dimension( (insets.left + insets.right), (insets.top + insets.bottom) );
    
    int maxHeight, width;
    maxHeight = width = 0;
    
    for( Slot s : slots ) {
      if( s.component == null || !s.component.isVisible() )
        continue;

      Dimension dim = s.component.getMinimumSize();
      if( s.constraint == null || s.constraint.toString().equals( FILL_CONSTRAINT ) )
        width += dim.width;
      else
        width += ((Integer)s.constraint).intValue();

      if( dim != null ) {
        int h = dim.height + insets.top + insets.bottom;
        if( h > maxHeight )
          maxHeight = h;
      }
    }
    
    int numGaps = (visibleCount() - 1) * gap;
    return new Dimension( width + numGaps + insets.left + insets.right, maxHeight );
  }

  /**
   * Column counterpart of minimumHorizontal, summing minimum or Integer heights and taking the
   * widest minimum width.
   */
  private final Dimension minimumVertical( Container container ) {
    Insets insets = container.getInsets();
    if( insets == null )
      insets = new Insets(0,0,0,0);

    int maxWidth, height;
    maxWidth = height = 0;
    
    if( isEmpty() )
      return new Dimension( maxWidth, height );
    
    for( Slot s : slots ) {
      if( s.component == null || !s.component.isVisible() )
        continue;

      Dimension dim = s.component.getMinimumSize();
      if( s.constraint == null || s.constraint.toString().equals( FILL_CONSTRAINT ) )
        height += dim.height;
      else
        height += ((Integer)s.constraint).intValue();

      if( dim != null ) {
        int w = dim.width + insets.left + insets.right;
        if( w > maxWidth )
          maxWidth = w;
      }
    }

    int numPads = (visibleCount() - 1) * gap;
    return new Dimension( maxWidth, height + numPads + insets.top + insets.bottom );
  }


  /**
   * Height per fill slot is the inner height minus unconstrained and Integer heights and the gaps,
   * split evenly and rounded down. Unlike the width version it ignores the fill slots' preferred
   * heights. It returns 0 when totalPref, the fixed heights plus gaps, is zero.
   */
  private final int fillHeight( int height ) {
    if( isEmpty() )
      return 0;
    
    int totalPref, fillCount;
    totalPref = fillCount = 0;
    int numNumerics = 0;
    int numFills = 0;
    
    Object o;
    Slot slot;
    Component component;
    Dimension pref;
    for( Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
      if( (o = iterator.next()) == null || !(o instanceof Slot) )
        continue;
      slot = (Slot)o;
      
      component = slot.component;
      if( component == null || !component.isVisible() )
        continue;

      pref = component.getPreferredSize();
      if( slot.constraint == null ) {
        if( pref != null )
          totalPref += pref.height;
        numNumerics += gap;
      }
      else if( slot.constraint instanceof Integer ) {
        totalPref += ((Integer)slot.constraint).intValue();
        numNumerics += gap;
      }
      else if( slot.constraint instanceof String &&
                FILL_CONSTRAINT.equalsIgnoreCase( slot.constraint.toString() ) )  {
        fillCount++;
        numFills += gap;
      }
    }

    totalPref += ( numNumerics > 0 ? numNumerics : 0 );
    totalPref += ( numFills > gap ? (numFills - gap) : 0 );

    int avail = ( height > totalPref ? height - totalPref : 0 );
    return ( fillCount > 0 && totalPref > 0 &&
               avail > 0 && (avail - fillCount) > 0 ?
                    (int)Math.floor( (avail / fillCount) ) : 0 );
  }


  /**
   * Counts hidden slots too; visibleCount gives the number actually laid out.
   */
  private final boolean isEmpty() {
    return( slots == null || slots.size() == 0 );
  }


  /**
   * Number of slots whose component is visible; the gap totals use one fewer than this.
   */
  private int visibleCount() {
    if( isEmpty() )
      return 0;

    int count = 0;

    Object o;
    Component component;
    for( Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
      o = iterator.next();

      if( o != null && (o instanceof Slot) &&
          (component = ((Slot)o).component) != null &&
          component.isVisible() )
      {
        count++;
      }
    }
    return count;
  }
}
