/*
 * Serializes a Board into an ISO 10303-21 (STEP) text file by writing numbered entity instances
 * one after another. export calls writeHeader first, which resets the id counter and writes the
 * shared placement, units, geometric context and root SHAPE_REPRESENTATION, keeping their ids in
 * fields. The selected outline, profile and slice writers then emit B-spline curves and link them
 * to that root. writeProducts runs last: it ties the root to a product definition and closes the
 * DATA section. Every entity goes through writeEntity, which hands out increasing ids from nextId
 * so later entities can cite earlier ones, and writePoint lifts 2D Bezier nodes into 3D.
 */
package hui.surf.step;

import hui.surf.bezier.BezierFit;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.Outline;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;
import hui.surf.app.ShaperApp;

import java.awt.geom.Point2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class StepWriter extends ExporterBase {

    /**
     * Section switches set once by the constructor and read only while export runs.
     */
    private boolean exportOutline;
    private boolean exportProfiles;
    private boolean exportLayers;
    private boolean exportSurfaces;
    /**
     * When set, writeCartesianPoint exchanges the y and z of every point it writes.
     */
    private boolean swapAxes;
    /**
     * Replaced by its quote-free copy during writeHeader, so the field is altered after the first
     * export.
     */
    private String description;
    private Board board;
    /**
     * Opened by export and used by every write method, so none of them may run before export has
     * assigned it.
     */
    private BufferedWriter writer;
    /**
     * Id handed to the next entity by writeEntity. writeHeader resets it to 10, so the DATA
     * section of each file starts at #10.
     */
    private int nextId = 10;
    /**
     * Numbers the names of each curve set and wireframe representation pair. It is read for the
     * curve set and post-incremented for the wireframe, so both share one number, e.g. curve_set_1
     * and wireframe_rep_1.
     */
    private int curveSetIndex = 1;
    /**
     * Ids of the root shape representation, geometric context and first placement. They stay -1
     * until writeHeader assigns them, and the curve writers embed them as references.
     */
    private int shapeRepId = -1;
    private int contextId = -1;
    private int placementId = -1;

    /**
     * STEP entity keywords passed to writeEntity, which writes each one verbatim in front of its
     * parenthesized field list.
     */
    private static final String SHELL_BASED_SURFACE_MODEL = "SHELL_BASED_SURFACE_MODEL";

    private static final String CLOSED_SHELL = "CLOSED_SHELL";

    private static final String MANIFOLD_SURFACE_SHAPE_REPRESENTATION =
            "MANIFOLD_SURFACE_SHAPE_REPRESENTATION";

    private static final String ADVANCED_FACE = "ADVANCED_FACE";

    private static final String FACE_OUTER_BOUND = "FACE_OUTER_BOUND";

    private static final String EDGE_LOOP = "EDGE_LOOP";

    private static final String ORIENTED_EDGE = "ORIENTED_EDGE";

    private static final String EDGE_CURVE = "EDGE_CURVE";

    private static final String B_SPLINE_SURFACE_WITH_KNOTS =
            "B_SPLINE_SURFACE_WITH_KNOTS";

    private static final String VERTEX_POINT = "VERTEX_POINT";

    private static final String PLANE_ANGLE_MEASURE_WITH_UNIT =
            "PLANE_ANGLE_MEASURE_WITH_UNIT";

    private static final String APPLICATION_PROTOCOL_DEFINITION =
            "APPLICATION_PROTOCOL_DEFINITION";

    private static final String PRODUCT_RELATED_PRODUCT_CATEGORY =
            "PRODUCT_RELATED_PRODUCT_CATEGORY";

    private static final String PRODUCT_DEFINITION_CONTEXT =
            "PRODUCT_DEFINITION_CONTEXT";

    private static final String APPLICATION_CONTEXT = "APPLICATION_CONTEXT";

    private static final String PRODUCT_CONTEXT = "PRODUCT_CONTEXT";

    private static final String PRODUCT = "PRODUCT";

    private static final String PRODUCT_DEFINITION_FORMATION_WITH_SPECIFIED_SOURCE =
            "PRODUCT_DEFINITION_FORMATION_WITH_SPECIFIED_SOURCE";

    private static final String PRODUCT_DEFINITION = "PRODUCT_DEFINITION";

    private static final String PRODUCT_DEFINITION_SHAPE =
            "PRODUCT_DEFINITION_SHAPE";

    private static final String SHAPE_DEFINITION_REPRESENTATION =
            "SHAPE_DEFINITION_REPRESENTATION";

    private static final String PRESENTATION_LAYER_ASSIGNMENT =
            "PRESENTATION_LAYER_ASSIGNMENT";

    private static final String GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION =
            "GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION";

    private static final String SHAPE_REPRESENTATION_RELATIONSHIP =
            "SHAPE_REPRESENTATION_RELATIONSHIP";

    private static final String B_SPLINE_CURVE_WITH_KNOTS =
            "B_SPLINE_CURVE_WITH_KNOTS";

    private static final String GEOMETRIC_CURVE_SET = "GEOMETRIC_CURVE_SET";

    private static final String UNCERTAINTY_MEASURE_WITH_UNIT =
            "UNCERTAINTY_MEASURE_WITH_UNIT";

    private static final String SHAPE_REPRESENTATION = "SHAPE_REPRESENTATION";

    private static final String DIMENSIONAL_EXPONENTS =
            "DIMENSIONAL_EXPONENTS";

    private static final String CARTESIAN_POINT = "CARTESIAN_POINT";

    private static final String DIRECTION = "DIRECTION";

    private static final String AXIS2_PLACEMENT_3D = "AXIS2_PLACEMENT_3D";

    /**
     * Only stores the choices. No file is touched until export is called.
     */
    public StepWriter(boolean outline, boolean profiles, boolean layers,
            boolean surfaces, boolean swapYZ, String description) {
        this.exportOutline = outline;
        this.exportProfiles = profiles;
        this.exportLayers = layers;
        this.exportSurfaces = surfaces;
        this.swapAxes = swapYZ;
        this.description = description;
    }

    /**
     * The order is fixed: the header must come first because it resets ids and creates the context
     * the curves cite, and writeProducts must come last because it ends the DATA section and the
     * file.
     */
    @Override
    public void export(Board b, File f) throws IOException {
        this.board = b;
        this.writer = openWriter(f);

        // Only the bare file name goes into FILE_NAME, not its directory.
        writeHeader(f.getName());

        List<Integer> entityIds = new ArrayList<Integer>();
        if (exportOutline) {
            writeOutline(b);
        }
        if (exportProfiles) {
            writeProfiles(b);
        }
        if (exportLayers) {
            writeLayers(b);
        }

        // Reached whatever the flags are, so a file with every section switched off still gets the
        // header entities and the product chain.
        writeProducts();
        writer.close();
    }

    private void writeHeader(String name) throws IOException {
        // Make sure the description string has no quotes or the file
        // will be read incorrectly

        StringBuffer sb = new StringBuffer(description);
        // Each single-quote character, which delimits STEP strings, becomes a space. This keeps
        // the string length unchanged, unlike the doubling used for the file name below.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == 0x27) {
                sb.setCharAt(i, ' ');
            }
        }
        description = sb.toString();
        // The description is wrapped as a one-element STEP list, ('...').
        String descrip = "('" + description + "')";
        String time = "'" + timestamp() + "'";

        // Writes the exchange-structure preamble and the three HEADER entities: FILE_DESCRIPTION,
        // FILE_NAME and FILE_SCHEMA.
        writer.write("ISO-10303-21;\n");
        writer.write("HEADER;\n");
        writer.write("/* Generated by Foilcraft\n");
        writer.write(" * (www.foilcraft.example)\n");
        writer.write(" */\n");
        writer.write("/* OPTION: using custom schema-name function */\n\n");
        writer.write("FILE_DESCRIPTION(\n");
        writer.write("/* description */ " + descrip + ",\n");
        writer.write("/* implementation_level */ '2;1');\n\n");
        writer.write("FILE_NAME(\n");
        // In a STEP string a quote is escaped by doubling it, so a name like a'b is written as
        // 'a''b'.
        writer.write("/* name */ '" + name.replace("'", "''") + "',\n");
        writer.write("/* time_stamp */ " + time + ",\n");
        writer.write("/* author */ (''),\n");
        writer.write("/* organization */ (''),\n");
        writer.write("/* preprocessor_version */ 'ST-DEVELOPER v15',\n");
        writer.write("/* originating_system */ '',\n");
        writer.write("/* authorisation */ '');\n\n");

        writer.write("FILE_SCHEMA (('AUTOMOTIVE_DESIGN'));\n");
        writer.write("ENDSEC;\n\n");

        // Entity ids restart here, so references in this file never depend on an earlier export by
        // the same writer.
        nextId = 10;
        writer.write("DATA;\n");

        // Seven zero exponents; this entity is later cited by the NAMED_UNIT of the degree unit.
        int dimExponentsId = writeEntity(DIMENSIONAL_EXPONENTS, new String[] { "0.",
                "0.", "0.", "0.", "0.", "0.", "0." });
        int xDirId = writeEntity(DIRECTION, new String[] { "''", "(1.,0.,0.)" });
        int zDirId = writeEntity(DIRECTION, new String[] { "''", "(0.,0.,1.)" });
        int originId = writeEntity(CARTESIAN_POINT, new String[] { "''",
                "(0.,0.,0.)" });
        // A second, identical axis set. Only the root SHAPE_REPRESENTATION cites the placement
        // built from it, while wireframes cite placementId.
        int xDir2Id = writeEntity(DIRECTION, new String[] { "''", "(1.,0.,0.)" });
        int zDir2Id = writeEntity(DIRECTION, new String[] { "''", "(0.,0.,1.)" });
        int origin2Id = writeEntity(CARTESIAN_POINT, new String[] { "''",
                "(0.,0.,0.)" });
        // AXIS2_PLACEMENT_3D takes its fields as location, then axis (Z), then reference direction
        // (X), which sets the order of the ids.
        placementId =
                writeEntity(AXIS2_PLACEMENT_3D, new String[] { "'', #" + originId
                        + ",#" + zDirId + ",#" + xDirId });
        int placement2Id =
                writeEntity(AXIS2_PLACEMENT_3D, new String[] { "'', #" + origin2Id
                        + ",#" + zDir2Id + ",#" + xDir2Id });
        // An empty type makes writeEntity emit a complex instance,
        // #n=(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(...)), which combines several supertypes in one
        // entity. The length unit is the centimetre, so every coordinate written later is in
        // centimetres.
        int lengthUnitId =
                writeEntity("", new String[] { "\nLENGTH_UNIT()\n"
                        + "NAMED_UNIT(*)\n"
                        + "SI_UNIT(.CENTI.,.METRE.)\n" });
        // A distance tolerance of 0.001 expressed in the centimetre unit just written.
        int uncertaintyId =
                writeEntity(UNCERTAINTY_MEASURE_WITH_UNIT, new String[] {
                        "LENGTH_MEASURE(0.001)", "#" + lengthUnitId,
                        "'DISTANCE_ACCURACY_VALUE'",
                        "'Maximum model space distance between geometric "
                                + "entities at asserted connectivities'" });
        int solidAngleUnitId =
                writeEntity("", new String[] { "\nNAMED_UNIT(*)\n"
                        + "SI_UNIT($,.STERADIAN.)\n" + "SOLID_ANGLE_UNIT()\n" });
        int radianUnitId =
                writeEntity("", new String[] { "\nNAMED_UNIT(*)\n"
                        + "PLANE_ANGLE_UNIT()\n" + "SI_UNIT($,.RADIAN.)\n" });
        // Conversion factor for the DEGREES unit, measured in the radian unit written just before.
        int planeAngleMeasureId =
                writeEntity(PLANE_ANGLE_MEASURE_WITH_UNIT, new String[] {
                        "PLANE_ANGLE_MEASURE(0.01745329252)", "#" + radianUnitId });
        int degreeUnitId =
                writeEntity("", new String[] { "\nCONVERSION_BASED_UNIT('DEGREES',"
                        + "#" + planeAngleMeasureId
                        + ")\n"
                        + "NAMED_UNIT(#" + dimExponentsId
                        + ")\n" + "PLANE_ANGLE_UNIT()\n" });
        // Complex context combining three-dimensional geometry, the tolerance and the three units.
        // Every wireframe and manifold representation refers to it through contextId.
        contextId =
                writeEntity("", new String[] { "\nGEOMETRIC_REPRESENTATION_CONTEXT(3)\n"
                        + "GLOBAL_UNCERTAINTY_ASSIGNED_CONTEXT((#" + uncertaintyId
                        + "))\n"
                        + "GLOBAL_UNIT_ASSIGNED_CONTEXT((#" + solidAngleUnitId
                        + ",#" + degreeUnitId
                        + ",#" + lengthUnitId
                        + "))\n"
                        + "REPRESENTATION_CONTEXT('ID1','3D')\n" });
        // Root representation that every curve set is attached to by a
        // SHAPE_REPRESENTATION_RELATIONSHIP, and that writeProducts links to the product.
        shapeRepId =
                writeEntity(SHAPE_REPRESENTATION, new String[] { "'Document'",
                        "(#" + placementId + ",#" + placement2Id + ")",
                        "#" + contextId });
    }

    /**
     * The outline is drawn in the XY plane at the origin and mirrored on Y. The stored half is
     * reflected across the local x axis to give a closed outline, then grouped as its own curve
     * set.
     */
    private void writeOutline(Board b) throws IOException {
        List<Integer> entityIds = new ArrayList<Integer>();
        Outline o = b.getOutline();
        int id = writeCurve(o, AxisPlane.XY, 0, 0, 0, MirrorAxis.Y);
        entityIds.add(id);
        writeCurveSet(entityIds, false);
    }

    /**
     * Each slice is placed in a YZ plane at its own X2 station and lifted by the bottom height
     * there. It is mirrored on local X, which becomes world Y, so a half section becomes a closed
     * one.
     */
    private void writeLayers(Board b) throws IOException {
        AxisPlane plane = AxisPlane.YZ;
        List<Integer> entityIds = new ArrayList<>();
        for (Slice s : b.getSlices()) {
            double offset = b.getBottomAt(s.getX2());
            int id = writeCurve(s, plane, s.getX2(), 0, offset, MirrorAxis.X);
            // Gives each slice curve its own Default layer assignment. writeCurveSet then adds
            // another one covering the whole group.
            writeEntity(PRESENTATION_LAYER_ASSIGNMENT, new String[] {
                    "'Default'", "''", "(#" + id + ")" });
            entityIds.add(id);
        }

        writeCurveSet(entityIds, false);
    }

    /**
     * Builds a single bounded B-spline face through the slices. It writes the slice curves as a
     * wireframe, makes an edge from each slice's first anchor to its last anchor, gathers the
     * edges in one loop, and builds a surface whose control point rows come from resampled slices.
     * The face is then wrapped in shell, shell model and manifold representation entities. Every
     * slice needs at least one node because pts.get(0) is read.
     */
    private void writeSurfaces(Board b) throws IOException {
        AxisPlane plane = AxisPlane.YZ;
        List<Slice> slices = b.getSlices();

        // Write out the curves for the "wireframe" representation

        List<Integer> curveIds = new ArrayList<>();
        // Built as "(#a,#b,#c)". The closing parenthesis is appended only with the last id, so an
        // empty slice list leaves "(" unclosed.
        String curvesContents = "(";
        for (int i = 0; i < slices.size(); i++) {
            Slice s = slices.get(i);
            int id = writeCurve(s, AxisPlane.YZ, s.getX2(), 0,
                    b.getBottomAt(s.getX2()), MirrorAxis.X);
            curvesContents += ("#" + id);
            curvesContents += (i < slices.size() - 1 ? "," : ")");
            curveIds.add(id);
        }

        int curveSetId = writeEntity(GEOMETRIC_CURVE_SET, new String[] {
                "'curve_set_" + curveSetIndex + "'", curvesContents });
        int id =
                writeEntity(
                        GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION,
                        new String[] { "'wireframe_rep_" + (curveSetIndex++)
                                + "'", "(#" + curveSetId + ",#" + placementId
                                + ")", "#" + contextId });
        // Links the wireframe to the root representation, as writeCurveSet does.
        writeEntity(SHAPE_REPRESENTATION_RELATIONSHIP, new String[] { "''",
                "''", "#" + shapeRepId, "#" + id });

        // Write out the vertex and edge information

        List<Integer> edgeIds = new ArrayList<>();
        for (int i = 0; i < slices.size(); i++) {
            Slice s = slices.get(i);
            double x = s.getX2();
            double y = b.getBottomAt(x);
            List<CubicBezier> pts = s.getPoints();

            // Start at the first anchor
            Point2D.Double v = pts.get(0).getAnchor();
            // End vertices are written from the unmirrored first and last anchors, shifted by the
            // same station and bottom offset as the curve.
            int v1 = writeEntity(VERTEX_POINT, new String[] {
                    "''",
                    "#" + writePoint(v, plane, x, 0, y)
            });

            // Finish at the end
            v = pts.get(pts.size() - 1).getAnchor();
            int v2 = writeEntity(VERTEX_POINT, new String[] {
                    "''",
                    "#" + writePoint(v, plane, x, 0, y)
            });

            // The edge runs from v1 to v2 along the slice curve written earlier with the same
            // index. The trailing .T. states that the edge agrees in direction with that curve.
            int e = writeEntity(EDGE_CURVE, new String[] {
                    "''",
                    "#" + v1,
                    "#" + v2,
                    "#" + curveIds.get(i),
                    ".T."
            });
            edgeIds.add(e);
        }

        // Write out the oriented edges

        List<Integer> oriEdgeIds = new ArrayList<Integer>();
        for (Integer eid : edgeIds) {
            // The two asterisks mark the start and end vertices as derived from the referenced
            // edge.
            int orid = writeEntity(ORIENTED_EDGE, new String[] {
                    "''",
                    "*",
                    "*",
                    "#" + eid,
                    ".T."
            });
            oriEdgeIds.add(orid);
        }

        String orEdgesStr = "(";
        for (int i = 0; i < oriEdgeIds.size(); i++) {
            orEdgesStr += "#" + oriEdgeIds.get(i);
            orEdgesStr += (i < oriEdgeIds.size() - 1) ? "," : ")";
        }

        // Write edge loop

        int loopId = writeEntity(EDGE_LOOP, new String[] {
                "''",
                orEdgesStr
        });

        // Write outer bound

        int outerBoundId = writeEntity(FACE_OUTER_BOUND, new String[] {
                "''",
                "#" + loopId,
                ".T."
        });

        // Create surface

        List<List<Integer>> allPoints = new ArrayList<>();
        // Each slice is rebuilt at its own station by makeIntermediateSlice, and the points
        // returned by splitAtExtreme become one row of the surface's control grid, placed just
        // like the slice curves.
        for (int i = 0; i < slices.size(); i++) {
            Slice s = slices.get(i);
            List<Integer> points = new ArrayList<>();

            double[][] pts =
                    BezierFit.splitAtExtreme(Slice.makeIntermediateSlice(b,
                            s.getX2(), -1).getValues(), false);
            for (double[] pct : pts) {
                Point2D.Double pc =
                        new Point2D.Double(pct[0], pct[1]);
                int pid = writePoint(pc, plane, s.getX2(), 0, b.getBottomAt(s.getX2()));
                System.out.println("Point at (" + pc.x + "," + pc.y + ")");
                points.add(pid);
            }
            allPoints.add(points);
        }

        // Nests the rows as ((#a,#b),(#c,#d)). The last row closes both its own list and the outer
        // one.
        String controlPointsStr = "(";
        for (int i = 0; i < allPoints.size(); i++) {
            List<Integer> pis = allPoints.get(i);
            controlPointsStr += "(";
            for (int j = 0; j < pis.size(); j++) {
                controlPointsStr += "#" + pis.get(j);
                controlPointsStr += (j < pis.size() - 1) ? "," : "";
            }
            controlPointsStr +=
                    (i < allPoints.size() - 1) ? ")," : (")" + ")");
        }

        // Control point multiplicities
        String mS = "(4,";
        for (int c = 0; c < 5; c++) {
            mS += ("3" + ",");
        }
        mS += ("4" + ")");

        // U knots
        String knotsS = "(";
        for (int i = 0; i < 7; i++) {
            knotsS += (Integer.toString(i) + ".");
            knotsS += (i < slices.size() - 1) ? "," : ")";
        }

        // V knot multiplicities
        String mTS = "(4,";
        for (int c = 0; c < slices.size() - 2; c++) {
            mTS += ("3" + ",");
        }
        mTS += ("4" + ")");

        String knotsTS = "(";
        for (int i = 0; i < slices.size(); i++) {
            knotsTS += (Integer.toString(i) + ".");
            knotsTS += (i < slices.size() - 1) ? "," : ")";
        }

        // The degrees are 3 in U and 1 in V, so the surface is linear between neighboring slice
        // rows.
        int surfaceId = writeEntity(B_SPLINE_SURFACE_WITH_KNOTS, new String[] {
                "''",
                "3",
                "1",
                controlPointsStr,
                ".UNSPECIFIED.",
                ".T.",
                ".T.",
                ".F.",
                mS,
                mTS,
                knotsS,
                knotsTS,
                ".UNSPECIFIED.",
        });

        // Create advanced face from the surface
        int afId = writeEntity(ADVANCED_FACE, new String[] {
                "''",
                "(#" + outerBoundId + ")",
                "#" + surfaceId,
                ".T."
        });

        // Create closed shell
        int csId = writeEntity(CLOSED_SHELL, new String[] {
                "''",
                "(#" + afId + ")",
        });

        // Create "curveless" surface
        int shellSurfaceId = writeEntity(SHELL_BASED_SURFACE_MODEL, new String[] {
                "'shell_1'",
                "(#" + csId + ")"
        });

        // Create representation from created surface and add to board's representation
        int manifoldRepId = writeEntity(MANIFOLD_SURFACE_SHAPE_REPRESENTATION, new String[] {
                "'shell_rep_0'",
                "(#" + shellSurfaceId + ",#" + placementId + ")",
                "#" + contextId
        });

        // Write out the presentation layer
        writeEntity(PRESENTATION_LAYER_ASSIGNMENT, new String[] {
                "'Default'",
                "''",
                "(#" + shellSurfaceId + ")"
        });

        writeEntity(SHAPE_REPRESENTATION_RELATIONSHIP, new String[] {
                "''",
                "''",
                "#" + shapeRepId,
                "#" + manifoldRepId
        });
    }

    /**
     * Deck and bottom are written as open, unmirrored curves in the XZ plane at the origin and
     * grouped in one curve set.
     */
    private void writeProfiles(Board b) throws IOException {
        List<Integer> entityIds = new ArrayList<Integer>();
        entityIds.add(writeCurve(b.getDeck(), AxisPlane.XZ, 0, 0, 0,
                MirrorAxis.NONE));
        entityIds.add(writeCurve(b.getBottom(), AxisPlane.XZ, 0, 0, 0,
                MirrorAxis.NONE));
        writeCurveSet(entityIds, false);
    }

    /**
     * Wraps the given curve ids in a GEOMETRIC_CURVE_SET, puts that set with the shared placement
     * into a wireframe representation, and links it under the root representation. The ids are
     * listed as "(#a,#b)", and an empty list gives "()".
     */
    private void writeCurveSet(List<Integer> entityIds, boolean individualCurves)
    throws IOException {
        String curves = "(";
        for (int i = 0; i < entityIds.size(); i++) {
            curves += "#" + entityIds.get(i);
            curves += (i < entityIds.size() - 1 ? ",": "");
        }
        curves += ")";
        int curveSetId = writeEntity(GEOMETRIC_CURVE_SET, new String[] {
            "'curve_set_" + curveSetIndex + "'",
            curves
        });

        int id =
                writeEntity(
                        GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION, new String[] {
                                "'wireframe_rep_" + (curveSetIndex++) + "'",
                                "(#" + curveSetId
                                + ",#" + placementId + ")",
                                "#" + contextId
                        });

        writeEntity(SHAPE_REPRESENTATION_RELATIONSHIP, new String[] {
                "''",
                "''",
                "#" + shapeRepId,
                "#" + id
        });

        // When true, each curve gets its own layer assignment. Otherwise a single assignment
        // reuses the same id list as the set.
        if (individualCurves) {
            for (int entityId : entityIds) {
                writeEntity(PRESENTATION_LAYER_ASSIGNMENT, new String[] {
                        "'Default'",
                        "''",
                        "(#" + entityId + ")"
                });
            }
        } else {
            writeEntity(PRESENTATION_LAYER_ASSIGNMENT, new String[] {
                    "'Default'",
                    "''",
                    curves
            });
        }
    }

    /**
     * Writes the product chain in dependency order: application context, product context, product,
     * formation, definition and definition context, definition shape, and finally
     * SHAPE_DEFINITION_REPRESENTATION pairing that shape with the root representation. A category
     * and protocol entry follow.
     */
    private void writeProducts() throws IOException {
        int acId = writeEntity(APPLICATION_CONTEXT, new String[] {
                "'data for automotive mechanical design processes'"
        });
        int pcId = writeEntity(PRODUCT_CONTEXT, new String[] {
                "'3D Mechanical Parts'",
                "#" + acId,
                "'mechanical'",
        });
        int prodId = writeEntity(PRODUCT, new String[] {
                "'Document'",
                "'Document'",
                "'Foilcraft converted into STEP'",
                "(#" + pcId + ")"
        });
        int pdfsId = writeEntity(PRODUCT_DEFINITION_FORMATION_WITH_SPECIFIED_SOURCE,
                new String[] {
                        "'A'",
                        "'First version'",
                        "#" + prodId,
                        ".MADE."
        });
        int pdcId = writeEntity(PRODUCT_DEFINITION_CONTEXT, new String[] {
                "'3D Mechanical Parts'",
                "#" + acId,
                "'design'",
        });
        int pdId = writeEntity(PRODUCT_DEFINITION, new String[] {
                "'A'",
                "'First version'",
                "#" + pdfsId,
                "#" + pdcId
        });
        int pdsId = writeEntity(PRODUCT_DEFINITION_SHAPE, new String[] {
                "'Document'",
                "''",
                "#" + pdId
        });
        writeEntity(SHAPE_DEFINITION_REPRESENTATION, new String[] {
                "#" + pdsId,
                "#" + shapeRepId
        });

        writeEntity(PRODUCT_RELATED_PRODUCT_CATEGORY, new String[] {
                "'tool'",
                "'tool'",
                "(#" + prodId + ")"
        });

        writeEntity(APPLICATION_PROTOCOL_DEFINITION, new String[] {
                "'Draft International Standard'",
                "'automotive_design'",
                "1999",
                "#" + acId
        });
        // Ends DATA and the exchange structure, so no entity may be written after this call.
        writer.write("ENDSEC;\n");
        writer.write("END-ISO-10303-21;\n");
    }

    private int writeCartesianPoint(double x, double y, double z) throws IOException {
        // With swapping on, a point placed at (1,2,3) is written as (1,3,2).
        if (swapAxes) {
            double tmp = y;
            y = z;
            z = tmp;
        }
        // Doubles are written with Java's default formatting, e.g. 2.5 or 1.0E-4, and not with a
        // fixed number of decimals.
        return writeEntity(CARTESIAN_POINT, new String[] {
                "''",
                "(" + x + "," + y + "," + z + ")"
        });
    }

    /**
     * Lifts a 2D point into the chosen plane by adding its coordinates to the base offset (x,y,z).
     * In YZ with base (X2,0,h), the point (3,2) becomes (X2,3,h+2). The unused base axis keeps its
     * offset.
     */
    private int writePoint(Point2D.Double p, AxisPlane plane, double x, double y,
            double z) throws IOException {
        switch (plane) {
        case XY:
            x += p.x;
            y += p.y;
            break;
        case YZ:
            y += p.x;
            z += p.y;
            break;
        case XZ:
            x += p.x;
            z += p.y;
            break;
        }
        return writeCartesianPoint(x, y, z);
    }

    /**
     * Turns a chain of cubic Bezier nodes into one clamped cubic B-spline. It needs at least one
     * node. For n nodes the control points run anchor, second handle, then for each inner node
     * first handle, anchor and second handle, and finally the last first handle and last anchor:
     * 3n-2 points. pointCount ends at n, giving knots 0. to n-1. with multiplicities (4, 3 for
     * each inner knot, 4). For n=3 that is 7 points, (4,3,4) and (0.,1.,2.).
     */
    private int writeCurve(Outline s, AxisPlane plane, double x, double y,
            double z, MirrorAxis ma) throws IOException {
        List<CubicBezier> points = s.getPoints();
        int pointCount = 1;

        String controlPointsStr = "(";

        // The first anchor's id is kept so a mirrored curve can be
        // closed on it.
        CubicBezier n0 = points.get(0);
        Point2D.Double t0 = n0.getAnchor();
        // Remembered so a mirrored curve can end on this same entity instead of a duplicate point.
        int firstPointId = writePoint(t0, plane, x, y, z);
        controlPointsStr += "#" + firstPointId + ",";

        // Second handle of the first node
        int v = writePoint(n0.getSecondHandle(), plane, x, y, z);
        controlPointsStr += "#" + v + ",";

        for (int i = 1; i < points.size() - 1; i++) {
            CubicBezier n = points.get(i);
            v = writePoint(n.getFirstHandle(), plane, x, y, z);
            controlPointsStr += "#" + v + ",";
            Point2D.Double t = n.getAnchor();
            v = writePoint(t, plane, x, y, z);
            controlPointsStr += "#" + v + ",";
            v = writePoint(n.getSecondHandle(), plane, x, y, z);
            controlPointsStr += "#" + v + ",";
            pointCount++;
        }

        CubicBezier lastSeg = points.get(points.size() - 1);
        v = writePoint(lastSeg.getFirstHandle(), plane, x, y, z);
        controlPointsStr += "#" + v + ",";
        v = writePoint(lastSeg.getAnchor(), plane, x, y, z);
        controlPointsStr += "#" + v;
        pointCount++;

        // The mirrored half walks the nodes backward and is joined at the last anchor, which is
        // shared rather than mirrored, so the result is symmetric only when both end anchors lie
        // on the mirror axis. For n=3 it adds 6 points (13 in all), pointCount becomes 5 and
        // multiplicities (4,3,3,3,4), which matches 13+4 knots.
        if (ma != MirrorAxis.NONE) {
            // Add the points again, mirrored, to close the curve.
            // The mirrored first handle of the last node and second
            // handle of the first node are created here.
            Point2D.Double lastNodeFirstHandle =
                    (Point2D.Double) lastSeg.getFirstHandle().clone();
            Point2D.Double firstNodeSecondHandle =
                    (Point2D.Double) points.get(0).getSecondHandle().clone();
            if (ma == MirrorAxis.X) {
                // Mirroring negates the local 2D coordinate before writePoint adds the base
                // offset, so the reflection is about the curve's local axis.
                lastNodeFirstHandle.x = -lastNodeFirstHandle.x;
                firstNodeSecondHandle.x = -firstNodeSecondHandle.x;
            } else if (ma == MirrorAxis.Y) {
                lastNodeFirstHandle.y = -lastNodeFirstHandle.y;
                firstNodeSecondHandle.y = -firstNodeSecondHandle.y;
            }

            // Last node first handle
            v = writePoint(lastNodeFirstHandle, plane, x, y, z);
            controlPointsStr += ",#" + v + ",";

            // Mirrored middle nodes, in reverse order
            for (int i = points.size() - 2; i > 0; i--) {
                CubicBezier n = points.get(i);
                Point2D.Double m = (Point2D.Double) n.getSecondHandle().clone();
                Point2D.Double anch = (Point2D.Double) n.getAnchor().clone();
                Point2D.Double mm = (Point2D.Double) n.getFirstHandle().clone();
                if (ma == MirrorAxis.X) {
                    m.x = -m.x;
                    anch.x = -anch.x;
                    mm.x = -mm.x;
                } else if (ma == MirrorAxis.Y) {
                    m.y = -m.y;
                    anch.y = -anch.y;
                    mm.y = -mm.y;
                }

                // Reversed traversal swaps the roles of the handles, so the second handle comes
                // before the anchor and the first handle after it.
                v = writePoint(m, plane, x, y, z);
                controlPointsStr += "#" + v + ",";
                v = writePoint(anch, plane, x, y, z);
                controlPointsStr += "#" + v + ",";
                v = writePoint(mm, plane, x, y, z);
                controlPointsStr += "#" + v + ",";
                pointCount++;
            }

            // Here the last value is the second handle of the first
            // node of the curve
            v = writePoint(firstNodeSecondHandle, plane, x, y, z);
            controlPointsStr += "#" + v + ",";

            // Close the curve on the first anchor
            controlPointsStr += "#" + firstPointId;
            controlPointsStr += ")";
            pointCount += 1;
        } else {
            controlPointsStr += ")";
        }

        // Control points multiplicities
        String mS = "(4,";
        // A clamped cubic needs 4 at both ends and 3 at each interior knot. The sum,
        // 8+3(pointCount-2), equals the number of control points plus 4.
        for (int c = 0; c < pointCount - 2; c++) {
            mS += ("3" + ",");
        }
        mS += ("4" + ")");

        String knotsS = "(";
        for (int i = 0; i < pointCount; i++) {
            knotsS += (Integer.toString(i) + ".");
            knotsS += (i < pointCount - 1) ? "," : "";
        }
        knotsS += (")");

        // The fields are degree 3, the control list, an unspecified curve form, .F. for not
        // closed, .F. for no self-intersection, then multiplicities, knots and an unspecified knot
        // type.
        return writeEntity(B_SPLINE_CURVE_WITH_KNOTS, new String[] {
                "''",
                "3",
                controlPointsStr,
                ".UNSPECIFIED.",
                ".F.",
                ".F.",
                mS,
                knotsS,
                ".UNSPECIFIED."
        });
    }

    /**
     * Writes one line, #id=TYPE(f1,f2,...);, and returns the id it used. The fields are written
     * verbatim with no quoting, so callers must supply valid STEP text. An empty type yields a
     * complex instance, and an empty array yields TYPE().
     */
    private int writeEntity(String type, String[] fields) throws IOException {
        int curId = nextId;
        nextId++;
        writer.write("#" + curId + "=" + type + "(");
        for (int i = 0; i < fields.length; i++) {
            writer.write(i == fields.length - 1 ? fields[i] : fields[i] + ",");
        }
        writer.write(");\n");
        return curId;
    }

    /**
     * The Z pattern gives the zone as +hhmm at the end of the 24-character text. Cutting at 22 and
     * inserting a colon turns an offset of +0100 into +01:00.
     */
    private static String timestamp() {
        Date d = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String s = sdf.format(d);
        return s.substring(0, 22) + ":" + s.substring(22);
    }

    /**
     * Reads a board from a fixed path and exports outline, profiles and slices to a fixed output
     * path, with surfaces off. Any failure is logged and printed.
     */
    public static void main(String[] args) {
        try {
            Board b = BoardFile.readBoardFile(new File("c:/board.brd"));
            StepWriter sw =
                    new StepWriter(true, true, true, false, false,
                            "this is me testing\n" + "out some comments");
            sw.export(b, new File("c:/board.stp"));
        } catch (Exception ex) {
            ShaperApp.logError(ex);
            ex.printStackTrace();
        }
    }
}
