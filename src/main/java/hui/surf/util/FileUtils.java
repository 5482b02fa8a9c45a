package hui.surf.util;

import hui.surf.app.ShaperApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * File helpers that log errors instead of throwing and report success through booleans or null.
 */
public class FileUtils
{

    public static final String WRITE_PERMISSION_PREFIX = "You need write permission for: ";
    /**
     * Returns null if the file is missing.
     */
    public static String[] readLines(File file)
    {
        String[] result = null;
        try
        {
            InputStream stream = new FileInputStream(file);
            result = readLines(stream);
        }
        catch(FileNotFoundException e)
        {
            ShaperApp.logError(e);
        }
        return result;
    }


    /**
     * Returns true if we can write to this file or it's parent folders if the
     * file doesn't already exist.
     */
    public static  boolean isWritable(File file)
    {
        boolean result = true;

        if(file.exists())
        {
            if(!file.canWrite())
                result = false;
        }
        else
        {
            File parent = file.getParentFile();
            if(!parent.canWrite())
                result = false;
        }
        return result;
    }

    /**
     * Shows an empty message when the file is writable.
     */
    public static void showWriteErrorDialog(File file)
    {
        String newLine = System.getProperty("line.separator");
        StringBuilder messageBuilder = new StringBuilder();
        if(file.exists() && !file.canWrite())
        {
            messageBuilder.append("Cannot overwrite board file: " + file.getName());
            messageBuilder.append(" Please rename your file, or save into a different folder.");
        }
        else
        {
            File folder = file.getParentFile();
            if(!folder.canWrite())
            {
                messageBuilder.append("Can't write into folder: " +folder.getAbsolutePath());
                messageBuilder.append(newLine + " Please choose a different folder.");
            }
        }
        JOptionPane.showMessageDialog(null, messageBuilder, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns a String describing a given write problem or null if write is OK.  Note that previous attempts
     * at validating file location and name may be needed before calling this.
     */
    public static String describeWriteProblem(File file)
    {
        StringBuffer errorBuffer = new StringBuffer();
        if(file.exists()==true)
        {
            if(file.canWrite()==false)
            {
               errorBuffer.append(WRITE_PERMISSION_PREFIX + file);
            }
        }
       else
        {
            File parent = file.getParentFile();
            if(parent.canWrite()==false)
            {
                errorBuffer.append(WRITE_PERMISSION_PREFIX+ parent);
            }
        }

        return errorBuffer.length() > 0 ? errorBuffer.toString() : null;
    }


    /**
     * Writes the given content string to the file.  Returns true for success.   Empty content results in
     * empty file!
     *
     * @return true for success.
     */
    public static boolean writeString(File file, String content, boolean append)
    {
        boolean result = false;
        try
        {
            FileOutputStream out = new FileOutputStream(file, append);
            out.write(content.getBytes());
            out.close();
            result = true;
        }
        catch (Exception e)
        {
            ShaperApp.logError(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads lines from input stream and returns them in a String array.
     * @return the lines read before any error occurred.
     */
    public static String[] readLines(InputStream stream)
    {
        String[] result = null;
        InputStreamReader reader = null;
        List<String> lines = new ArrayList<String>();
        try
        {
            reader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while((line = bufferedReader.readLine()) != null)
                lines.add(line);
            bufferedReader.close();
            reader.close();
        }
        catch (Exception e)
        {
            ShaperApp.logError(e);
            e.printStackTrace();
        }
        result = new String[lines.size()];
        for(int i=0; i<lines.size(); i++)
            result[i] = lines.get(i);
        return result;
    }

    public static String readTextFile(String filename)
    {
        return readText(new File(filename));
    }
    /**
     * Reads in all the text from a given file and returns it in a String.  Returns null on error.
     *
     */
    public static String readText(File file)
    {
        String result = null;
        try
        {
            InputStream stream = new FileInputStream(file);
            result = readStream(stream);
        }
        catch (FileNotFoundException e)
        {
            ShaperApp.logError(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads data from the given stream and returns the contents in a String.  Returns null on error.
     *
     */
    public static String readStream(InputStream stream)
    {
        String result = null;
        int n = 0;
        char[] buffer = new char[2048];
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try
        {
            while((n = reader.read(buffer)) != -1)
            {
                // Only the first n characters are appended, because the rest of the buffer holds
                // stale data.
                sb.append(new String(buffer).substring(0, n));
            }
            result = new String(sb);
        }
        catch (IOException e)
        {
            ShaperApp.logError(e);
            e.printStackTrace();
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
            }
        }
        return result;
    }

    /**
     * Moves folder and all its contents from one place to another.
     * @return true if all files copied correctly and source deleted.
     */
    public static boolean moveFolder(File from, File to)
    {
        boolean result = false;
        if(!from.equals(to))
        {
            if(copyFolder(from, to, true))
            {
                if(deleteRecursively(from))
                    result = true;
            }
        }
        return result;
    }

    /**
     * Moves a file from one place to another.  Folders are not moved.
     * @param overwrite to permit overwriting of dest file
     * @return true if successful.
     */
    public static boolean moveFile(File from, File to, boolean overwrite)
    {
        boolean result = true;
        boolean same = from.equals(to);
        if(from.isDirectory() || to.isDirectory())
            result = false;
        else if(to.exists() && !overwrite)
            result = false;
        else
        {
            if(!same)
            {
                result = copyFileAndReport(from, to, overwrite);
                if(result)
                    from.delete();
            }
        }
        return result;
    }

    /**
     * Deletes a given folder and its contents recursively.
     *
     * @return true if the top-level folder was deleted.
     */
    public static boolean deleteRecursively(File folder)
    {
        // listFiles returns null for a missing path or a plain file, which throws here.
        File[] children = folder.listFiles();

        for (int i = 0; i < children.length; i++)
        {
            File child = children[i];
            if(child.isFile())
                child.delete();
            else if(child.isDirectory())
                deleteRecursively(child);
        }

        // Now delete the top-level file or folder (if the folder is empty, it will be
        //  deleted.
        folder.delete();
        // Returns false if any child could not be deleted, since the folder then stays non-empty.
        return folder.exists() ? false : true;
    }

    /**
     * Copies the entire contents of the directory from one location to another.  Omits files
     * which end in the given noCopySuffixes.
     *
     * @param source
     * @param target
     * @param noCopySuffixes array of file endings to omit from copy
     * @param errorsToLog true to log exceptions to error log
     * @return true if all files copied successfully (note if some files are omitted by design
     *      they still count as copied).
     */
    public static boolean copyDirectoryFiltered(File source, File target,
                                                String[] noCopySuffixes,
                                                boolean overwrite,
                                                boolean errorsToLog)
    {
        boolean result = true;

        File[] children = source.listFiles();

        // Make the new directory if it doesn't already yet exist.
        if (!target.exists())
        {
            if(!target.mkdirs())
            {
                System.out.println("Unable to create directory " + target.getAbsolutePath());
                return false;
            }
        }

        for (int i = 0; i < children.length; i++)
        {
            File child = children[i];
            if(!endsWithAny(child, noCopySuffixes))
            {
                if (child.isFile())
                {
                    // Because of the short-circuit, the first failure skips copying the remaining
                    // children.
                    result = result && copyFileSafely(children[i],
                        new File(target, child.getName()),
                        overwrite, errorsToLog);
                }
                else if (child.isDirectory())
                {
                    result = result && copyDirectory(child, new File(target,
                        child.getName()),overwrite,errorsToLog);
                }
            }
        }
        return result;
    }

    /**
     * A null suffixes array throws.
     */
    public static boolean endsWithAny(File file, String[] suffixes)
    {
        boolean result = false;
        String name = file.getName();
        for(String suffix: suffixes)
        {
            if(name.endsWith(suffix))
            {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Copies the contents of a directory from one location to another without logging
     * errors.  Returns true if all files copied.
     */
    public static  boolean copyFolder(File source, File dest, boolean overwrite)
    {
        return copyDirectory(source, dest, overwrite, false);
    }

    /**
     * Copies the contents of a directory from one location to another.
     * Returns true if all files copied.
     */
    public static  boolean copyDirectory(File source, File target,
                                         boolean overwrite,boolean errorsToLog)
    {
        boolean result = true;
        File[] children = source.listFiles();

        // Make the new directory if it doesn't already yet exist.
        if (!target.exists())
        {
            if(!target.mkdirs())
            {
                System.out.println("Unable to create directory " + target.getAbsolutePath());
                return false;
            }
        }

        // Because of the short-circuit, copying stops after the first failed child.
        for (int i = 0; i < children.length; i++)
        {
            File child = children[i];
            if (child.isFile())
            {
                result = result && copyFileSafely(children[i],
                    new File(target, child.getName()),
                    overwrite, errorsToLog);
            }
            else if (child.isDirectory())
            {
                result = result && copyDirectory(child, new File(target,
                    child.getName()),overwrite,errorsToLog);
            }
        }
        return result;
    }

    /**
     * Copies the file from one location to another using NIO channels.
     *
     * @param overwrite true to overwrite an existing file
     * @param errorsToLog true to log any exceptions thrown, otherwise they are printed to stderr
     * @return true if the whole file was copied and the target file exists afterwards
     */
    public static boolean copyFileSafely(File source, File target,
                                         boolean overwrite, boolean errorsToLog)
    {
        // When a stream fails to open, the channels stay null and the close in finally throws,
        // which is swallowed.
        FileChannel src = null,dest = null;
        boolean copied = false;

        // Identical paths are refused so the source is not deleted before it is read.
        if(source.equals(target))
            return false;
        if (target.exists())
        {
            if(!overwrite)
                return false;
            target.delete();
        }
        try
        {
            src = (new FileInputStream(source)).getChannel();
            dest = (new FileOutputStream(target)).getChannel();
            if(transferAll(src, dest))
            {
                target.setLastModified(source.lastModified());
                copied = true;
            }
        }

        catch(Exception e)
        {
            if(errorsToLog)
                ShaperApp.logError(e);
            else
                System.err.println(
                    "Error: copyFile: from = " + source + " to=" + target +
                    " " + e.getLocalizedMessage());
        }
        finally
        {
            try
            {
                src.close();
                dest.close();
            }
            catch(Exception ex)
            {
            }
        }

        // Success means every byte was transferred and the target exists afterwards.
        return copied && target.exists();
    }

    /**
     * Transfers the whole source channel to the destination. transferTo may copy fewer bytes
     * than requested, so it is repeated until the whole file is copied or nothing more moves.
     *
     * @return true if every byte was transferred
     */
    private static boolean transferAll(FileChannel src, FileChannel dest) throws IOException
    {
        long size = src.size();
        long position = 0;
        long count;
        while(position < size && (count = src.transferTo(position, size - position, dest)) > 0)
            position += count;
        return position == size;
    }

    /**
     * Same as copyFileSafely, but always logs the error and prints the stack trace.
     */
    public static  boolean copyFileAndReport(File source, File target, boolean overwrite)
    {
        FileChannel src = null,dest = null;
        boolean copied = false;

        if(source.equals(target))
            return false;
        if (target.exists())
        {
            if(!overwrite)
                return false;
            target.delete();
        }
        try
        {
            src = (new FileInputStream(source)).getChannel();
            dest = (new FileOutputStream(target)).getChannel();
            if(transferAll(src, dest))
            {
                target.setLastModified(source.lastModified());
                copied = true;
            }
        }

        catch(Exception e)
        {
            ShaperApp.logError(e);
            e.printStackTrace();
        }
        finally
        {
            try
            {
                src.close();
                dest.close();
            }
            catch(Exception ex)
            {
            }
        }

        return copied && target.exists();
    }

    /**
     * Returns the given file unchanged.
     */
    public static File asFile(File file)
    {
        return file;
    }


    public static void main(String[] args)
    {
        File f1 = new File("/home/user1/boards/sample_board/original.brd");
        File f2 = new File("/home/user1/boards/sample_board/original.brd.copy");

        String s1 = readText(f1);
        ShaperApp.logger.info(s1);
        writeString(f2, s1, true);

    }
}
