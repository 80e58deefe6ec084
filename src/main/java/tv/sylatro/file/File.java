package tv.sylatro.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import unnamed.FileHandle;

/**
 * The path "/" is a virtual root: no FileConnection is opened, and list() returns the file system
 * roots.
 */
public class File extends FileHandle {

	private String path;
	private FileConnection connection;

	// открывает доступ к набору файлов по пути
	public final void open( String path, boolean autoCreate ) throws IOException {
		this.path = path;

		if( path.equals( "/" ) ) {
			// поле connection остается неинициализированным, соответственно
			// выбор всех коректов производится по признаку "path.equals()"
		}
		else {
			path = "file://" + path;
			connection = (FileConnection) Connector.open( path );
			
			// create() makes a file, not a directory.
			if( autoCreate && ( ! connection.exists() ) ) {
				connection.create();
			}

		}
	}

	// закрывает доступ к файлу / каталогу
	public final void close() throws IOException {
		// For the root no connection exists, so nothing is closed.
		if( connection != null ) {
			connection.close();
		}
	}

	// проверяет, является ли путь каталогом (корень считается каталогом)
	public final boolean isDirectory() {
		// A plain file or a missing path gives false.
		boolean result = false;
		if( path.equals( "/" ) ) {
			result = true;
		}
		else {
			result = connection.isDirectory();
		}
		return result;
	}

	// возвращает список файлов для каталога
	// или список рутов, если нет открытого каталога
	public final Enumeration list() throws IOException {
		Enumeration result = null;
		if( path.equals( "/" ) ) {
			result = FileSystemRegistry.listRoots();
		}
		else {
			result = connection.list();
		}
		return result;
	}

	// открывает поток для ЧТЕНИЯ
	public final InputStream openInputStream() throws IOException {
		// These stream and size methods need a non-root path, because the root has no connection.
		return connection.openInputStream();
	}

	// открывает поток для ЗАПИСИ
	public final OutputStream openOutputStream() throws IOException {
		return connection.openOutputStream();
	}

	// возвращает размер файла
	public final long fileSize() throws IOException {
		return connection.fileSize();
	}

}
