/*
 * Builds, with Apache BCEL, a subclass of one given class that also implements the given
 * interfaces and the Delegation interface, then loads it through a DelegationClassLoader. The
 * constructor sorts the inputs, checks the class and fixes the generated name. create then
 * collects the methods to override and writes the fields, a static initializer that looks up one
 * reflective Method per overridden method, one constructor per usable superclass constructor, the
 * handler accessors and one override per method. Each override forwards to the wrapped bean given
 * to its constructor, and when a handler is set it calls invokeBefore, invokeAfter or
 * invokeAfterException around that call. getMethods must run before the field, initializer and
 * method generators, because all of them index the same methods array.
 */
package org.galtevio.util.dydelegation;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.INSTANCEOF;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Generator for one delegation class per instance. Implementing Constants gives unqualified access
 * to BCEL's access flags and opcodes such as ACC_PUBLIC, GOTO and IFNULL.
 */
public class DelegationCreator implements Constants
{
	/**
	 * Binary name of the handler interface. It types the generated handler field and owns
	 * invokeBefore, invokeAfter and invokeAfterException in the emitted calls.
	 */
	static final String DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME = "org.galtevio.util.dydelegation.DelegationInvocationHandler";
	
	/**
	 * Counter appended to every generated default name, so two generations from the same class get
	 * distinct names. It is only read and incremented inside the static synchronized
	 * getTargetName.
	 */
	static long num = 0;
	
	/**
	 * BCEL helper bound to _cg and _cp that emits field accesses, invokes, casts and allocations
	 * into the generated class.
	 */
	private InstructionFactory _factory;
	/**
	 * Constant pool of _cg. Every PUSH and class reference goes through it, so the emitted indices
	 * refer to this class's pool.
	 */
	private ConstantPoolGen _cp;
	/**
	 * The class being built; every create method adds its field or method here.
	 */
	private ClassGen _cg;
	/**
	 * Binary name of the superclass. It is also the declared type of the bean field and the target
	 * of its casts.
	 */
	private String className;
	/**
	 * Binary name of the generated class, used as owner of every access to bean, handler and the m
	 * fields.
	 */
	private String targetName;
	/**
	 * Methods to override, filled by getMethods. Index i pairs methods[i] with the static field m
	 * plus i and with generated override i.
	 */
	private Method[] methods;
	/**
	 * Public and protected declared constructors of the superclass, filled by validate; each gets
	 * one generated constructor.
	 */
	private Constructor[] constructors;
	/**
	 * Non-interface inputs. After validate it holds exactly one class, or Object when only
	 * interfaces were given.
	 */
	protected Class[] classes;
	/**
	 * Input as passed to the constructor; null elements are rejected in analyseSourceClasses.
	 */
	protected Class[] sourceClasses;
	/**
	 * Distinct interfaces in input order, followed by the Delegation interface when it was not
	 * among them.
	 */
	protected Class[] interfaces;
	

	/**
	 * java.lang.Object, cached on first use; getMethods compares declaring classes against it by
	 * identity.
	 */
	static Class objectClass;
	
	/**
	 * Delegation interface, cached on first use. It is added to every generated class and rejected
	 * as a superclass.
	 */
	static Class delegationClass;
	
	/**
	 * Wrapper classes for the eight primitives, cached on first use by getWrapperClassName, which
	 * only reads their names.
	 */
	static Class booleanClass;
	static Class characterClass;
	static Class byteClass;
	static Class shortClass;
	static Class integerClass;
	static Class longClass;
	static Class floatClass;
	static Class doubleClass;
	
	/**
	 * Throwable, RuntimeException and Error, cached on first use for the fallback exception
	 * handlers in createMethod and getDefaultExceptCatch.
	 */
	static Class throwableClass;
	static Class runtimeExceptionClass;
	static Class errorClass;
	
	/**
	 * Prepares the ClassGen for a subclass of the single validated class. analyseSourceClasses and
	 * validate must run first because classes, interfaces and constructors are read afterwards. A
	 * null targetClassName makes getTargetName derive a name; a given name is used as is unless it
	 * starts with "java.".
	 */
	public DelegationCreator(String targetClassName, Class[] sourceClasses)
	{
		this.sourceClasses = sourceClasses;
		
		// Fills classes and interfaces. When sourceClasses is null both stay null and validate
		// throws NullPointerException.
		analyseSourceClasses();
		
		validate();
		
		className = classes[0].getName();
		
		targetName = getTargetName(targetClassName, classes[0], interfaces);
		
		// The names include the Delegation interface appended by analyseSourceClasses, so every
		// generated class implements it.
		String[] interfaceNames = new String[interfaces.length];
		for (int i = 1; i <= interfaces.length; i++)
		{
			interfaceNames[i-1] = interfaces[i-1].getName();
		}

		// The generated class extends className directly. That is why validate rejects final
		// classes and classes without a public or protected constructor.
		_cg = new ClassGen(targetName, className, targetName+".java",
				ACC_PUBLIC | ACC_SUPER, interfaceNames);

		_cp = _cg.getConstantPool();

		_factory = new InstructionFactory (_cg, _cp);
	}

	
	/**
	 * Variant that always derives the generated name through getTargetName.
	 */
	public DelegationCreator(Class[] classes)
	{
		this(null, classes);
	}
	
	/**
	 * Splits sourceClasses into interfaces and classes. Interfaces are deduplicated but classes
	 * are not, so passing the same class twice yields two entries and validate rejects them. With
	 * only interfaces, Object becomes the superclass, and the Delegation interface is appended
	 * last unless it was passed in. Example: {Foo (interface), Bar, Foo} gives classes {Bar} and
	 * interfaces {Foo, Delegation}.
	 */
	private void analyseSourceClasses()
	{
		if (sourceClasses != null)
		{
			List interfaceList = new ArrayList();
			List classList = new ArrayList();
			
			for (int i = 1; i <= sourceClasses.length; i++)
			{
				if (sourceClasses[i-1] == null) throw new NullPointerException();
				
				if (sourceClasses[i-1].isInterface())
				{
					if (!interfaceList.contains(sourceClasses[i-1]))
					{
						interfaceList.add(sourceClasses[i-1]);
					}
				}
				else
				{
					classList.add(sourceClasses[i-1]);
				}
			}
			
			// No concrete class among the inputs, so the generated class will extend Object.
			if (classList.size() == 0)
			{
				Class c = objectClass;
				if (c == null)
				{
					try
					{
						c = Class.forName("java.lang.Object");
					}
					catch (ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
					objectClass = c;
				}
				classList.add(c);
			}
			
			Class c = delegationClass;
			if (c == null)
			{
				try
				{
					c = Class.forName("org.galtevio.util.dydelegation.Delegation");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				delegationClass = c;
			}
			if (!interfaceList.contains(c))
			{
				interfaceList.add(c);
			}
			
			classes = (Class[])classList.toArray(new Class[0]);
			interfaces = (Class[])interfaceList.toArray(new Class[0]);
		}		
	}
	
	/**
	 * Returns targetClassName unchanged when it is given, rejecting names under java. because the
	 * JVM refuses to define classes in java.* packages. Otherwise the name derives from clazz and
	 * ends in an underscore and the next counter value. com.y.Bar gives com.y.Bar_Delegation_5.
	 * For a java.* class, the package comes from the first interface with a known package outside
	 * java.: Object with interface com.x.Foo gives com.x.Delegation_0, and java.util.ArrayList
	 * with it gives com.x.ArrayList_Delegation_1.
	 */
	protected static synchronized String getTargetName(String targetClassName, Class clazz, Class[] interfaces)
	{
		if (targetClassName == null)
		{
			String name = null;
			String classFullName = clazz.getName();
			
			if (classFullName.startsWith("java."))
			{
				String className = classFullName.substring(classFullName.lastIndexOf('.') + 1);
				if (className.equals("Object"))
				{
					className = null;
				}
				// Interfaces are tried in order, so a user interface wins over the Delegation
				// interface, which analyseSourceClasses appends last.
				for (int i = 1; i <= interfaces.length; i++)
				{
					Package pac = interfaces[i-1].getPackage();
					if (pac != null && !pac.getName().startsWith("java."))
					{
						if (className == null)
						{
							name = pac.getName() + "." + "Delegation";
						}
						else
						{
							name = pac.getName() + "." + className + "_Delegation"; 
						}
						break;
					}
				}
			}
			else
			{
				name = clazz.getName() + "_Delegation";
			}
			
			return name + "_" + (num++);
		}
		else
		{
			if (targetClassName.startsWith("java."))
			{
				throw new IllegalArgumentException("Delegation class name can not start with java.");
			}
			return targetClassName;
		}
	}
	
	/**
	 * Checks the single superclass and collects its usable constructors. There must be exactly one
	 * class; it must not be Delegation or implement it, must not be final, and must declare at
	 * least one public or protected constructor. Each failure throws IllegalArgumentException,
	 * except a null classes array, which throws NullPointerException.
	 */
	protected void validate()
	{
		if (classes == null) throw new NullPointerException();
		
		if (classes.length != 1)
			throw new IllegalArgumentException("Can not generate delegation for more than one class");

		
		Class c = delegationClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("org.galtevio.util.dydelegation.Delegation");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			delegationClass = c;
		}
		// isAssignableFrom rejects Delegation itself and any class implementing it, such as a
		// previously generated delegation class.
		if (c.isAssignableFrom(classes[0]))
			throw new IllegalArgumentException("Can not generate delegation for Delegation class");

		int modifier = classes[0].getModifiers();
		if (Modifier.isFinal(modifier))
			throw new IllegalArgumentException("Can not generate delegation for final class");
		
		try
		{
			// Only constructors declared by the class itself count, because the generated
			// constructors invoke them directly with invokespecial. Private and package-private
			// ones are skipped.
			Constructor[] allConstructors = classes[0].getDeclaredConstructors();
			List constructorList = new ArrayList();
			for (int i = 1; i <= allConstructors.length; i++)
			{
				modifier = allConstructors[i-1].getModifiers();
				if (Modifier.isPublic(modifier) || Modifier.isProtected(modifier))
				{
					constructorList.add(allConstructors[i-1]);
				}
			}
			constructors = (Constructor[])constructorList.toArray(new Constructor[0]);
			// An empty list is turned into the same IllegalArgumentException as a reflection
			// failure, through the catch below.
			if (constructors.length == 0)
				throw new Exception();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("The class to be delegated should have a public/protected constructor");
		}
	}

	/**
	 * Generates and loads the class without writing its bytes anywhere. An IOException is rethrown
	 * as IllegalArgumentException, so callers need no checked exception.
	 */
	public Class create()
	{
		try
		{
			return create(null);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(e.toString());
		}
	}
	
	/**
	 * Runs the generation steps in a fixed order. getMethods fills methods, which createFields,
	 * createStaticBlock and createMethod all index the same way, so it comes first. The class file
	 * may then be written to out, after which the class is loaded and initialized. Returns null,
	 * after printing the stack trace, if the loader cannot find targetName. Each call adds to the
	 * same ClassGen, so a second call on one instance repeats every field and method.
	 */
	public Class create(OutputStream out) throws IOException
	{
		Class newClass = null;
		
		getMethods();
		
		
		createFields();
		createStaticBlock();
		createConstructors();
		createGetHandler();
		createSetHandler();
		createGetActualObject();
		createGetDelegatedObject();
		
		
		int i;
		// i-1 is the method index shared with the m field names and the static initializer
		// lookups.
		for (i = 1; i <= methods.length; i++)
		{
			
			createMethod(methods[i-1], i-1);
		}

		if (out != null)
		{
			_cg.getJavaClass().dump(out);
		}
		
		// The loader is given the thread's context class loader and the finished class bytes.
		ClassLoader loader = new DelegationClassLoader(Thread.currentThread()
				.getContextClassLoader(), _cg.getJavaClass().getBytes());
	    
	    try
		{
			// Passing true for initialize runs the generated <clinit> now, so the m fields are set
			// before any instance is built.
			newClass = Class.forName(targetName, true, loader);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return newClass;
	}	
	
	/*获取需要被代理的所有方法
	 */
	protected void getMethods()
	{
		// Collects every method to override, in this order: the class's public methods including
		// inherited ones, then protected abstract methods left unimplemented in its hierarchy,
		// then the methods of each given interface except Delegation. Merging goes by name and
		// parameter types, so a later method whose signature matches an earlier one is dropped
		// whatever its return type.
		Method[] allMethods = classes[0].getMethods();
		
		allMethods = combineMethods(allMethods, getHierachyAbstractProtectedMethods(classes[0]));
		
		for (int i = 1; i <= interfaces.length; i++)
		{
			Class c = delegationClass;
			if (c == null)
			{
				try
				{
					c = Class.forName("org.galtevio.util.dydelegation.Delegation");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				delegationClass = c;
			}
			// Delegation's methods are left out of the overridden set; the generator emits
			// _getDelegatedObject and the handler accessors separately.
			if (!interfaces[i-1].equals(c))
			{				
				allMethods = combineMethods(allMethods, interfaces[i-1].getMethods());
			}
		}
		
		List qualifiedMethods = new ArrayList();
		// Of Object's methods, only toString, hashCode and equals are kept; getClass, wait, notify
		// and notifyAll are final and cannot be overridden. Other methods are kept unless they are
		// static or final. A subclass override of toString has the subclass as its declaring
		// class, so it passes the second test.
		for (int i = 1; i <= allMethods.length; i++)
		{	
			Class declaringClass = allMethods[i-1].getDeclaringClass();
			Class c = objectClass;
			if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Object");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				objectClass = c;
			}
			if (declaringClass == c) 
			{
				
				String name = allMethods[i-1].getName();
				if (name.equals("toString") 
						|| name.equals("hashCode")
						|| name.equals("equals"))
				{	
					qualifiedMethods.add(allMethods[i-1]);
				}
			}
			else
			{
				int modifier = allMethods[i-1].getModifiers();
				if (!Modifier.isStatic(modifier) && !Modifier.isFinal(modifier))
				{	
					qualifiedMethods.add(allMethods[i-1]);
				}
			}
		}
		// This order fixes each method's index i, used for the field m plus i and for its lookup
		// in the static initializer.
		methods = (Method[])qualifiedMethods.toArray(new Method[0]);
	}
	
	/**
	 * Adds the instance fields bean, of the superclass type, and handler, both with no access
	 * flags, which means package access. Then adds one static Method field per entry in methods,
	 * named m0, m1 and so on in the same order.
	 */
	private void createFields()
	{
		FieldGen field = new FieldGen(0, new ObjectType(className), "bean", _cp);
		_cg.addField(field.getField());
		
		field = new FieldGen(0, new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), "handler", _cp);
		_cg.addField(field.getField());
		
		int i;
		for (i = 1; i <= methods.length; i++)
		{
			field = new FieldGen(ACC_STATIC, new ObjectType("java.lang.reflect.Method"), "m"+(i-1), _cp);
			_cg.addField(field.getField());
		}
	}
	
	/**
	 * Emits <clinit>. All m fields are first set to null, then each is filled by Class.forName on
	 * the declaring class name followed by getMethod with the method's name and parameter classes.
	 * Each lookup is its own try range catching java.lang.Exception. Its handler stores the
	 * exception and falls into the next lookup, so a failed lookup, such as a
	 * NoSuchMethodException, leaves its field null without stopping the others.
	 */
	private void createStaticBlock()
	{
		InstructionList il = new InstructionList();
		MethodGen method = new MethodGen(ACC_STATIC, 
				Type.VOID, Type.NO_ARGS, new String[0],
				"<clinit>", targetName, il, _cp);
		
		// start_pc has one extra slot: entry i+1 is where lookup i continues, and the last entry
		// holds the final return. With two methods, goto 0 jumps to lookup 1 and goto 1 jumps to
		// the return.
		InstructionHandle start_pc[] = new InstructionHandle[methods.length + 1];
		InstructionHandle end_pc[] = new InstructionHandle[methods.length];
		InstructionHandle handler_pc[] = new InstructionHandle[methods.length];
		BranchInstruction goto_pc[] = new BranchInstruction[methods.length];
		
		int i;
		
		for (i = 1; i <= methods.length; i++)
		{
			il.append(InstructionConstants.ACONST_NULL);
			il.append(_factory.createFieldAccess(targetName, "m"+(i-1), 
					new ObjectType("java.lang.reflect.Method"), Constants.PUTSTATIC));
		}
	
		for (i = 1; i <= methods.length; i++)
		{
			start_pc[i-1] = genForName(il, methods[i-1].getDeclaringClass().getName());
			genGetMethod(il, methods[i-1]);
			il.append(_factory.createFieldAccess(targetName, "m"+(i-1), 
					new ObjectType("java.lang.reflect.Method"), Constants.PUTSTATIC));
			// Appends a GOTO with no target yet and, right after it, the handler, which falls
			// through into the next lookup's first instruction.
			genExHandler(il, end_pc, handler_pc, goto_pc, i-1);
		}

		start_pc[methods.length] = il.append(InstructionFactory.createReturn(Type.VOID));
		
		// Targets can be set only now, once the handle of every following lookup and of the return
		// exists.
		for (i = 1; i <= methods.length; i++)
		{
			goto_pc[i-1].setTarget(start_pc[i]);
		}
		
		for (i = 1; i <= methods.length; i++)
		{
			method.addExceptionHandler(start_pc[i-1], end_pc[i-1], 
					handler_pc[i-1], new ObjectType("java.lang.Exception"));
		}
		
		// Stack and local sizes are computed from the finished list and handlers, so they must
		// come after all appends and handler registrations.
		method.setMaxStack();
		method.setMaxLocals();
		_cg.addMethod(method.getMethod());
		il.dispose();
	}
		
	/**
	 * For each public or protected superclass constructor, emits a public constructor taking a
	 * leading Object, the wrapped bean, followed by the original parameters. It passes the
	 * original parameters to the superclass constructor, clears handler and stores the bean cast
	 * to the superclass type. A bean of another type fails the cast with ClassCastException, while
	 * null passes. The superclass constructor's throws clause is copied.
	 */
	private void createConstructors()
	{
		int i;
		for (i = 1; i <= constructors.length; i++)
		{
			InstructionList il = new InstructionList();
			
			Class[] paraClass = constructors[i-1].getParameterTypes();
			Class[] exceptClass = constructors[i-1].getExceptionTypes();
			
			// Slot layout for a superclass constructor (long, String): this in 0, the bean in 1,
			// the long in 2 and 3, the String in 4.
			Type[] paraTypes = new Type[paraClass.length + 1];
			String[] paraNames = new String[paraClass.length + 1];
			int stackIndex = 0;
			
			paraTypes[0] = Type.OBJECT;
			paraNames[0] = "arg0";
			
			int t;
			for (t = 1; t <= paraClass.length; t++)
			{
				paraTypes[t] = getType(paraClass[t-1]);
				paraNames[t] = "arg"+t;
			}
			
			MethodGen method = new MethodGen(ACC_PUBLIC, 
					Type.VOID, paraTypes, paraNames, "<init>", 
					targetName, il, _cp);
			
			for (t = 1; t <= exceptClass.length; t++)
			{
				method.addException(exceptClass[t-1].getName());
			}
			
			// Loads this for the invokespecial; stackIndex then moves past slot 0.
			il.append(InstructionFactory.createLoad(Type.OBJECT, stackIndex));
			stackIndex += getTypeSize(Type.OBJECT);
			
			// Skips slot 1, the bean, which is not passed to the superclass constructor, so the
			// original arguments start at slot 2.
			stackIndex += getTypeSize(Type.OBJECT);
			for (t = 1; t <= paraClass.length; t++)
			{
				if (paraClass[t-1].isPrimitive())
				{
					il.append(InstructionFactory.createLoad(getEqualType(paraClass[t-1]), stackIndex));
				}
				else
				{
					il.append(InstructionFactory.createLoad(Type.OBJECT, stackIndex));
				}
				stackIndex += getTypeSize(paraTypes[t]);
			}
		
			// Drops the leading Object type so the call matches the superclass constructor's
			// descriptor.
			Type[] superParaTypes = new Type[paraClass.length];
			System.arraycopy(paraTypes, 1, superParaTypes, 0, paraClass.length);
			il.append(_factory.createInvoke(className, "<init>", 
					Type.VOID, superParaTypes, Constants.INVOKESPECIAL));
			
			// Stores null in handler, so a fresh instance forwards calls without hooks until
			// _setInvocationHandler is called.
			il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
			il.append(InstructionConstants.ACONST_NULL);
			il.append(_factory.createFieldAccess(targetName, "handler", 
					new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.PUTFIELD));

			il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
			il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
			il.append(_factory.createCheckCast(new ObjectType(className)));
			il.append(_factory.createFieldAccess(targetName, "bean", 
					new ObjectType(className), Constants.PUTFIELD));
			
			il.append(InstructionFactory.createReturn(Type.VOID));

			method.setMaxStack();
			method.setMaxLocals();
	
			_cg.addMethod(method.getMethod());
			il.dispose();
		}
	}

	
	/**
	 * Emits public _getInvocationHandler, which returns the current handler field, null until one
	 * is set.
	 */
	private void createGetHandler()
	{
		InstructionList il = new InstructionList();
		
		MethodGen method = new MethodGen(ACC_PUBLIC, 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Type.NO_ARGS, new String[0], 
				"_getInvocationHandler", targetName, il, _cp);
		
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "handler", 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.GETFIELD));
		il.append(InstructionFactory.createReturn(Type.OBJECT));
		
		method.setMaxStack();
		method.setMaxLocals();

		_cg.addMethod(method.getMethod());
		il.dispose();
	}
	
	/**
	 * Emits public _setInvocationHandler, which replaces the handler. Passing null turns all hooks
	 * off for later calls, because each override tests handler for null.
	 */
	private void createSetHandler()
	{
		InstructionList il = new InstructionList();
		
		MethodGen method = new MethodGen(ACC_PUBLIC, Type.VOID, 
				new Type[]{new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME)}, 
				new String[]{"arg0"},
				"_setInvocationHandler", targetName, il, _cp);
		
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		il.append(_factory.createFieldAccess(targetName, "handler", 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.PUTFIELD));
		il.append(InstructionFactory.createReturn(Type.VOID));

		method.setMaxStack();
		method.setMaxLocals();
		
		_cg.addMethod(method.getMethod());
		il.dispose();
	}
	
	//返回 TYPE 和 forName 的区别
	private InstructionHandle genForName(InstructionList il, Class clazz)
	{
    	// Leaves the Class object for clazz on the stack. Class.forName cannot find primitives, so
    	// they use the wrapper's static TYPE field, for example Integer.TYPE for int. Other types,
    	// arrays included, go through Class.forName with their binary name, such as
    	// [Ljava.lang.String; for String[]. Returns the first emitted instruction.
    	if (clazz.isPrimitive())
    	{
    		return il.append(_factory.createFieldAccess(
    				getWrapperClassName(clazz), "TYPE", 
    				new ObjectType("java.lang.Class"), Constants.GETSTATIC));
    	}
    	else
    	{
    		InstructionHandle ih = il.append(new PUSH(_cp, getWrapperClassName(clazz)));
    		il.append(_factory.createInvoke("java.lang.Class", "forName", 
    				new ObjectType("java.lang.Class"),
    				new Type[]{Type.STRING}, Constants.INVOKESTATIC));
    		return ih;
    	}
	}
	
	/**
	 * Works like the Class variant for a class named by a string. The returned first instruction
	 * serves as the start of a lookup's try range in createStaticBlock.
	 */
	private InstructionHandle genForName(InstructionList il, String className)
	{
		InstructionHandle ih = il.append(new PUSH(_cp, className));
		il.append(_factory.createInvoke("java.lang.Class", "forName", 
				new ObjectType("java.lang.Class"),
				new Type[]{Type.STRING}, Constants.INVOKESTATIC));
		return ih;
	}
		
	/**
	 * Maps each primitive to its wrapper's binary name, for example int to java.lang.Integer. Any
	 * other class, void included, returns its own name.
	 */
	protected static String getWrapperClassName(Class clazz)
	{
    	if (clazz == boolean.class)
    	{
    		Class c = booleanClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Boolean");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				booleanClass = c;
			}
    		return c.getName();
    	}
    	else if (clazz == char.class)
    	{
    		Class c = characterClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Character");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				characterClass = c;
			}
    		return c.getName();
    	}
    	else if (clazz == byte.class)
    	{
    		Class c = byteClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Byte");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				byteClass = c;
			}
    		return c.getName();
    	}
    	else if (clazz == short.class)
    	{
    		Class c = shortClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Short");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				shortClass = c;
			}
    		return c.getName();
    	}
    	else if (clazz == int.class)
    	{
    		Class c = integerClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Integer");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				integerClass = c;
			}
    		return c.getName();
    	}
    	else if (clazz == long.class)
    	{
    		Class c = longClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Long");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				longClass = c;
			}
    		return c.getName();
    	}
    	else if (clazz == float.class)
    	{
    		Class c = floatClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Float");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				floatClass = c;
			}
    		return c.getName();
    	}
    	else if (clazz == double.class)
    	{
    		Class c = doubleClass;
    		if (c == null)
			{
				try
				{
					c = Class.forName("java.lang.Double");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				doubleClass = c;
			}
    		return c.getName();
    	}
    	else
    	{
    		return clazz.getName();
    	}
	}
	
	/**
	 * Names the wrapper method that unboxes a primitive, such as intValue for int. Returns null
	 * for void and for reference types, so callers use it only for primitive return types.
	 */
	protected static String getWrapperClassMethod(Class clazz)
	{
    	if (clazz == boolean.class)
    	{
    		return "booleanValue";
    	}
    	else if (clazz == char.class)
    	{
			return "charValue";
    	}
    	else if (clazz == byte.class)
    	{
			return "byteValue";
    	}
    	else if (clazz == short.class)
    	{
			return "shortValue";
    	}
    	else if (clazz == int.class)
    	{
			return "intValue";
    	}
    	else if (clazz == long.class)
    	{
			return "longValue";
    	}
    	else if (clazz == float.class)
    	{
			return "floatValue";
    	}
    	else if (clazz == double.class)
    	{
			return "doubleValue";
    	}
		return null;
	}

	/**
	 * Stores a constant of clazz's type into local index. The float value is cast to int, long or
	 * double as needed, reference types get null, and void emits nothing. The verifier requires
	 * every local that is read later to be assigned on all paths, and createMethod reads the
	 * result and throwable slots on paths that skip the bean call. Example: (boolean.class, 1.0f,
	 * 4) stores 1 into int slot 4.
	 */
	private void genSetInitValue(InstructionList il, Class clazz, float value, int index)
	{
    	if (clazz == boolean.class)
    	{
			il.append(new PUSH(_cp, (int)value));
			il.append(InstructionFactory.createStore(Type.INT, index));
    	}
    	else if (clazz == char.class)
    	{
			il.append(new PUSH(_cp, (int)value));
			il.append(InstructionFactory.createStore(Type.INT, index));
    	}
    	else if (clazz == byte.class)
    	{
			il.append(new PUSH(_cp, (int)value));
			il.append(InstructionFactory.createStore(Type.INT, index));
    	}
    	else if (clazz == short.class)
    	{
			il.append(new PUSH(_cp, (int)value));
			il.append(InstructionFactory.createStore(Type.INT, index));
    	}
    	else if (clazz == int.class)
    	{
			il.append(new PUSH(_cp, (int)value));
			il.append(InstructionFactory.createStore(Type.INT, index));
    	}
    	else if (clazz == long.class)
    	{
			il.append(new PUSH(_cp, (long)value));
			il.append(InstructionFactory.createStore(Type.LONG, index));
    	}
    	else if (clazz == float.class)
    	{
			il.append(new PUSH(_cp, value));
			il.append(InstructionFactory.createStore(Type.FLOAT, index));
    	}
    	else if (clazz == double.class)
    	{
			il.append(new PUSH(_cp, (double)value));
			il.append(InstructionFactory.createStore(Type.DOUBLE, index));
    	}
    	else if (clazz == void.class)
    	{
    		//无返回值方法，不用初始化
    	}
    	else
    	{
    		il.append(InstructionConstants.ACONST_NULL);
			il.append(InstructionFactory.createStore(Type.OBJECT, index));
    	}
	}
	
	/**
	 * Expects the declaring Class on the stack and replaces it with the Method returned by
	 * getMethod(name, Class[]). The parameter array is filled slot by slot with dup, index, class
	 * and aastore; for (int, String) it holds Integer.TYPE and then Class.forName of
	 * java.lang.String. getMethod finds only public methods, and its failures reach the caller's
	 * handler.
	 */
	private void genGetMethod(InstructionList il, Method method)
	{
		il.append(new PUSH(_cp, method.getName()));
		Class[] params = method.getParameterTypes();
		il.append(new PUSH(_cp, params.length));
		il.append(_factory.createNewArray(new ObjectType("java.lang.Class"), (short)1));
		int i;
		for (i = 1; i <= params.length; i++)
		{
			il.append(InstructionConstants.DUP);
			il.append(new PUSH(_cp, i-1));
			genForName(il, params[i-1]);
			il.append(InstructionConstants.AASTORE);
		}
		il.append(_factory.createInvoke("java.lang.Class", "getMethod", 
				new ObjectType("java.lang.reflect.Method"), 
				new Type[]{Type.STRING, 
				new ArrayType(new ObjectType("java.lang.Class"), 1)}, 
				Constants.INVOKEVIRTUAL));
	}

	/**
	 * Records, for lookup index, the end of its try range (a GOTO whose target is set later) and
	 * its handler. The handler stores the caught exception into local 0 of the static initializer,
	 * a slot nothing else there uses.
	 */
	private void genExHandler(InstructionList il,
			InstructionHandle end_pc[], 
			InstructionHandle handler_pc[],
			BranchInstruction goto_pc[],
			int index)
	{
		goto_pc[index] = InstructionFactory.createBranchInstruction(GOTO, null);
		end_pc[index] = il.append(goto_pc[index]);
		handler_pc[index] = il.append(InstructionFactory.createStore(Type.OBJECT, 0));
	}

	/**
	 * Emits the override of m. With no handler, it calls the bean's method and returns its result,
	 * letting exceptions pass. With a handler, invokeBefore gets the bean, the Method from field m
	 * plus index, and the boxed arguments; a false result skips the bean call. Then
	 * invokeAfterException receives any Throwable the bean threw, or else invokeAfter receives the
	 * boxed result. The value either hook returns becomes the method's result, cast or unboxed.
	 * For an abstract method there is no bean call, so the result starts as the type's default: 0,
	 * false or null.
	 */
	private void createMethod(Method m, int index)
	{
		InstructionList il = new InstructionList();
		
		Class[] paraClass = m.getParameterTypes();
		Class[] exceptClass = m.getExceptionTypes();
		
		// Flags for which of the RuntimeException, Error and Throwable fallback handlers to add,
		// given the declared exceptions.
		boolean[] defaultExceptCatch = getDefaultExceptCatch(exceptClass);
		
		Type[] paraTypes = new Type[paraClass.length];
		String[] paraNames = new String[paraClass.length];
		
		Class returnClass = m.getReturnType();
		Type returnType = getType(returnClass);
		
		InstructionHandle start_pc;
		InstructionHandle[] handler_pc = new InstructionHandle[exceptClass.length];
		
		BranchInstruction gotoAfterOriginal = null;
		BranchInstruction gotoReturnResult = null;
		BranchInstruction gotoEnd = null;
		
		String methodFieldName = "m"+index;
		
		// An abstract method has no body to call on the bean, so its call is replaced by a
		// placeholder below.
		boolean skipOriginalCall = Modifier.isAbstract(m.getModifiers());
		
		int i;
		for (i = 1; i <= paraClass.length; i++)
		{
			paraTypes[i-1] = getType(paraClass[i-1]);
			paraNames[i-1] = "arg"+(i-1);
		}
		
		// Local slot layout after this and the parameters: the goon flag, then the result unless
		// void, then the caught throwable, then a scratch slot for exceptions. For long f(int,
		// double) the parameters fill 1 to 3, goon is 4, the result 5 and 6, the throwable 7 and
		// scratch 8. For void g(String): goon 2, throwable 3, scratch 4.
		int goonIndex = getTypeSize(paraTypes) + 1;
		int retIndex = (returnClass == void.class ? -1 :
			goonIndex + getTypeSize(Type.BOOLEAN));
		int throwableIndex = (retIndex == -1 ? goonIndex + getTypeSize(Type.BOOLEAN) :
			retIndex + getTypeSize(returnType));
		int exceptIndex = throwableIndex + getTypeSize(Type.OBJECT);
		
		MethodGen method = new MethodGen(getAccessFlag(m), 
				returnType, paraTypes, paraNames, m.getName(), 
				targetName, il, _cp);
		
		for (i = 1; i <= exceptClass.length; i++)
		{
			method.addException(exceptClass[i-1].getName());
		}
		
		// goon starts true, so it stays true when there is no handler and invokeBefore is not
		// called. The -1 result slot of a void method is never touched, because genSetInitValue
		// emits nothing for void.
		genSetInitValue(il, boolean.class, 1.0f, goonIndex);
		genSetInitValue(il, returnClass, 0.0f, retIndex);
		Class c = throwableClass;
		if (c == null)
		{
			try
			{
				c = Class.forName("java.lang.Throwable");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			throwableClass = c;
		}
		genSetInitValue(il, c, 0.0f, throwableIndex);
		// start_pc opens the range covered by the method-wide exception handlers registered at the
		// end.
		start_pc = il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "handler", 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.GETFIELD));
		// A null handler jumps straight to the goon test, skipping invokeBefore.
		BranchInstruction ifHandlerNullBefore = InstructionFactory.createBranchInstruction(IFNULL, null);
		il.append(ifHandlerNullBefore);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "handler", 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.GETFIELD));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "bean", 
				new ObjectType(className), Constants.GETFIELD));
		il.append(_factory.createFieldAccess(targetName, methodFieldName, 
				new ObjectType("java.lang.reflect.Method"), Constants.GETSTATIC));
		genMethodArgumentArray(il, paraClass);
		il.append(_factory.createInvoke(
				DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeBefore",
				Type.BOOLEAN, 
				new Type[]{Type.OBJECT, 
				new ObjectType("java.lang.reflect.Method"), 
				new ArrayType(Type.OBJECT, 1)}, Constants.INVOKEINTERFACE));
		// invokeBefore's boolean decides whether the bean call runs.
		il.append(InstructionFactory.createStore(Type.INT, goonIndex));
		InstructionHandle afterHandlerNullCheck = il.append(InstructionFactory.createLoad(Type.INT, goonIndex));
		// A false goon skips both the bean call and its catch block and goes to the after-hook
		// section.
		BranchInstruction ifGoonFalse = InstructionFactory.createBranchInstruction(IFEQ, null);
		il.append(ifGoonFalse);
		InstructionHandle sub_start_pc = null;
		if (!skipOriginalCall)
		{
			sub_start_pc = il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
			il.append(_factory.createFieldAccess(targetName, "bean", 
					new ObjectType(className), Constants.GETFIELD));
			
			// Argument slots start at 1, after this; long and double parameters advance the index
			// by two.
			int stackIndex = getTypeSize(Type.OBJECT);
			
			for (i = 1; i <= paraClass.length; i++)
			{
				if (paraClass[i-1].isPrimitive())
				{
					il.append(InstructionFactory.createLoad(getEqualType(paraClass[i-1]), stackIndex));
				}
				else if (m.getName().equals("equals")
						&& paraClass.length == 1)
				{
					Class c1 = objectClass;
					if (c1 == null)
					{
						try
						{
							c1 = Class.forName("java.lang.Object");
						}
						catch (ClassNotFoundException e)
						{
							throw new NoClassDefFoundError(e.getMessage());
						}
						objectClass = c1;
					}
					// For equals(Object), the argument passes through getActualObject, so
					// comparing with another delegation object compares against its wrapped bean.
					// An equals method with any other parameter type gets its argument unchanged.
					if (paraClass[0] == c1)
					{
						il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
						il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
						il.append(_factory.createInvoke(targetName, "getActualObject",
								Type.OBJECT, new Type[]{Type.OBJECT}, Constants.INVOKESPECIAL));
					}
					else
					{
						il.append(InstructionFactory.createLoad(Type.OBJECT, stackIndex));
					}
				}
				else
				{
					il.append(InstructionFactory.createLoad(Type.OBJECT, stackIndex));
				}
				stackIndex += getTypeSize(paraTypes[i-1]);
			}
			// Invokes through the declaring type, with invokeinterface when that type is an
			// interface. The descriptor uses paraTypes and returnType taken from m.
			il.append(_factory.createInvoke(m.getDeclaringClass().getName(), m.getName(), 
					returnType, paraTypes, m.getDeclaringClass().isInterface() ? Constants.INVOKEINTERFACE : Constants.INVOKEVIRTUAL));
			
			if (returnClass != void.class)
			{
				if (returnClass.isPrimitive())
				{
					il.append(InstructionFactory.createStore(getEqualType(returnClass), retIndex));
				}
				else
				{
					il.append(InstructionFactory.createStore(Type.OBJECT, retIndex));
				}
			}
		}
		else
		{
			// Gives the protected range a first instruction even though no call happens; the
			// stored null matches the throwable's initial value.
			sub_start_pc = il.append(InstructionConstants.ACONST_NULL);
			il.append(InstructionFactory.createStore(Type.OBJECT, throwableIndex));
		}
		// Any Throwable from the bean call lands in the throwable slot. It propagates only when
		// there is no handler.
		gotoAfterOriginal = InstructionFactory.createBranchInstruction(GOTO, null);
		// The GOTO ends the range guarded by the Throwable handler that follows; normal completion
		// jumps past that handler to the after-hook section.
		InstructionHandle sub_end_pc = il.append(gotoAfterOriginal);
		InstructionHandle sub_handler_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
		il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
		il.append(InstructionFactory.createStore(Type.OBJECT, throwableIndex));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "handler", 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.GETFIELD));
		// With a handler, control goes to the after-hook section with the throwable kept. The
		// rethrow below lies inside the method-wide range, so the handlers at the end rethrow
		// declared, runtime and error types unchanged and wrap any other type in
		// UndeclaredThrowableException.
		BranchInstruction ifHandlerNotNullCatch = InstructionFactory.createBranchInstruction(IFNONNULL, null);
		il.append(ifHandlerNotNullCatch);
		il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
		il.append(InstructionConstants.ATHROW);
		// Registered before the method-wide handlers, so it comes first in the exception table and
		// catches everything thrown in the bean-call range.
		method.addExceptionHandler(sub_start_pc, sub_end_pc, sub_handler_pc, new ObjectType("java.lang.Throwable"));
		
		
		InstructionHandle afterGoonCheck = il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "handler", 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.GETFIELD));
		// Without a handler no after-hook runs, and the value in the result slot is returned. A
		// throwable from the bean was already thrown on in the catch block above.
		BranchInstruction ifHandlerNullAfter = InstructionFactory.createBranchInstruction(IFNULL, null);
		il.append(ifHandlerNullAfter);
		// A stored throwable selects invokeAfterException; otherwise control goes to invokeAfter.
		il.append(InstructionFactory.createLoad(Type.OBJECT, throwableIndex));
		BranchInstruction ifThrowableNull = InstructionFactory.createBranchInstruction(IFNULL, null);
		il.append(ifThrowableNull);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "handler", 
				new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.GETFIELD));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "bean", 
				new ObjectType(className), Constants.GETFIELD));
		il.append(_factory.createFieldAccess(targetName, methodFieldName, 
				new ObjectType("java.lang.reflect.Method"), Constants.GETSTATIC));
		genMethodArgumentArray(il, paraClass);
		il.append(InstructionFactory.createLoad(Type.OBJECT, throwableIndex));
		il.append(_factory.createInvoke(
				DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfterException",
				Type.OBJECT, new Type[]{Type.OBJECT, 
				new ObjectType("java.lang.reflect.Method"), 
				new ArrayType(Type.OBJECT, 1),
				new ObjectType("java.lang.Throwable")},
				Constants.INVOKEINTERFACE));
		// The returned Object replaces the result. For a primitive it is cast to the wrapper and
		// unboxed, for example Integer to int through intValue, so a value of another wrapper type
		// fails with ClassCastException. For void it is discarded.
		if (returnClass != void.class)
		{
			if (returnClass.isPrimitive())
			{
				String wrapperName = getWrapperClassName(returnClass);
				String wrapperMethodName = getWrapperClassMethod(returnClass);
				
				il.append(_factory.createCheckCast(new ObjectType(wrapperName)));
				il.append(_factory.createInvoke(wrapperName, wrapperMethodName, 
						returnType, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
				il.append(InstructionFactory.createStore(getEqualType(returnClass), retIndex));
			}
			else
			{
				il.append(_factory.createCheckCast((ReferenceType)returnType));
				il.append(InstructionFactory.createStore(Type.OBJECT, retIndex));
			}
		}
		else
		{
			il.append(InstructionConstants.POP);
		}
		gotoReturnResult = InstructionFactory.createBranchInstruction(GOTO, null);
        il.append(gotoReturnResult);
        
        // Runs when no throwable was caught; for non-void methods it falls through into the return
        // sequence below.
        InstructionHandle elseBranch = il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "handler", 
                new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), Constants.GETFIELD));
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "bean", 
                new ObjectType(className), Constants.GETFIELD));
        il.append(_factory.createFieldAccess(targetName, methodFieldName, 
                new ObjectType("java.lang.reflect.Method"), Constants.GETSTATIC));
        genMethodArgumentArray(il, paraClass);
        // invokeAfter receives null as the result for void methods and the boxed result for
        // primitives, such as new Integer(ret) for int.
        if (returnClass == void.class)
		{
		    il.append(InstructionConstants.ACONST_NULL);
		    il.append(_factory.createInvoke(
			    	DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfter",
			    	Type.OBJECT, new Type[]{Type.OBJECT, 
			    			new ObjectType("java.lang.reflect.Method"), 
			    			new ArrayType(Type.OBJECT, 1),
			    			Type.OBJECT},
			    	Constants.INVOKEINTERFACE));
		}
        else if (returnClass.isPrimitive())
        {
    		String wrapperName = getWrapperClassName(returnClass);
    		String wrapperMethodName = getWrapperClassMethod(returnClass);
			
    		il.append(_factory.createNew(wrapperName));
    		il.append(InstructionConstants.DUP);
        	il.append(InstructionFactory.createLoad(getEqualType(returnClass), retIndex));
        	il.append(_factory.createInvoke(wrapperName, "<init>",
        			Type.VOID, new Type[]{returnType}, Constants.INVOKESPECIAL));
    		il.append(_factory.createInvoke(
    				DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfter",
    				Type.OBJECT, new Type[]{Type.OBJECT, 
    				new ObjectType("java.lang.reflect.Method"), 
    				new ArrayType(Type.OBJECT, 1),
    				Type.OBJECT},
    				Constants.INVOKEINTERFACE));
    		il.append(_factory.createCheckCast(new ObjectType(wrapperName)));
			il.append(_factory.createInvoke(wrapperName, wrapperMethodName, 
					returnType, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
			il.append(InstructionFactory.createStore(getEqualType(returnClass), retIndex));
        }
        else
        {
        	il.append(InstructionFactory.createLoad(Type.OBJECT, retIndex));
    		il.append(_factory.createInvoke(
    				DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfter",
    				Type.OBJECT, new Type[]{Type.OBJECT, 
    				new ObjectType("java.lang.reflect.Method"), 
    				new ArrayType(Type.OBJECT, 1),
    				Type.OBJECT},
    				Constants.INVOKEINTERFACE));
        	il.append(_factory.createCheckCast((ReferenceType)returnType));
        	il.append(InstructionFactory.createStore(Type.OBJECT, retIndex));   	
        }
        
        //create return
        InstructionHandle returnTarget = null;
        InstructionHandle end_pc = null;
        
        // For void, the after-hook's value is popped and a GOTO jumps to a RETURN appended after
        // all handler blocks. Other types load the result slot and return it, and that load is
        // returnTarget.
        if (returnClass == void.class)
		{
		    il.append(InstructionConstants.POP);
		    gotoEnd = InstructionFactory.createBranchInstruction(GOTO, null);
		    end_pc = il.append(gotoEnd);
		}
        else if (returnClass.isPrimitive())
        {
        	returnTarget = il.append(InstructionFactory.createLoad(returnType, retIndex));
    		end_pc = il.append(InstructionFactory.createReturn(returnType));
        }
        else
        {
        	returnTarget = il.append(InstructionFactory.createLoad(Type.OBJECT, retIndex));
        	end_pc = il.append(InstructionFactory.createReturn(Type.OBJECT));
        }
        
        // Each declared exception gets a handler that rethrows it unchanged, so declared checked
        // exceptions from the bean or the hooks reach the caller as they are.
        for (i = 1; i <= exceptClass.length; i++)
		{
			handler_pc[i - 1] = 
				il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
			il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
			il.append(InstructionConstants.ATHROW);
		}
        
        InstructionHandle runtime_pc = null;

        // RuntimeException and Error are rethrown unchanged. Their fallback handlers are skipped
        // when a declared type of exactly that class already has one.
        if (defaultExceptCatch[0])
        {
        	runtime_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
    		il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
    		il.append(InstructionConstants.ATHROW);
        }
        

        InstructionHandle error_pc = null;

        if (defaultExceptCatch[1])
        {
            error_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
            il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
            il.append(InstructionConstants.ATHROW); 
        }
        

        InstructionHandle throwable_pc = null;

        // Any other Throwable, such as an undeclared checked exception thrown by a hook, is
        // wrapped in UndeclaredThrowableException, so callers see only the checked types m
        // declares.
        if (defaultExceptCatch[2])
        {

	        throwable_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
	        il.append(_factory.createNew("java.lang.reflect.UndeclaredThrowableException"));
	        il.append(InstructionConstants.DUP);
	        il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
	        il.append(_factory.createInvoke("java.lang.reflect.UndeclaredThrowableException", 
	        		"<init>", Type.VOID, 
	        		new Type[]{new ObjectType("java.lang.Throwable")}, Constants.INVOKESPECIAL));
	        il.append(InstructionConstants.ATHROW);
        }
        if (returnClass == void.class)
        {
        	returnTarget = il.append(InstructionFactory.createReturn(Type.VOID));
        }

		// Forward branches are bound only now, once every target handle exists.
		ifHandlerNullBefore.setTarget(afterHandlerNullCheck);    
	    ifGoonFalse.setTarget(afterGoonCheck);
	    ifHandlerNotNullCatch.setTarget(afterGoonCheck);
	    ifThrowableNull.setTarget(elseBranch);
	    ifHandlerNullAfter.setTarget(returnTarget);
	    gotoAfterOriginal.setTarget(afterGoonCheck);
	    gotoReturnResult.setTarget(returnTarget);
	    
	    if (returnClass == void.class)
	    {
	    	gotoEnd.setTarget(returnTarget);
	    }
        
        // Handlers are registered in this order: declared types, RuntimeException, Error,
        // Throwable. The JVM picks the first matching entry, so a declared IOException is rethrown
        // before the Throwable wrapper can catch it.
        for (i = 1; i <= exceptClass.length; i++)
		{
			method.addExceptionHandler(start_pc, end_pc, 
					handler_pc[i - 1], (ObjectType)getType(exceptClass[i - 1]));
		}

	    if (defaultExceptCatch[0]) 
		{
			method.addExceptionHandler(start_pc, end_pc, 
					runtime_pc, new ObjectType("java.lang.RuntimeException"));
		}
	    
	    if (defaultExceptCatch[1]) 
		{
			method.addExceptionHandler(start_pc, end_pc, 
					error_pc, new ObjectType("java.lang.Error"));
		}
	    
	    if (defaultExceptCatch[2]) 
		{
			method.addExceptionHandler(start_pc, end_pc, 
					throwable_pc, new ObjectType("java.lang.Throwable"));
		}
        
		method.setMaxStack();
		method.setMaxLocals();
		
		_cg.addMethod(method.getMethod());
		il.dispose();
	}
	
	/**
	 * Returns flags for adding fallback handlers for RuntimeException, Error and Throwable, in
	 * that order, all true at first. Declared types are compared by exact class, not by subtype.
	 * throws RuntimeException clears the first flag, throws Error the second, and throws Throwable
	 * clears all three and stops. Examples: throws IOException leaves {true, true, true}; throws
	 * Error, Exception leaves {true, false, true}.
	 */
	private boolean[] getDefaultExceptCatch(Class[] exceptClasses)
	{
		boolean[] ret = {true, true, true};
		for (int i = 1; i <= exceptClasses.length; i++)
		{
			Class c = exceptClasses[i-1];
			Class c1 = runtimeExceptionClass;
			if (c1 == null)
			{
				try
				{
					c1 = Class.forName("java.lang.RuntimeException");
				}
				catch (ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				runtimeExceptionClass = c1;
			}
			if (c.equals(c1))
			{
				ret[0] = false;
			}
			else
			{
				Class c2 = errorClass;
				if (c2 == null)
				{
					try
					{
						c2 = Class.forName("java.lang.Error");
					}
					catch (ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
					errorClass = c2;
				}
				if (c.equals(c2))
				{
					ret[1] = false;
				}
				else
				{
					Class c3 = throwableClass;
					if (c3 == null)
					{
						try
						{
							c3 = Class.forName("java.lang.Throwable");
						}
						catch (ClassNotFoundException e)
						{
							throw new NoClassDefFoundError(e.getMessage());
						}
						throwableClass = c3;
					}
					if (c.equals(c3))
					{
						ret[2] = false;
						ret[1] = false;
						ret[0] = false;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Local-slot width of a type: 2 for long and double, 0 for void, 1 otherwise. The identity
	 * tests work because getType returns BCEL's shared Type constants for primitives.
	 */
	protected static int getTypeSize(Type type)
	{
		if (type == Type.LONG || type == Type.DOUBLE)
		{
			return 2;
		}
		else
		{
			if (type == Type.VOID)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
	}
	
	/**
	 * Total slot width of a parameter list; (int, double, String) gives 1 + 2 + 1 = 4.
	 */
	protected static int getTypeSize(Type[] types)
    {
		int ret = 0;
		for (int i = 1; i <= types.length; i++)
		{
			ret += getTypeSize(types[i-1]);
		}
	    return ret;
    }
	
	/**
	 * Converts a reflective class to a BCEL type. Primitives and void map to the shared constants,
	 * arrays go through getArrayType, and anything else becomes an ObjectType of its binary name.
	 */
	protected static Type getType(Class clazz)
	{
		if (clazz == boolean.class)
		{
			return Type.BOOLEAN;
		}
		else if (clazz == char.class)
		{
			return Type.CHAR;
		}
		else if (clazz == byte.class)
		{
			return Type.BYTE;
		}
		else if (clazz == short.class)
		{
			return Type.SHORT;
		}
		else if (clazz == int.class)
		{
			return Type.INT;
		}
		else if (clazz == long.class)
		{
			return Type.LONG;
		}
		else if (clazz == float.class)
		{
			return Type.FLOAT;
		}
		else if (clazz == double.class)
		{
			return Type.DOUBLE;
		}
		else if (clazz == void.class)
		{
			return Type.VOID;
		}
		else if (clazz.isArray())
		{
			return getArrayType(clazz);
		}
		else
		{
			return new ObjectType(clazz.getName());
		}
	}
	
	/**
	 * Counts the nesting depth down to the component type, so int[][] gives an ArrayType of INT
	 * with 2 dimensions and String[] an ArrayType of String with 1.
	 */
	protected static Type getArrayType(Class clazz)
    {
		int dim = 0;
		Class componentClass = clazz;
		
		while (componentClass.isArray())
		{
			dim++;
			componentClass = componentClass.getComponentType();
		}
		return new ArrayType(getType(componentClass), dim);
    }
	
	/**
	 * Type used for local loads and stores. boolean, char, byte and short map to INT, as the JVM
	 * holds them in int slots; the other primitives and void match getType. Callers in this class
	 * pass only primitive classes.
	 */
	protected static Type getEqualType(Class clazz)
	{
		if (clazz == boolean.class)
		{
			return Type.INT;
		}
		else if (clazz == char.class)
		{
			return Type.INT;
		}
		else if (clazz == byte.class)
		{
			return Type.INT;
		}
		else if (clazz == short.class)
		{
			return Type.INT;
		}
		else if (clazz == int.class)
		{
			return Type.INT;
		}
		else if (clazz == long.class)
		{
			return Type.LONG;
		}
		else if (clazz == float.class)
		{
			return Type.FLOAT;
		}
		else if (clazz == double.class)
		{
			return Type.DOUBLE;
		}
		else if (clazz == void.class)
		{
			return Type.VOID;
		}
		else
		{
			return new ObjectType(clazz.getName());
		}
	}

	/**
	 * Pushes a new Object[] holding the method's arguments, boxing each primitive with its wrapper
	 * constructor. pos starts at 1 to skip this and grows by each parameter's slot width. For (int
	 * a, String s, long l) it reads slots 1, 2 and 3 and gives {new Integer(a), s, new Long(l)}.
	 * No parameters give an empty array.
	 */
	private void genMethodArgumentArray(InstructionList il, Class[] paraClass)
	{
		il.append(new PUSH(_cp, paraClass.length));
		il.append(_factory.createNewArray(Type.OBJECT, (short)1));
		int i;
		int pos = 1;
		for (i = 1; i <= paraClass.length; i++)
		{
			Type type = getType(paraClass[i-1]);
			il.append(InstructionConstants.DUP);
			il.append(new PUSH(_cp, i-1));
			if (paraClass[i-1].isPrimitive())
			{
				String wrapperName = getWrapperClassName(paraClass[i-1]);
				il.append(_factory.createNew(wrapperName));
				il.append(InstructionConstants.DUP);
				il.append(InstructionFactory.createLoad(type, pos));
				il.append(_factory.createInvoke(wrapperName, "<init>", 
						Type.VOID, new Type[]{type}, Constants.INVOKESPECIAL));
			}
			else
			{
				il.append(InstructionFactory.createLoad(Type.OBJECT, pos));
			}
			il.append(InstructionConstants.AASTORE);
			pos += getTypeSize(type);
		}
	}

    /**
     * Returns all of array1 followed by the entries of array2 whose name and parameter types match
     * none in array1. Duplicates within array2 itself are not removed, and return types are not
     * compared.
     */
    private static Method[] combineMethods(Method[] array1, Method[] array2)
    {
    	List methods = new ArrayList();
    	for (int i = 1; i <= array1.length; i++)
    	{
    		methods.add(array1[i-1]);
    	}
    	for (int i = 1; i <= array2.length; i++)
    	{
    		boolean find = false;
    		for (int j = 1; j <= array1.length; j++)
        	{
    			if (equals(array1[j-1], array2[i-1]))
    			{
    				find = true;
    				break;
    			}
        	}
    		if (!find)
    		{
    			methods.add(array2[i-1]);
    		}
    	}
    	return (Method[])methods.toArray(new Method[0]);
    }
    
    /**
     * Walks the superclass chain from Object down to clazz, so a concrete method declared further
     * down removes the abstract protected method it implements. Example: A declares protected
     * abstract run(), and B extends A and implements run(). For B the result is empty; for A it
     * holds run.
     */
    private static Method[] getHierachyAbstractProtectedMethods(Class clazz)
    {
    	List ret = new ArrayList();
    	
    	List superLink = new ArrayList();
    	while (clazz != null)
    	{
    		superLink.add(0, clazz);
    		clazz = clazz.getSuperclass();
    	}
    	
    	for(int i = 1; i <= superLink.size(); i++)
    	{
    		getAbstractProtectedMethods((Class)superLink.get(i-1), ret);
    	}
    	
    	return (Method[])ret.toArray(new Method[0]);
    }
    
    /**
     * Adds protected abstract declarations to abMethods. For each concrete non-static, non-private
     * declaration, it removes the first collected entry with the same name and parameter types.
     */
    private static void getAbstractProtectedMethods(Class clazz, List abMethods)
    {
    	Method[] methods = clazz.getDeclaredMethods();
    	for (int i = 1; i <= methods.length; i++)
    	{
    		int modifier = methods[i-1].getModifiers();
    		if (Modifier.isAbstract(modifier) && Modifier.isProtected(modifier))
    		{
    			abMethods.add(methods[i-1]);
    		}
    		else if (!Modifier.isAbstract(modifier) && !Modifier.isStatic(modifier)
    				&& !Modifier.isPrivate(modifier))
    		{
    			Iterator it = abMethods.iterator();
    			while (it.hasNext())
    			{
    				Method m = (Method)it.next();
    				if (equals(methods[i-1], m))
    				{
    					it.remove();
    					break;
    				}
    			}
    		}
    	}
    }
    
    /**
     * Matches signatures by name and parameter types only; return type and declaring class are
     * ignored.
     */
    private static boolean equals(Method m1, Method m2)
    {
    	if (m1.getName().equals(m2.getName())
    			&& Arrays.equals(m1.getParameterTypes(), m2.getParameterTypes()))
    	{
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Emits private getActualObject(Object), used by generated equals overrides. An argument
	 * implementing Delegation yields its _getDelegatedObject result. Anything else is returned as
	 * is, null included, since instanceof is false for null.
	 */
	private void createGetActualObject() 
	{
		InstructionList il = new InstructionList();
		MethodGen method = new MethodGen(ACC_PRIVATE, 
				Type.OBJECT, new Type[]{Type.OBJECT}, new String[]{"arg0"},
				"getActualObject", targetName, il, _cp);
	    
	    il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
	    il.append(new INSTANCEOF(_cp.addClass(new ObjectType("org.galtevio.util.dydelegation.Delegation"))));
	    BranchInstruction ifNotDelegation = InstructionFactory.createBranchInstruction(IFEQ, null);
	    il.append(ifNotDelegation);
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		il.append(_factory.createCheckCast(new ObjectType("org.galtevio.util.dydelegation.Delegation")));
		il.append(_factory.createInvoke("org.galtevio.util.dydelegation.Delegation", "_getDelegatedObject", 
				Type.OBJECT, Type.NO_ARGS, Constants.INVOKEINTERFACE));
	    il.append(InstructionFactory.createReturn(Type.OBJECT));
	    InstructionHandle returnLoad = il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
	    il.append(InstructionFactory.createReturn(Type.OBJECT));
	    ifNotDelegation.setTarget(returnLoad);
		method.setMaxStack();
		method.setMaxLocals();

		_cg.addMethod(method.getMethod());
		il.dispose();
	}

	/**
	 * Emits public _getDelegatedObject, which returns the bean field set by the constructor.
	 */
	private void createGetDelegatedObject()
	{
		InstructionList il = new InstructionList();
		
		MethodGen method = new MethodGen(ACC_PUBLIC, 
				Type.OBJECT, Type.NO_ARGS, new String[0], 
				"_getDelegatedObject", targetName, il, _cp);
		
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(_factory.createFieldAccess(targetName, "bean", 
				new ObjectType(className), Constants.GETFIELD));
		il.append(InstructionFactory.createReturn(Type.OBJECT));
		
		method.setMaxStack();
		method.setMaxLocals();

		_cg.addMethod(method.getMethod());
		il.dispose();
	}

	/**
	 * Keeps the public or protected visibility of m and drops other modifiers such as abstract, so
	 * the override is concrete. getMethods collects only public and protected methods, so create
	 * never reaches the private branch.
	 */
	private static short getAccessFlag(Method m)
	{
		int modifier = m.getModifiers();
		if (Modifier.isPublic(modifier))
		{
			return ACC_PUBLIC;
		}
		else if (Modifier.isProtected(modifier))
		{
			return ACC_PROTECTED;
		}
		else
		{
			return ACC_PRIVATE;
		}
	}
}
