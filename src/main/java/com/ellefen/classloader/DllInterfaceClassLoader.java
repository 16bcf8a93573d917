package com.ellefen.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class DllInterfaceClassLoader extends ClassLoader {

	/*
	 * Reads the bytes of UtilType2DLLInterface from the same directory or jar this loader
	 * class was loaded from and defines it, unless it is already loaded.
	 * Returns null on any failure.
	 */
	public Class loadUtilClass() {
		InputStream in = null;
		JarFile jarFile = null;
		ZipEntry ze = null;
		Class utilClass = null;

		try {
			int offset = 0;
			int len;
			String className = getClass().getName();
			String shortName = className.substring(className.lastIndexOf('.')+1);
			URL classUrl = getClass().getResource(shortName + ".class");
			String classResourcePath = className.replace('.', '/') + ".class";
			String classUrlString = classUrl.toString();
			if (classUrlString.startsWith("file:/")) {
				// Drops the "file:" prefix, keeping the path absolute, then swaps this class's
				// resource path for the target's, so both resolve under the same root directory.
				String classFilePath = classUrlString.substring(5).replaceAll(classResourcePath, "com/ellefen/util/UtilType2DLLInterface.class");
				File classFile = new File(classFilePath);
				in = new java.io.FileInputStream(classFile);
				len = (int)classFile.length();
			} else if (classUrlString.startsWith("jar:file:/")) {
				// Example: "jar:file:/a/b.jar!/x.class" becomes "/a/b.jar!/x.class"; "jar!" sits at
				// 5, giving jar path "/a/b.jar" and entry "x.class".
				classUrlString = classUrlString.substring(9);
				int index = classUrlString.indexOf("jar!");
				String jarFilePath = classUrlString.substring(0, index+3);
				String jarEntryName = classUrlString.substring(index+5);
				jarEntryName = jarEntryName.replaceAll(classResourcePath, "com/ellefen/util/UtilType2DLLInterface.class");
				jarFile = new JarFile(jarFilePath);
				ze = jarFile.getEntry(jarEntryName);
				in = jarFile.getInputStream(ze);
				len = (int)ze.getSize();
			} else {
				return null;
			}
			
			byte[] data = new byte[len];
			int count = 0;
			// One read may return fewer bytes, so reading repeats until the declared length is
			// filled.
			while (count < len) {
				int read = in.read(data, offset + count, data.length - offset - count);
				if (read > 0) {
					count = count + read;
				}
			}
			ze = null;
			// A loader defines a name only once; a repeat defineClass throws LinkageError, which
			// the catch below does not handle.
			utilClass = findLoadedClass("com.ellefen.util.UtilType2DLLInterface");
			if (utilClass == null) {
				utilClass = defineClass("com.ellefen.util.UtilType2DLLInterface" , data, 0, data.length);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {

				}
			}
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception e) {

				}
			}
			in = null;
			ze = null;
		}
		return utilClass;
	}
}
