package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import tv.sylatro.file.File;

/**
 * File access whose implementation is created by name at run time.
 */
public abstract class FileHandle
{
        public static boolean isFileConnectionSupported()
        {
                // This system property is present when the FileConnection optional package is
                // available.
                if (System.getProperty("microedition.io.file.FileConnection.version") != null)
                {
                        return true;
                }
                return false;
        }
        
        /**
         * Any exception, whether the class is missing or open fails, is logged and gives null, so
         * callers must check for null.
         */
        public static FileHandle open2(final String s, final boolean b)
        {
                try
                {
                        final File file;
                        (file = (File)Class.forName("tv.sylatro.file.File").newInstance()).open(s, b);
                        return file;
                }
                catch (Exception ex)
                {
                        DebugLog.fatalError("cann't create filehandler\t" + ex.toString());
                        return null;
                }
        }
        
        public abstract void open(final String s, final boolean b) throws IOException;
        
        public abstract void close2() throws IOException;
        
        public abstract boolean exists();
        
        public abstract Enumeration list() throws IOException;
        
        public abstract InputStream openInputStream() throws IOException;
        
        public abstract OutputStream openOutputStream() throws IOException;
        
        public abstract long fileSize() throws IOException;
        
}
