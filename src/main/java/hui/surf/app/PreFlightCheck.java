/*
 * Checks the runtime environment: the host operating system, the JVM architecture, the JVM data
 * model, and whether the Groovy XML, JOGL and gleem classes can be loaded. Both constructors
 * register one check per concern and pass the verbose flag into each one. runTests then runs the
 * checks in registration order, calling runCheck and then getReport on each. Each test keeps its
 * failure text in its own AbstractTest output buffer. When verbose, progress goes to standard
 * output, and the failure texts are joined into the returned report.
 */
package hui.surf.app;

import java.util.Vector;

public class PreFlightCheck {
    /**
     * Read once when the class loads; used to join report lines and to end each missing-class
     * message.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Printed before the status in verbose mode, which gives output such as "Running test: Java
     * Virtual Machine Test ... Passed.".
     */
    public static final String DOTS = " ... ";
    
    /**
     * Holds the checks in registration order; runTests executes them, and joins their reports, in
     * this order.
     */
    Vector<Check> tests = new Vector<>();
    /**
     * Each test copies this flag in its constructor, so a test keeps the value it was built with.
     */
    private boolean verbose = false;
    
    /**
     * Main method testing driver. Verbosity off, then on.
     * 
     * @param args relevant args
     */
    public static void main(String[] args) {
        boolean verbose = false;
        // Each run builds a new instance because verbosity is fixed when the tests are
        // constructed.
        PreFlightCheck preFlight = new PreFlightCheck(verbose);
        
        System.out.println("Running Pre-Flight tests verbose = " + verbose);
        String report = preFlight.runTests();
        
        // runTests returns an empty string rather than null when every check passes, so a blank
        // line reaches standard error in that case.
        if (report != null) {
            System.err.println(report);
        }
        System.out.println();
        
        // Verbose = true.
        
        verbose = true;
        System.out.println("Running Pre-Flight tests verbose = " + verbose);

        preFlight = new PreFlightCheck(verbose);
        report = preFlight.runTests();
        
        if (report != null) {
            System.err.println(report);
        }
    }
    
    /**
     * Leaves verbose false, so the checks print nothing and only the returned report shows
     * failures.
     */
    public PreFlightCheck() {
        registerTests();
    }

    public PreFlightCheck(boolean verbose) {
        // Must be assigned before registerTests, since every test copies the flag when it is
        // created.
        this.verbose = verbose;
        registerTests();
    }

    
    /**
     * Registration order sets both the order of execution and the order of failure text in the
     * report.
     */
    private void registerTests() {
        tests.add(new OperatingSystemTest(verbose));
        tests.add(new JvmTest(verbose));
        tests.add(new SunDataModelTest(verbose));
        tests.add(new GroovyXmlTest(verbose));
        tests.add(new JoglTest(verbose));
        tests.add(new GleemTest(verbose));
    }
    
    /**
     * Executes all pre-flight tests
     * 
     * @return a report of test failures, if present.  
     */
    public String runTests() {
        StringBuilder report = new StringBuilder();
        
        int testCount = tests.size();
        
        if (verbose) {
            System.out.println("Running " + testCount + " Pre-Flight test(s)");
        }
        
        for (Check check: tests) {
            if (verbose) {
                // Uses print rather than println, so the test's log fragments and the status
                // follow on the same console line.
                System.out.print("Running test: " + check.getName());
            }
            
            String status = DOTS;
          
            // runCheck must come before getReport, because each check writes its failure text into
            // output during the run.
            boolean result = check.runCheck();
            String testReport = check.getReport(); 
            
            // Reports are appended back to back with no separator. Missing-class reports already
            // end with a line separator; the architecture, data model and OS reports do not.
            if (! result && testReport != null) {
                report.append(testReport);
            }
            
            if (verbose) {
                // Pass or fail here is judged by whether the report is null. Each check writes to
                // output only when it fails, so this agrees with its result.
                status += (testReport == null) ? "Passed." : "Failed.";
                System.out.println(status);
            }
        }
        
        return report.toString();
    }

    /**
     * The contract runTests relies on: runCheck performs the test, getReport returns the failure
     * text or null, and log prints progress fragments.
     */
    private interface  Check  {
        public String getReport();
        public String getName();
        public boolean runCheck();
        public void log(String message);
    }
    
    /**
     * An inner, non-static class, so each test needs an enclosing PreFlightCheck, which
     * registerTests supplies.
     */
    public abstract class AbstractTest implements Check {
        /**
         * Never cleared, so running a failing check twice appends its failure text twice.
         */
        protected StringBuilder output = new StringBuilder();
        
        private String testName = "Unnamed Test";

        protected boolean verbose = false;
        
        public AbstractTest(String name, boolean verbose) {
            this.verbose = verbose;
            testName = name;
        }
        
        protected void appendLine(String line) {
            // Puts the separator only between lines: appending "A" and then "B" gives "A", a
            // separator, then "B", with none at the start or end.
            if (output.length() > 0) {
                output.append(LINE_SEPARATOR + line);
            } else {
                output.append(line);
            }
        }
        
        @Override
        public String getReport() {
            // Returns null rather than an empty string to signal no failure, which is what
            // runTests tests for.
            return output.length() > 0 ? output.toString(): null;
        }

        @Override
        public String getName() {
            return testName;
        }

        @Override
        public abstract boolean runCheck();

        public void setName(String name) {
            this.testName = name;
        }

        @Override
        public void log(String message) {
            // Printed without a newline so the fragment lands on the current "Running test" line.
            if (verbose) {
                System.out.print(message);
            }
          
        }
        
        /**
         * Returns true if the named class can actually be loaded
         * 
         * @param className a class to test for
         * @return true if the specified class can be loaded
         */
        protected boolean classExists(String className) {
            boolean result = false;
            
            // Resolves the name through the loader that loaded this test class, so the answer
            // depends on that loader's class path.
            ClassLoader classLoader = this.getClass().getClassLoader();
            
            try {
                // loadClass does not initialize the class, so the checked library's static
                // initializers do not run here.
                classLoader.loadClass(className);
                result = true;
            } catch (ClassNotFoundException e) {
                // Not logged; a missing class is reported through the result
            }
            
            return result;
        }
    }
    
    public class  GleemTest extends AbstractTest  {
        private String testName2 = "GLEEM Test";

        public GleemTest(boolean verbose) {
            super("GLEEM Test", verbose);
        }
        
        @Override
        public boolean runCheck() {

            // Names must be fully qualified, and a single missing class fails the whole test.
            String[] classPaths = { "ext.gleem.Manip", 
                                    "ext.gleem.ManipManager",
                                    "ext.gleem.ManipMotionListener",  
                                    "ext.gleem.linalg.MathUtil",
                                    "ext.gleem.linalg.Vec3f",
                                    };
            boolean result = true;
            StringBuilder errorMessages = new StringBuilder();
            
            for (String className: classPaths) {
                boolean exists = classExists(className);
                if (! exists) {
                    String message = " [Missing Class \"" + className + "\"] ";
                    log(message);
                    errorMessages.append(message + LINE_SEPARATOR);
                }
                // Using &= keeps the loop going after a miss, so every missing class is reported;
                // for example, two missing out of five give two messages and a false result.
                result &= exists;
            }
            
            if (! result) {
                // Added in one appendLine call, so the multi-line block counts as a single report
                // entry.
                appendLine(errorMessages.toString());
            }
            
            return result;
        }
        
    }

    public class  JoglTest extends AbstractTest  {
        public JoglTest(boolean verbose) {
            super("JOGL Test", verbose);
        }
        
        @Override
        public boolean runCheck() {

            // Covers the core GL2, AWT canvas, GLU and GLUT classes and uses the same
            // missing-class loop as the gleem check.
            String[] classPaths = { "com.jogamp.opengl.GL2", 
                                    "com.jogamp.opengl.GLAutoDrawable",
                                    "com.jogamp.opengl.GLCapabilities",  
                                    "com.jogamp.opengl.GLEventListener",
                                    "com.jogamp.opengl.GLProfile",
                                    "com.jogamp.opengl.awt.AWTGLAutoDrawable",
                                    "com.jogamp.opengl.awt.GLCanvas",
                                    "com.jogamp.opengl.glu.GLU",
                                    "com.jogamp.opengl.glu.GLUquadric",
                                    "com.jogamp.opengl.util.gl2.GLUT",
                                    };
            boolean result = true;
            StringBuilder errorMessages = new StringBuilder();
            
            for (String className: classPaths) {
                boolean exists = classExists(className);
                if (! exists) {
                    String message = " [Missing Class \"" + className + "\"] ";
                    log(message);
                    errorMessages.append(message + LINE_SEPARATOR);
                }
                result &= exists;
            }
            
            if (! result) {
                appendLine(errorMessages.toString());
            }
            
            return result;
        }
        
    }

    public class  GroovyXmlTest extends AbstractTest  {
        public GroovyXmlTest(boolean verbose) {
            super("Groovy XML Parser Test", verbose);
        }
        
        @Override
        public boolean runCheck() {

            // Checks only the three groovy.util classes used for XML parsing, with the same
            // all-classes loop.
            String[] classPaths = { "groovy.util.Node", 
                                    "groovy.util.NodeList",  
                                    "groovy.util.XmlParser",
                                    };
            boolean result = true;
            StringBuilder errorMessages = new StringBuilder();
           
            for (String className: classPaths) {
                boolean exists = classExists(className);
                if (! exists) {
                    String message = " [Missing Class \"" + className + "\"] ";
                    log(message);
                    errorMessages.append(message + LINE_SEPARATOR);
                }
                result &= exists;
            }
            
            if (! result) {
                appendLine(errorMessages.toString());
            }
            
            return result;
        }
    }

    public class  JvmTest extends AbstractTest  {
        public JvmTest(boolean verbose) {
            super("Java Virtual Machine Test", verbose);
        }
        
        @Override
        public boolean runCheck() {
            boolean result = false;
            // This reads os.arch, so only architecture names matched below pass, for example amd64,
            // x86_64 or aarch64. A 32-bit value such as x86 fails.
            String arch = System.getProperty("os.arch");
            String lcArch = arch.toLowerCase();
            
            if (lcArch.contains("x86_64") ||
                    lcArch.contains("linux") ||
                    lcArch.contains("amd64") ||
                    lcArch.contains("aarch64")) {
                result = true;
            }
            // Logged whatever the outcome, so verbose output shows the actual value before Passed
            // or Failed.
            log(" [arch = \"" + arch + "\"] ");
            
            if (! result) {
                // Output is written only on failure, which is what keeps getReport null when the
                // check passes.
                appendLine("Unsupported JVM architecture: " + arch); 
            }
            
            return result;
        }
    }

    public class  SunDataModelTest extends AbstractTest  {
        public SunDataModelTest(boolean verbose) {
            super("Sun Data Model Test", verbose);
        }
        @Override
        public boolean runCheck() {
            boolean result = false;
            // This JVM property typically reads "32" or "64".
            String dataModel = System.getProperty("sun.arch.data.model");
            
            // A substring match, so "64" passes and "32" fails.
            if (dataModel.toLowerCase().contains("64")) {
                result = true;
            }
            log(" [dataModel = \"" + dataModel + "\"] ");
            
             if (! result) {
                appendLine("Unsupported SunDataModel : " + dataModel); 
            }
            
            return result;
        }
    }

    public class OperatingSystemTest extends AbstractTest {

        public OperatingSystemTest(boolean verbose) {
            super("Supported Operating System Test", verbose);
        }

        @Override
        public boolean runCheck() {
            boolean result = false;
            
            String hostOs = System.getProperty("os.name");
            // Lowercased so the prefixes below match whatever the case of the reported name.
            String lcHostOs = hostOs.toLowerCase();
            
            // A prefix match: "Mac OS X" and "Windows 11" pass, while "SunOS" or "FreeBSD" fail.
            if (lcHostOs.startsWith("mac os") ||
                    lcHostOs.startsWith("darwin") ||
                    lcHostOs.startsWith("windows") ||
                    lcHostOs.startsWith("linux")
                    )
                       {
                result = true;
            } 
            log(" [os = \"" + hostOs + "\"] ");
            
            if (! result) {
                appendLine("Unsupported Operating System : " + hostOs);
            }
            
            return result;
        }
        
    }

}
