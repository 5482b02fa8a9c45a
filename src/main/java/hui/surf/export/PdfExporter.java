package hui.surf.export;

import hui.surf.bezier.Slice;
import hui.surf.curve.Outline;
import hui.surf.export2.ColorSettingsPanel;
import hui.surf.export2.GridSettingsPanel;
import hui.surf.export2.MarginsPanel;
import hui.surf.export2.PageSettingsPanel;
import hui.surf.export2.PageSettingsPanel.Section;
import hui.surf.export3.ValueUnitPanel;
import hui.surf.gcode.Board;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes the board's templates to PDF: the outline, the deck and bottom profiles, all slices
 * overlaid and each inner slice on a page of its own, with the page, margin, color and grid
 * settings of the Export PDF dialog. The sections go into one document, a page or more each, or
 * into one file per section.
 */
public class PdfExporter
   {
   /** PDF points per inch. */
   private static final double POINTS_PER_INCH = 72.0;

   /** PDF points per board centimetre at true size. */
   private static final double POINTS_PER_CM = POINTS_PER_INCH / 2.54;

   private final Board board;
   private final File file;
   private final boolean individualFiles;
   private final ColorSettingsPanel colors;
   private final GridSettingsPanel grid;
   private final List<PageSettingsPanel> sections = new ArrayList<PageSettingsPanel> ();

   /**
    * @param board the board to draw
    * @param file the PDF file; with individualFiles, the base of the section files' names
    * @param individualFiles true for one file per section, false for one file with all pages
    * @param colors the stroke colors and weights
    * @param grid the grid settings
    */
   public PdfExporter (Board board, File file, boolean individualFiles,
                       ColorSettingsPanel colors, GridSettingsPanel grid)
      {
      this.board = board;
      this.file = file;
      this.individualFiles = individualFiles;
      this.colors = colors;
      this.grid = grid;
      }

   /**
    * Adds a section; sections are written in the order they are added.
    */
   public void addSection (PageSettingsPanel section)
      {
      sections.add (section);
      }

   /**
    * Writes the added sections, either as pages of the one file or, with individual files, as
    * "name_Section.pdf" files beside it.
    *
    * @throws IOException if a file cannot be written or iText rejects the document
    */
   public void write () throws IOException
      {
      if (individualFiles)
         {
         // The .pdf suffix is matched in any case: fish.PDF gives the base fish, while out.txt is
         // kept whole and the files become out.txt_<section>.pdf.
         String base = file.getPath ().replaceFirst ("[.][pP][dD][fF]$", "");
         for (PageSettingsPanel section : sections)
            {
            List<PageSettingsPanel> one = new ArrayList<PageSettingsPanel> ();
            one.add (section);
            // Each section file holds that section's pages alone.
            writeDocument (new File (base + "_" + section.getSection () + ".pdf"), one);
            }
         }
      else
         writeDocument (file, sections);
      }

   /**
    * Writes one document holding the pages of the given sections.
    */
   private void writeDocument (File target, List<PageSettingsPanel> list) throws IOException
      {
      List<Page> pages = new ArrayList<Page> ();
      for (PageSettingsPanel section : list)
         addPages (section, pages);
      // A section can add no pages, such as the inner slices of a board with two slices or fewer.
      // This is checked before the stream opens, so no empty file is left behind.
      if (pages.isEmpty ())
         throw new IOException ("Nothing to export to " + target.getName ());

      OutputStream os = new FileOutputStream (target);
      try
         {
         // The first page's size is set before opening; each later page sets its own size before
         // newPage, which applies it to the page that follows.
         Document document = new Document (pages.get (0).getPageSize ());
         PdfWriter writer = PdfWriter.getInstance (document, os);
         document.open ();
         for (int i = 0; i < pages.size (); i++)
            {
            Page page = pages.get (i);
            if (i > 0)
               {
               document.setPageSize (page.getPageSize ());
               document.newPage ();
               }
            // PdfGraphics2D draws onto the page that is current, so the graphics are made again
            // for every page.
            PdfContentByte cb = writer.getDirectContent ();
            Rectangle size = page.getPageSize ();
            Graphics2D g = cb.createGraphics (size.getWidth (), size.getHeight ());
            page.paint (g);
            // Disposing ends the drawing on this page; it has to come before the next newPage.
            g.dispose ();
            }
         document.close ();
         }
      catch (DocumentException e)
         {
         // Wrapped so that callers handle a single exception type.
         throw new IOException ("PDF export failed: " + e.getMessage (), e);
         }
      finally
         {
         // Closed whether or not writing succeeded; a failed write can leave part of a file
         // behind.
         os.close ();
         }
      }

   /**
    * Adds the pages of one section: one page for the outline, the profiles and the overlaid
    * slices, and one page for each inner slice (the first and last slices are the tips, as in the
    * printed slices).
    */
   private void addPages (PageSettingsPanel section, List<Page> pages)
      {
      Section kind = section.getSection ();
      switch (kind)
         {
         case OUTLINE:
            {
            Outline outline = board.getOutline ();
            Page page = new Page (section, "Outline", colors.getOutlineColor (), colors.getOutlineWeight ());
            page.add (outline, new AffineTransform ());
            // The outline is one half of the board. Mirroring it across y = 0 draws the other
            // half, so the page shows the full plan shape.
            page.add (outline, AffineTransform.getScaleInstance (1, -1));
            pages.add (page);
            break;
            }
         case PROFILE:
            {
            Page page = new Page (section, "Profile", colors.getOutlineColor (), colors.getOutlineWeight ());
            // Deck and bottom share the page at their true heights, so the gap between them is the
            // thickness.
            page.add (board.getDeck (), new AffineTransform ());
            page.add (board.getBottom (), new AffineTransform ());
            pages.add (page);
            break;
            }
         case SLICES:
            {
            Page page = new Page (section, "Slices", colors.getSlicesColor (), colors.getSlicesWeight ());
            for (Slice slice : board.getSlices ())
               page.addMirrored (slice);
            pages.add (page);
            break;
            }
         case INDV_SLICES:
            {
            List<Slice> slices = board.getSlices ();
            // Starts at 1 and stops before the last slice. With 5 slices the pages are for slices
            // 1, 2 and 3; with two or fewer, no page is added.
            for (int i = 1; i < slices.size () - 1; i++)
               {
               Slice slice = slices.get (i);
               // The title reads like "Slice 2 at 91.5 cm". The decimal sign follows the default
               // locale.
               Page page = new Page (section, String.format ("Slice %d at %.1f cm", i, slice.getX2 ()),
                                     colors.getSlicesColor (), colors.getSlicesWeight ());
               page.addMirrored (slice);
               pages.add (page);
               }
            break;
            }
         default:
            // A section kind with no case here ends the export with this exception rather than a
            // blank page.
            throw new IllegalArgumentException ("No PDF template for section " + kind);
         }
      }

   /**
    * @return the length in PDF points.
    */
   private static float toPoints (double value, Unit unit)
      {
      // For example, 10 mm is 10 × 0.1 / 2.54 × 72 ≈ 28.35 points.
      return (float) (value * unit.factorTo (Unit.IN) * POINTS_PER_INCH);
      }

   /**
    * One page: the curves in board centimetres and the section settings that place them.
    */
   private class Page
      {
      /**
       * The shapes are kept in board cm; they are placed on the page only in paint.
       */
      private final PageSettingsPanel settings;
      private final String title;
      private final Color color;
      private final float weight;
      private final List<Shape> shapes = new ArrayList<Shape> ();

      Page (PageSettingsPanel settings, String title, Color color, ValueUnitPanel weight)
         {
         this.settings = settings;
         this.title = title;
         this.color = color;
         // The stroke weight is converted to points once, when the page is made.
         this.weight = toPoints (weight.getValue (), weight.getUnit ());
         }

      /**
       * Adds the curve, transformed in board coordinates.
       */
      void add (Outline curve, AffineTransform transform)
         {
         shapes.add (Outline.PathBuilder.toPath (curve, transform, false));
         }

      /**
       * Adds a half slice together with its mirror image across the centre line.
       */
      void addMirrored (Outline slice)
         {
         shapes.add (Outline.PathBuilder.toPath (slice, new AffineTransform (), true));
         }

      Rectangle getPageSize ()
         {
         Unit unit = settings.getPageSize ().getUnit ();
         // For example, a page of 21 × 29.7 cm gives about 595 × 842 points.
         return new Rectangle (toPoints (settings.getPageSize ().getWidth (), unit),
                               toPoints (settings.getPageSize ().getHeight (), unit));
         }

      /**
       * Draws the grid, the curves and the title inside the margins. Fitted to the page, the
       * curves are scaled to fill the area inside the margins; otherwise they are drawn at true
       * size, centred in it. PdfGraphics2D has its origin at the top left with y down, so board
       * y is turned up.
       */
      void paint (Graphics2D g)
         {
         Rectangle page = getPageSize ();
         MarginsPanel margins = settings.getMargins ();
         Unit marginUnit = settings.getMarginUnit ();
         double left = toPoints (margins.getLeft (), marginUnit);
         double top = toPoints (margins.getTop (), marginUnit);
         // The drawing area is the page less all four margins, each converted from the margin
         // unit.
         double areaWidth = page.getWidth () - left - toPoints (margins.getRight (), marginUnit);
         double areaHeight = page.getHeight () - top - toPoints (margins.getBottom (), marginUnit);
         Rectangle2D area = new Rectangle2D.Double (left, top, areaWidth, areaHeight);

         // The bounds are the union of all shapes, in board cm, before any page transform.
         Rectangle2D bounds = null;
         for (Shape shape : shapes)
            {
            if (bounds == null)
               bounds = shape.getBounds2D ();
            else
               bounds.add (shape.getBounds2D ());
            }
         // With no shapes, an empty box at the origin keeps the transform defined; the page then
         // holds only the grid and the title.
         if (bounds == null)
            bounds = new Rectangle2D.Double ();

         double scale = POINTS_PER_CM;
         // Fitting needs a box with both width and height, since a 0 would divide to an infinite
         // scale. Example: a 183 × 57 cm outline in a 500 × 770 point area gives min(500/183,
         // 770/57) ≈ 2.73 points per cm, printed as scale 1:10.38.
         if (settings.isFitToPage () && bounds.getWidth () > 0 && bounds.getHeight () > 0)
            scale = Math.min (areaWidth / bounds.getWidth (), areaHeight / bounds.getHeight ());
         // Read from the last step up: the box centre is moved to the origin, scaled with y
         // flipped, then moved to the area centre. The curves are therefore centred whether they
         // are fitted or drawn at true size.
         AffineTransform toPage = new AffineTransform ();
         toPage.translate (area.getCenterX (), area.getCenterY ());
         toPage.scale (scale, -scale);
         toPage.translate (-bounds.getCenterX (), -bounds.getCenterY ());

         // At true size, curves larger than the area are cut off at the margins instead of running
         // over them.
         g.setClip (area);
         // The grid is drawn first so the curves lie on top of it.
         if (grid.isGridEnabled ())
            paintGrid (g, area, toPage, scale);

         g.setColor (color);
         g.setStroke (new BasicStroke (weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         for (Shape shape : shapes)
            g.draw (toPage.createTransformedShape (shape));

         g.setColor (Color.black);
         g.setFont (new Font ("SansSerif", Font.PLAIN, 9));
         // Within 1e-9 of points per cm counts as true size. A fitted scale prints as 1:n; for
         // example 2.8346 points per cm prints 1:10.00.
         String scaleText = Math.abs (scale - POINTS_PER_CM) < 1e-9
               ? "full size" : String.format ("scale 1:%.2f", POINTS_PER_CM / scale);
         // The title sits 2 points right of and 10 points below the area's top left corner, inside
         // the clip.
         g.drawString (title + "   (" + scaleText + ")", (float) left + 2, (float) top + 10);
         }

      /**
       * Draws grid lines across the area, spaced by the grid size at the page's scale, through
       * the board's tail (x = 0 on the centre line) or through the centre of the page.
       */
      private void paintGrid (Graphics2D g, Rectangle2D area, AffineTransform toPage, double scale)
         {
         double step = grid.getGridSize () * grid.getGridSizeUnit ().factorTo (Unit.CM) * scale;
         // A grid finer than a point would only blacken the page.
         if (!(step >= 1.0))
            return;
         // Board (0, 0) is the tail on the centre line. Through toPage it becomes a page point,
         // which may lie outside the area.
         Point2D origin = grid.isTailOrigin ()
               ? toPage.transform (new Point2D.Double (0, 0), null)
               : new Point2D.Double (area.getCenterX (), area.getCenterY ());

         g.setColor (grid.getGridColor ());
         ValueUnitPanel gridWeight = grid.getGridWeight ();
         g.setStroke (new BasicStroke (toPoints (gridWeight.getValue (), gridWeight.getUnit ())));
         // Steps back from the origin to the first line at or right of the area's left edge, so
         // every line lies a whole number of steps from the origin. Example: origin 100, left edge
         // 30, step 25 gives 100 − floor(70/25) × 25 = 50. An origin left of the edge steps
         // forward instead.
         double x = origin.getX () - Math.floor ((origin.getX () - area.getMinX ()) / step) * step;
         for (; x <= area.getMaxX (); x += step)
            g.draw (new Line2D.Double (x, area.getMinY (), x, area.getMaxY ()));
         // The same for the rows, from the area's top edge down.
         double y = origin.getY () - Math.floor ((origin.getY () - area.getMinY ()) / step) * step;
         for (; y <= area.getMaxY (); y += step)
            g.draw (new Line2D.Double (area.getMinX (), y, area.getMaxX (), y));
         }
      }
   }
