/*
 * Abstract file access: subclasses supply open, list, the two streams, size and close, and
 * createHandler builds the concrete File by class name, opens path with the autoCreate flag and
 * returns it. Any exception while loading or opening goes to DebugLog.fatalError and yields null,
 * so callers must check the result. isFileConnectionSupported reports whether the device exposes
 * the FileConnection version property.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import tv.sylatro.file.File;

public abstract class FileHandle
{
        public static boolean isFileConnectionSupported()
        {
                if (System.getProperty("microedition.io.file.FileConnection.version") != null)
                {
                        return true;
                }
                return false;
        }
        
        public static FileHandle createHandler(final String path, final boolean autoCreate)
        {
                try
                {
                        // Loaded by name, so a class that can't be found or built ends up in the
                        // catch instead of failing at class load.
                        final File file = (File)Class.forName("tv.sylatro.file.File").newInstance();
                        file.open(path, autoCreate);
                        return file;
                }
                catch (Exception ex)
                {
                        DebugLog.fatalError("cann't create filehandler\t" + ex.toString());
                        return null;
                }
        }
        
        public abstract void open(final String path, final boolean autoCreate) throws IOException;
        
        public abstract void close() throws IOException;
        
        public abstract boolean isDirectory();
        
        public abstract Enumeration list() throws IOException;
        
        public abstract InputStream openInputStream() throws IOException;
        
        public abstract OutputStream openOutputStream() throws IOException;
        
        public abstract long fileSize() throws IOException;
        
}
