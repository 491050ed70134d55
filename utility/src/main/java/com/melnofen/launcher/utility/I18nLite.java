package com.melnofen.launcher.utility;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * This class is a small wrapper around the standard java
 * {@link ResourceBundle} class.  It provides uniform, standard,
 * and shared access to string resources.  This class guarantees that
 * only one instance of it exists for any given resource bundle that
 * it is working with.
 */
public class I18nLite
{
    /**
     * Returns one shared instance per resource bundle name. The key is "<package>.Strings", taken
     * from a Class, a String or any object's package. Creation is guarded by the lock so that
     * concurrent callers get the same instance.
     */
    static public I18nLite getInstance( Object obj )
    {
        String props = getPropertiesPath( obj );
        I18nLite inst;

        synchronized ( lock )
        {
            inst = instances.get( props );

            if ( inst == null )
            {
                inst = new I18nLite( props );
                instances.put( props, inst );
            }
        }

        return inst;
    }


    static private String getPropertiesPath( Object obj )
    {
        String pkg;

        // A String argument is taken as the package name itself, for example "a.b" maps to
        // "a.b.Strings". getPackage() can return null for classes in the default package.
        if ( obj instanceof Class<?> )
            pkg = ((Class<?>) obj).getPackage().getName();

        else if ( obj instanceof String )
            pkg = obj.toString();

        else
            pkg = obj.getClass().getPackage().getName();

        return pkg + ".Strings";
    }


    private I18nLite( String resourceBundle )
    {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle is found, so
        // getInstance fails for that package.
        bundle = ResourceBundle.getBundle( resourceBundle );
        // This value is only for reporting. For example, "a.b.Strings" becomes
        // "a/b/Strings.properties".
        propPath = resourceBundle.replace( '.', '/' ) + ".properties";
    }


    public String getPropertiesPath()
    {
        return propPath;
    }


    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "@" + hashCode() + ",props=" + propPath +
               ",rsrc=" + bundle;
    }


    public String getString( String key )
    {
        // Throws MissingResourceException for an unknown key rather than returning null.
        return bundle.getString( key );
    }


    public String getString( String key, Object ... args )
    {
        // Arguments fill MessageFormat placeholders such as {0}. Single quotes in the resource
        // text act as escapes.
        return MessageFormat.format( getString( key ), args );
    }


    private static final Object lock = new Object();
    private static final Map<String, I18nLite> instances = new TreeMap<>();
    private final String propPath;
    private final ResourceBundle bundle;
}
