/*
 * Helpers that find the jar a class was loaded from, turn its URL into a file, and append that jar
 * to the bootstrap or system class loader search so that classes loaded there can see it.
 */
package com.melnofen.collaborate.jwsloader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.jar.JarFile;

public class Utils {
    /**
     * Concatenates two paths - adds separator if needed
     *
     * @param root base path
     * @param branch path to append
     * @return full path
     */
    public static String concatPath(String root, String branch) {
        return root + (root.endsWith(File.separator) ? "" : File.separator) + branch;
    }

    static URL getJarLocationByClass(Class<?> clazz) {

        URL url = null;
        // Bootstrap classes have a null loader, and a class may have no code source; both cases
        // fall through to the resource lookup below.
        if (clazz.getClassLoader() != null) {
            CodeSource src = clazz.getProtectionDomain().getCodeSource();
            if (src != null) {
                url = src.getLocation();
            }
        }
        if (url == null) {
            url = ClassLoader.getSystemClassLoader().getResource(
                clazz.getName().replace('.', '/').concat(".class"));
            if (url != null) {
                // file:/path/to/jar!/package/Class.class
                int separatorPos = url.getPath().indexOf('!');
                // Only a jar URL has a '!' separator. Its path before the separator becomes the
                // result, e.g. file:/a/b.jar!/p/C.class gives file:/a/b.jar, while a plain
                // directory resource yields null.
                if (separatorPos > 0) {
                    try {
                        url = new URI(url.getPath().substring(0, separatorPos)).toURL();
                    } catch (Throwable e) {
                        url = null;
                    }
                } else {
                    url = null;
                }
            }
        }
        return url;
    }

    static File urlToFile(URL url) throws URISyntaxException {
        return Paths.get(url.toURI()).toFile();
    }

    static boolean ensureJarByClassInClassPath(Instrumentation instrumentation, Class<?> clazz, boolean bootClasspath) {
        boolean result = false;
        // A class with a null loader is already on the bootstrap path, so it counts as present;
        // otherwise success needs the jar to open and be appended.
        if (clazz.getClassLoader() != null) {
            URL jarLocation = getJarLocationByClass(clazz);

            JarFile jar = null;

            try {
                File fsLocation = Utils.urlToFile(jarLocation);
                jar = new JarFile(fsLocation);
            }
            catch(IOException e) {
            }
            catch (URISyntaxException e) {
            }
            if (jar != null) {
                if (bootClasspath) {
                    instrumentation.appendToBootstrapClassLoaderSearch(jar);
                } else {
                    instrumentation.appendToSystemClassLoaderSearch(jar);
                }
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }
}
