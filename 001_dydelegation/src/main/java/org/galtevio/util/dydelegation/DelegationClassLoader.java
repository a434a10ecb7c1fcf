package org.galtevio.util.dydelegation;

/**
 * Defines a generated delegation class from its bytes when the parent does not have it.
 */
public class DelegationClassLoader extends ClassLoader
{
	private byte[] classBytes;
	
	public DelegationClassLoader(ClassLoader parent, byte[] classBytes)
	{
		super(parent);
		this.classBytes = classBytes;
	}
	
	protected Class findClass(String name) throws ClassNotFoundException
	{
		return defineClass(name, classBytes, 0, classBytes.length);
	}
}
