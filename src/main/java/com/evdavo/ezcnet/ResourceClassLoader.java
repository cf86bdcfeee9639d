package com.evdavo.ezcnet;

import com.evdavo.storage.plugin.RemotePluginStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class loader that loads classes from a concern's resource folder.
 */
public class ResourceClassLoader extends ClassLoader {
	private String appName=null;
	private String namespacePrefix=null;
	private String rootName=null;
	private String resourceDir=null;
	private Hashtable classCache=null;
	private static Hashtable loaderCache=new Hashtable();

	public static synchronized ResourceClassLoader getInstance(XmlResponse params) {
		String appName=params.getConcernId();
		appName = appName==null?"":appName;
		if(loaderCache.containsKey(appName))
			return (ResourceClassLoader)loaderCache.get(appName);
		ResourceClassLoader res=new ResourceClassLoader(params);
		loaderCache.put(appName, res);
		return res;
	}

	public static void clearAll() {
		Enumeration loaders = loaderCache.elements();
		while(loaders.hasMoreElements()) ((ResourceClassLoader)loaders.nextElement()).clearClassCache();
	}

    public ResourceClassLoader() 
    {
		super(ClasspathLoader.JARS);
    }
    
    public ResourceClassLoader(XmlResponse params) 
    {
		super(ClasspathLoader.JARS);
        this.appName = params.getConcernId();
        this.appName = (this.appName==null)?"":this.appName;
        appName="".equals(this.appName)?"DEFAULT":this.appName;
        this.namespacePrefix = "".equals(this.appName)?"DEFAULT":appName+".";
		classCache=new Hashtable();

		try {
			String appBase = ConfigCode.getAutodeployBase("DEFAULT");
			if(!("DEFAULT".equals(appName)))
				resourceDir=EzcUtils.resolveDefaultPath(appBase, appName) + "RESOURCES";
			else resourceDir=appBase  + "RESOURCES";
		} catch( Throwable th ) {
			Log.logException(th);
		} // end catch
    }

    /**
     * Liberates the classes held in the cache.
     */
    public void clearClassCache() {
    	if(classCache!=null) classCache.clear();
    }

    /** 
     * For a given name like 'routing.RoutingApp', it will try to define
     * the class from the resource folder on first request. On subsequent calls,
     * the cached class is returned.
     * If the class file can't be read or defined, returns null.
     */
    @Override
    public Class findClass(String name) 
    {
    	Class theClass=null;
    	// first find in cache:
    	if((theClass = (Class)classCache.get(name))!=null)
    		return theClass;

        try 
        {
            byte[] bytes = readClassBytes(name.replace('.', File.separatorChar)+".class");
            theClass = defineClass(name, bytes, 0, bytes.length,null);
        } catch (Exception e) {
			return null;
        }

        classCache.put(name,theClass);
        return theClass;
    }

    /**
     *  Reads a byte array from a .class file.
     */
    private byte[] readClassBytes(String name) throws IOException 
    {
        File file = new File(resourceDir,name);
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream fs = new FileInputStream(file);
        DataInputStream is = new DataInputStream(fs);
        is.readFully(bytes);
        is.close();
        return bytes;
    }

    /** 
     * Loads a class from the plugin store.
     * @param storeName name of the stored class bytes
     * @param expectedClassName name under which the class is defined
     * @return the defined class, or null when nothing is stored under that name
     */
    public Class loadStoredClass(String storeName, String expectedClassName) 
    {
		byte[] objByte = RemotePluginStore.loadPlugin(storeName);
		if(objByte==null)
			return null;
		return defineClass(expectedClassName, objByte, 0, objByte.length,null);

    }
}
