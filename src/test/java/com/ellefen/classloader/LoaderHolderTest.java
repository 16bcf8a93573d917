/*
 * Checks that LoaderHolder's single instance loads UtilType2DLLInterface through itself, both when
 * the classes sit in a directory and when they sit in a jar.
 */
package com.ellefen.classloader;

import com.ellefen.util.UtilType2DLLInterface;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class LoaderHolderTest
{
  static final String UTIL = "com/ellefen/util/UtilType2DLLInterface.class";

  @Test
  void loadsTheUtilClassBesideAClassDirectory()
  {
    Class loaded = LoaderHolder.getInstance().loadUtilClass();
    assertEquals(UtilType2DLLInterface.class.getName(), loaded.getName());
    // LoaderHolder is itself the class loader that defines the util class.
    assertSame(LoaderHolder.getInstance(), loaded.getClassLoader());
  }

  @Test
  void loadsTheUtilClassFromAJar(@TempDir Path directory) throws Exception
  {
    // The directory the main classes were compiled into, found through the code source of a class
    // in it.
    Path classes = Path.of(UtilType2DLLInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File jar = directory.resolve("driver.jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
    {
      // The jar gets the util class and the loader classes it needs, copied byte for byte.
      for (String name : new String[] { UTIL, "com/ellefen/classloader/LoaderHolder.class", "com/ellefen/classloader/LoaderHolder$InstanceHolder.class", "com/ellefen/classloader/DllInterfaceClassLoader.class" })
      {
        out.putNextEntry(new JarEntry(name));
        out.write(Files.readAllBytes(classes.resolve(name)));
      }
    }
    // With the platform loader as parent the application class path is out of reach, so
    // LoaderHolder and the util class come only from the jar.
    try (URLClassLoader jarLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, ClassLoader.getPlatformClassLoader()))
    {
      // Reflection is needed because this LoaderHolder is a different class from the one the test
      // compiles against.
      Object loader = jarLoader.loadClass(LoaderHolder.class.getName()).getMethod("getInstance").invoke(null);
      Class loaded = (Class) loader.getClass().getMethod("loadUtilClass").invoke(loader);
      assertEquals(UtilType2DLLInterface.class.getName(), loaded.getName());
      // The loaded class's loader must be that jar-loaded instance.
      assertSame(loader, loaded.getClassLoader());
    }
  }
}
