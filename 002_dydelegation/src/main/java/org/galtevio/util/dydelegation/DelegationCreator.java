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
 * The class for creating delegation class
 */
public class DelegationCreator implements Constants {
    static final String DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME = "org.galtevio.util.dydelegation.DelegationInvocationHandler";

    static long num = 0;

    private InstructionFactory _factory;
    private ConstantPoolGen _cp;
    private ClassGen _cg;

    private String className; //delegated class

    private String targetName; //the target class


    private Method[] methods;
    private Constructor[] constructors;

    protected Class[] classes;

    protected Class[] sourceClasses;

    protected Class[] interfaces;

    //lazily loaded class references
    static Class objectClass;
    static Class delegationClass;
    static Class booleanClass;
    static Class characterClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class throwableClass;
    static Class runtimeExceptionClass;
    static Class errorClass;

    /**
     * Creates a new instance of DelegationCreator
     *
     * @param targetClassName the name of the created delegation class
     * @param sourceClasses   the class array to be delegated
     */
    public DelegationCreator(String targetClassName,
                             Class[] sourceClasses) {
        // analyseSourceClasses must run before validate, which reads classes. After validate,
        // classes[0] is guaranteed to exist.
        this.sourceClasses = sourceClasses;
        analyseSourceClasses();
        validate();

        this.className = classes[0].getName();

        this.targetName = getTargetName(targetClassName,
                classes[0],
                interfaces);

        String[] interfaceNames = new String[interfaces.length];
        // interfaces always includes Delegation, so the generated class implements it.
        for (int i = 1; i <= interfaces.length; i++)
            interfaceNames[i - 1] = interfaces[i - 1].getName();
        _cg = new ClassGen(targetName, className,
                targetName + ".java", ACC_PUBLIC | ACC_SUPER,
                interfaceNames);
        _cp = _cg.getConstantPool();
        _factory = new InstructionFactory(_cg, _cp);
    }

    /**
     * Creates a new instance of DelegationCreator. The name of the created delegation is auto-generated
     *
     * @param sourceClasses the class array to be delegated
     */
    public DelegationCreator(Class[] sourceClasses) {
        this(null, sourceClasses);
    }

    /**
     * Splits sourceClasses into classes and interfaces. A null element throws
     * NullPointerException. Duplicate interfaces are dropped but duplicate classes are kept, so
     * passing a class twice fails validate. A null array leaves classes null, which validate
     * rejects.
     */
    private void analyseSourceClasses() {
        if (sourceClasses != null) {
            List interfaceList = new ArrayList();
            List classList = new ArrayList();

            for (int i = 1; i <= sourceClasses.length; i++) {
                if (sourceClasses[i - 1] == null)
                    throw new NullPointerException();

                if (sourceClasses[i - 1].isInterface()) {
                    if (!interfaceList.contains(sourceClasses[i - 1]))
                        interfaceList.add(sourceClasses[i - 1]);
                } else {
                    classList.add(sourceClasses[i - 1]);
                }
            }

            //add Object automaticly if there is no inherited class
            if (classList.size() == 0)
                classList.add(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);

            //add Delegation
            if (!interfaceList.contains(delegationClass == null ? (delegationClass = classForName("org.galtevio.util.dydelegation.Delegation")) : delegationClass))
                interfaceList.add(delegationClass == null ? (delegationClass = classForName("org.galtevio.util.dydelegation.Delegation")) : delegationClass);

            classes = (Class[]) classList.toArray(new Class[0]);
            interfaces = (Class[]) interfaceList.toArray(new Class[0]);
        }
    }

    protected static synchronized String getTargetName(String targetClassName,
                                                       Class clazz,
                                                       Class[] interfaces) {
        if (targetClassName == null) { //autogenerated name
            String name = null;

            String classFullName = clazz.getName();

            //if the class is in default java package, then the class is put in delegation parent's package
            //if the class is in user-defined package, then append _Delegation to the class name
            if (classFullName.startsWith("java.")) {
                // For a java.* class, the name goes into the package of the first interface
                // outside java.*. Delegation is always among the interfaces, so its package is the
                // fallback whenever its Package is available. ArrayList alone gives
                // org.galtevio.util.dydelegation.ArrayList_Delegation_N, and Object gives
                // org.galtevio.util.dydelegation.Delegation_N.
                String className = classFullName.substring(classFullName.lastIndexOf('.') + 1);
                if (className.equals("Object")) //object
                    className = null;

                for (int i = 1; i <= interfaces.length; i++) {
                    Package pac = interfaces[i - 1].getPackage();
                    if (pac != null && !pac.getName().startsWith("java.")) {
                        name = className == null ?
                                pac.getName() + "." + "Delegation" :
                                pac.getName() + "." + className + "_Delegation";
                        break;
                    }
                }
            } else {
                name = clazz.getName() + "_Delegation";
            }

            return name + "_" + (num++);
        } else {
            // The JVM refuses to define classes in java.* packages.
            if (targetClassName.startsWith("java."))
                throw new IllegalArgumentException("Delegation class name can not start with java.");
            else
                return targetClassName;
        }
    }

    /**
     * the validation for the class
     */
    protected void validate() {
        // classes is null only when sourceClasses was null.
        if (classes == null)
            throw new NullPointerException();


        //support only one super class by now
        if (classes.length != 1)
            throw new IllegalArgumentException(
                    "Can not generate delegation for more than one class");

        //can not be Delegation
        if ((delegationClass == null ? (delegationClass = classForName("org.galtevio.util.dydelegation.Delegation")) : delegationClass).
                isAssignableFrom(classes[0]))
            throw new IllegalArgumentException(
                    "Can not generate delegation for Delegation class");

        int modifier = classes[0].getModifiers();

        //can not be final
        if (Modifier.isFinal(modifier))
            throw new IllegalArgumentException(
                    "Can not generate delegation for final class");

        //must have accessable constructors.
        try {
            // Only public and protected constructors are kept, since the generated subclass must
            // call one through super(). The catch turns both the empty case and any reflection
            // failure into IllegalArgumentException.
            Constructor[] allConstructors = classes[0].getDeclaredConstructors();
            List constructorList = new ArrayList();

            for (int i = 1; i <= allConstructors.length; i++) {
                modifier = allConstructors[i - 1].getModifiers();
                if (Modifier.isPublic(modifier) ||
                        Modifier.isProtected(modifier))
                    constructorList.add(allConstructors[i - 1]);
            }

            constructors = (Constructor[]) constructorList.toArray(new Constructor[0]);

            if (constructors.length == 0)
                throw new Exception();
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "The class to be delegated should have a public/protected constructor");
        }

    }

    /**
     * Generates and returns a delegation class
     *
     * @return the generated delegation class
     */
    public Class create() {
        // With a null stream nothing is dumped. Any IOException is rethrown as
        // IllegalArgumentException.
        try {
            return create(null);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }

    }

    /**
     * Generates and returns a delegation class. The delegation class are written to the specify output stream
     *
     * @param out the output stream where the byte code would be written to
     * @return the generated delegation class
     */
    public Class create(OutputStream out) throws IOException {
        // Order matters. getMethods must run first, since the field count, the static block and
        // the method bodies all depend on methods.
        Class newClass = null;

        getMethods();

        createFields();

        createStaticBlock();

        createConstructors();

        createGetHandler();

        createSetHandler();

        createGetActualObject();

        createGetDelegatedObject();

        for (int i = 1; i <= methods.length; i++) {
            createMethod(methods[i - 1], i - 1);
        }

        if (out != null)
            _cg.getJavaClass().dump(out);

        // The parent is Delegation's class loader, so the generated class can resolve Delegation
        // and DelegationInvocationHandler.
        DelegationClassLoader loader = new DelegationClassLoader((delegationClass == null ? (delegationClass = classForName("org.galtevio.util.dydelegation.Delegation")) : delegationClass).getClassLoader(), _cg.getJavaClass().getBytes());

        try {
            // initialize=true runs <clinit>, which fills the m fields before any instance exists.
            newClass = Class.forName(targetName, true, loader);
        } catch (ClassNotFoundException e) {
            // On ClassNotFoundException the trace is printed and null is returned.
            e.printStackTrace();
        }

        return newClass;
    }

    /**
     * Candidate methods are the public methods of the superclass, the protected abstract ones
     * still unimplemented in its hierarchy, and the methods of every interface except Delegation,
     * whose methods are generated separately.
     */
    protected void getMethods() {
        Method[] allMethods = classes[0].getMethods();

        //get abstract protected methods from the hierachy
        allMethods = combineMethods(allMethods, getHierachyAbstractProtectedMethods(classes[0]));

        List qualifiedMethods;

        for (int i = 1; i <= interfaces.length; i++) {
            if (!interfaces[i - 1].equals(delegationClass == null ? (delegationClass = classForName("org.galtevio.util.dydelegation.Delegation")) : delegationClass))
                allMethods = combineMethods(allMethods, interfaces[i - 1].getMethods());
        }

        qualifiedMethods = new ArrayList();

        for (int i = 1; i <= allMethods.length; i++) {
            // From Object, only toString, hashCode and equals are delegated.
            if (allMethods[i - 1].getDeclaringClass() == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
                String name = allMethods[i - 1].getName();
                if (name.equals("toString") ||
                        name.equals("hashCode") ||
                        name.equals("equals")) {
                    qualifiedMethods.add(allMethods[i - 1]);
                }
            } else {
                int modifier = allMethods[i - 1].getModifiers();
                if (!Modifier.isStatic(modifier)
                        && !Modifier.isFinal(modifier))
                    qualifiedMethods.add(allMethods[i - 1]);
            }
        }

        // The order here fixes the m0..mN indices shared by createFields, createStaticBlock and
        // createMethod.
        methods = (Method[]) qualifiedMethods.toArray(new Method[0]);
    }

	//-------byte code generation--------//	

    /**
     * create the fields: bean/handler/static Method references
     */
    private void createFields() {
        // bean and handler are package-private instance fields. There is one static Method field
        // per entry of methods, named m0, m1, and so on, matching the index passed to
        // createMethod.
        FieldGen field = new FieldGen(0, new ObjectType(className),
                "bean", _cp);
        _cg.addField(field.getField());

        field = new FieldGen(0, new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME),
                "handler", _cp);
        _cg.addField(field.getField());

        for (int i = 1; i <= methods.length; i++) {
            field = new FieldGen(ACC_STATIC, new ObjectType("java.lang.reflect.Method"),
                    "m" + (i - 1), _cp);
            _cg.addField(field.getField());
        }
    }

    /**
     * the static block to initialize the Method field
     */
    private void createStaticBlock() {
        // Each Method lookup runs inside its own Exception handler. A failure stores the exception
        // in local 0, which is free because <clinit> has no this. It leaves that m field null and
        // goes on to the next lookup.
        InstructionList il = new InstructionList();
        MethodGen method = new MethodGen(ACC_STATIC,
                Type.VOID,
                Type.NO_ARGS,
                new String[0],
                "<clinit>", targetName,
                il, _cp);
        // One extra entry: start_pc[n] is the final return, so goto_pc[i] can always target
        // start_pc[i + 1].
        InstructionHandle[] start_pc = new InstructionHandle[methods.length + 1];
        InstructionHandle[] end_pc = new InstructionHandle[methods.length];
        InstructionHandle[] handler_pc = new InstructionHandle[methods.length];
        BranchInstruction[] goto_pc = new BranchInstruction[methods.length];

        //set the static method members to null
        for (int i = 1; i <= methods.length; i++) {
            // All m fields are nulled first, so a lookup that fails leaves a defined null.
            il.append(InstructionConstants.ACONST_NULL);
            il.append(_factory.createFieldAccess(targetName, "m" + (i - 1), new ObjectType("java.lang.reflect.Method"), PUTSTATIC));
        }

        for (int i = 1; i <= methods.length; i++) {
            // Lookup goes through the declaring class, so inherited and interface methods resolve
            // on the type that declares them.
            start_pc[i - 1] = genForName(il, methods[i - 1].getDeclaringClass().getName());
            genGetMethod(il, methods[i - 1]);
            il.append(_factory.createFieldAccess(targetName, "m" + (i - 1), new ObjectType("java.lang.reflect.Method"), PUTSTATIC));
            // The handler's store falls through to the next lookup, the same place the goto
            // reaches.
            genExHandler(il, end_pc, handler_pc, goto_pc, i - 1);
        }

        start_pc[methods.length] = il.append(InstructionFactory.createReturn(Type.VOID));

        for (int i = 1; i <= methods.length; i++) {
            // The targets can only be set here, once the final return exists, because the last
            // goto jumps to it.
            goto_pc[i - 1].setTarget(start_pc[i]);
        }

        for (int i = 1; i <= methods.length; i++) {
            method.addExceptionHandler(start_pc[i - 1], end_pc[i - 1], handler_pc[i - 1],
                    new ObjectType("java.lang.Exception"));
        }

        method.setMaxStack();
        method.setMaxLocals();

        _cg.addMethod(method.getMethod());
        il.dispose();
    }

    /**
     * create the delegated constructors with the bean member/delegation properly initialized
     */
    private void createConstructors() {
        //try to generate the constructors according to the real class constructors
        for (int i = 1; i <= constructors.length; i++) {
            // One constructor is generated per accessible superclass constructor, with an extra
            // leading Object argument that holds the bean. Foo(int) becomes Target(Object, int).
            InstructionList il = new InstructionList();

            Class[] paraClass = constructors[i - 1].getParameterTypes();
            Class[] exceptClass = constructors[i - 1].getExceptionTypes();

            Type[] paraTypes = new Type[paraClass.length + 1];
            String[] paraNames = new String[paraClass.length + 1];

            int stackIndex = 0;

            paraTypes[0] = Type.OBJECT;
            paraNames[0] = "arg0"; //the bean

            for (int t = 1; t <= paraClass.length; t++) {
                paraTypes[t] = getType(paraClass[t - 1]);
                paraNames[t] = "arg" + t;
            }

            MethodGen method = new MethodGen(ACC_PUBLIC,
                    Type.VOID,
                    paraTypes,
                    paraNames,
                    "<init>", targetName,
                    il, _cp);

            for (int t = 1; t <= exceptClass.length; t++) {
                method.addException(exceptClass[t - 1].getName());
            }

            il.append(InstructionFactory.createLoad(Type.OBJECT, stackIndex)); // this
            stackIndex += getTypeSize(Type.OBJECT); //pointer to this

            // Skip slot 1, the bean, which is not passed to super().
            stackIndex += getTypeSize(Type.OBJECT); //pointer to bean

            for (int t = 1; t <= paraClass.length; t++) {
                if (paraClass[t - 1].isPrimitive())
                    il.append(InstructionFactory.createLoad(getEqualType(paraClass[t - 1]), stackIndex));
                else
                    il.append(InstructionFactory.createLoad(Type.OBJECT, stackIndex));
                // long and double parameters advance two slots. For (Object bean, long, int), the
                // long loads from slot 2 and the int from slot 4.
                stackIndex += getTypeSize(paraTypes[t]);
            }

            Type[] superParaTypes = new Type[paraClass.length];
            // Drop the leading bean type so the call matches the superclass constructor's
            // signature.
            System.arraycopy(paraTypes, 1, superParaTypes, 0, paraClass.length);

            il.append(_factory.createInvoke(className, "<init>", Type.VOID, superParaTypes, INVOKESPECIAL)); //for super()


            il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); //this

            // handler starts null, so until _setInvocationHandler is called every generated method
            // calls the bean directly.
            il.append(InstructionFactory.createNull(Type.OBJECT));
            il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), PUTFIELD));

            il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); //this

            il.append(InstructionFactory.createLoad(Type.OBJECT, 1)); //bean
            // A bean that is not an instance of the superclass fails this cast with
            // ClassCastException at construction.
            il.append(_factory.createCheckCast(new ObjectType(className)));
            il.append(_factory.createFieldAccess(targetName, "bean", new ObjectType(className), PUTFIELD));

            il.append(InstructionFactory.createReturn(Type.VOID));

            method.setMaxStack();
            method.setMaxLocals();
            _cg.addMethod(method.getMethod());
            il.dispose();

        }
    }

    private void createGetHandler() {
        InstructionList il = new InstructionList();

        MethodGen method = new MethodGen(ACC_PUBLIC,
                new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME),
                Type.NO_ARGS,
                new String[0],
                "_getInvocationHandler", targetName,
                il, _cp);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), GETFIELD));

        il.append(InstructionFactory.createReturn(Type.OBJECT));
        method.setMaxStack();
        method.setMaxLocals();
        _cg.addMethod(method.getMethod());
        il.dispose();
    }

    private void createSetHandler() {
        InstructionList il = new InstructionList();

        MethodGen method = new MethodGen(ACC_PUBLIC,
                Type.VOID,
                new Type[]{new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME)},
                new String[]{"arg0"},
                "_setInvocationHandler", targetName,
                il, _cp);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), PUTFIELD));
        il.append(InstructionFactory.createReturn(Type.VOID));

        method.setMaxStack();
        method.setMaxLocals();

        _cg.addMethod(method.getMethod());
        il.dispose();
    }

    //generate the bytecode for calling the method Class.forName
    private InstructionHandle genForName(InstructionList il, Class clazz) {
        // Class.forName cannot load primitive types, so their Class comes from the wrapper's
        // static TYPE field, e.g. Integer.TYPE for int. Other types, arrays included, go through
        // Class.forName with getName(), e.g. "[I" for int[].
        if (clazz.isPrimitive())
            return il.append(_factory.createFieldAccess(getWrapperClassName(clazz), "TYPE", new ObjectType("java.lang.Class"), GETSTATIC));
        else {
            InstructionHandle ih = il.append(new PUSH(_cp, getWrapperClassName(clazz)));
            il.append(_factory.createInvoke("java.lang.Class", "forName", new ObjectType("java.lang.Class"), new Type[]{Type.STRING}, INVOKESTATIC));
            return ih;
        }
    }

    private InstructionHandle genForName(InstructionList il, String className) {
        InstructionHandle ih = il.append(new PUSH(_cp, className));
        il.append(_factory.createInvoke("java.lang.Class", "forName", new ObjectType("java.lang.Class"), new Type[]{Type.STRING}, INVOKESTATIC));
        return ih;
    }

    //-------auxiliary methods-----------//	
    protected static String getWrapperClassName(Class clazz) {
        if (clazz == boolean.class)
            return (booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass).getName();
        else if (clazz == char.class)
            return (characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass).getName();
        else if (clazz == byte.class)
            return (byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass).getName();
        else if (clazz == short.class)
            return (shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass).getName();
        else if (clazz == int.class)
            return (integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass).getName();
        else if (clazz == long.class)
            return (longClass == null ? (longClass = classForName("java.lang.Long")) : longClass).getName();
        else if (clazz == float.class)
            return (floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass).getName();
        else if (clazz == double.class)
            return (doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass).getName();
        else
            return clazz.getName();
    }

    /**
     * Returns null for non-primitives. It is only called for primitive return types.
     */
    protected static String getWrapperClassMethod(Class clazz) {
        if (clazz == boolean.class)
            return "booleanValue";
        else if (clazz == char.class)
            return "charValue";
        else if (clazz == byte.class)
            return "byteValue";
        else if (clazz == short.class)
            return "shortValue";
        else if (clazz == int.class)
            return "intValue";
        else if (clazz == long.class)
            return "longValue";
        else if (clazz == float.class)
            return "floatValue";
        else if (clazz == double.class)
            return "doubleValue";
        else
            return null;
    }

    //store the given value (null for references, nothing for void) into the local variable
    private void genSetInitValue(InstructionList il, Class clazz, float value, int index) {
        // value is a float so one parameter can serve every primitive kind. Callers here pass only
        // 0 or 1, which convert exactly.
        if (clazz == boolean.class) {
            il.append(new PUSH(_cp, (int) value));
            il.append(InstructionFactory.createStore(Type.INT, index));
        } else if (clazz == char.class) {
            il.append(new PUSH(_cp, (int) value));
            il.append(InstructionFactory.createStore(Type.INT, index));
        } else if (clazz == byte.class) {
            il.append(new PUSH(_cp, (int) value));
            il.append(InstructionFactory.createStore(Type.INT, index));
        } else if (clazz == short.class) {
            il.append(new PUSH(_cp, (int) value));
            il.append(InstructionFactory.createStore(Type.INT, index));
        } else if (clazz == int.class) {
            il.append(new PUSH(_cp, (int) value));
            il.append(InstructionFactory.createStore(Type.INT, index));
        } else if (clazz == long.class) {
            il.append(new PUSH(_cp, (long) value));
            il.append(InstructionFactory.createStore(Type.LONG, index));
        } else if (clazz == float.class) {
            il.append(new PUSH(_cp, value));
            il.append(InstructionFactory.createStore(Type.FLOAT, index));
        } else if (clazz == double.class) {
            il.append(new PUSH(_cp, (double) value));
            il.append(InstructionFactory.createStore(Type.DOUBLE, index));
        } else if (clazz == void.class) {
        } else {
            il.append(InstructionFactory.createNull(Type.OBJECT));
            il.append(InstructionFactory.createStore(Type.OBJECT, index));
        }
    }

    // generate the bytecode for calling Class.getMethod
    private void genGetMethod(InstructionList il, Method method) {
        // Emits getMethod(name, new Class[]{...}) on the Class already on the stack. Parameter
        // classes are resolved as in genForName.
        il.append(new PUSH(_cp, method.getName()));

        Class[] params = method.getParameterTypes();

        il.append(new PUSH(_cp, params.length));
        il.append(_factory.createNewArray(new ObjectType("java.lang.Class"), (short) 1));

        for (int i = 1; i <= params.length; i++) {
            il.append(InstructionFactory.createDup(1));
            il.append(new PUSH(_cp, i - 1));
            genForName(il, params[i - 1]);
            il.append(InstructionConstants.AASTORE);
        }

        il.append(_factory.createInvoke("java.lang.Class", "getMethod",
                new ObjectType("java.lang.reflect.Method"),
                new Type[]{Type.STRING,
                        new ArrayType(
                                new ObjectType("java.lang.Class"), 1
                        )},
                INVOKEVIRTUAL));
    }

    private void genExHandler(InstructionList il, InstructionHandle[] end_pc,
                              InstructionHandle[] handler_pc,
                              BranchInstruction[] goto_pc,
                              int index) {
        // The target is left null. createStaticBlock sets it once the next lookup's start handle
        // is known.
        goto_pc[index] = InstructionFactory.createBranchInstruction(GOTO, null);
        end_pc[index] = il.append(goto_pc[index]);
        // The handler body only stores the caught exception into local 0 and then falls through.
        handler_pc[index] = il.append(InstructionFactory.createStore(Type.OBJECT, 0));
    }

    //create the delegated methods according to the original class methods
    private void createMethod(Method m, int index) {
        InstructionList il = new InstructionList();

        Class[] paraClass = m.getParameterTypes();
        Class[] exceptClass = m.getExceptionTypes();

        boolean[] defaultExceptCatch = getDefaultExceptCatch(exceptClass);

        Type[] paraTypes = new Type[paraClass.length];
        String[] paraNames = new String[paraClass.length];

        Class returnClass = m.getReturnType();
        Type returnType = getType(returnClass);

        InstructionHandle[] handler_pc = new InstructionHandle[exceptClass.length];
        BranchInstruction gotoAfterOriginal = null;
        BranchInstruction gotoReturnResult = null;
        BranchInstruction gotoEnd = null;

        //name of the static Method field
        String methodFieldName = "m" + index;

        boolean skipOriginalCall = Modifier.isAbstract(m.getModifiers());

        for (int i = 1; i <= paraClass.length; i++) {
            paraTypes[i - 1] = getType(paraClass[i - 1]);
            paraNames[i - 1] = "arg" + (i - 1);
        }

        //---the frame definition---//
        int goonIndex = getTypeSize(paraTypes) + 1;
        // Slot 0 holds this and the parameters follow it, so the method's own locals start after
        // them. For (int, long, String) returning double, the parameters take 1+2+1=4 slots, so
        // goon is slot 5, _ret is slot 6, _except is slot 8 (a double takes two) and the
        // caught-exception temp is slot 9. Void methods get no _ret slot. -1 is never used as a
        // slot, because genSetInitValue emits nothing for void and every _ret load or store is
        // behind a void check.
        int retIndex = returnClass == void.class ? -1 :
                goonIndex + getTypeSize(Type.BOOLEAN);
        // For void, _except directly follows goon. A void method with one int parameter uses goon
        // 2, _except 3 and temp 4.
        int throwableIndex = retIndex == -1 ?
                goonIndex + getTypeSize(Type.BOOLEAN) :
                retIndex + getTypeSize(returnType);
        int exceptIndex = throwableIndex + getTypeSize(Type.OBJECT);

        //the method generator
        MethodGen method = new MethodGen(getAccessFlag(m),
                returnType,
                paraTypes,
                paraNames,
                m.getName(), targetName,
                il, _cp);

        for (int i = 1; i <= exceptClass.length; i++) {
            method.addException(exceptClass[i - 1].getName());
        }

        // boolean _goon = true;
        // Obj _ret= null;
        // Throwable _except = null;

        genSetInitValue(il, boolean.class, 1, goonIndex);
        // _ret starts as 0 or null. That is what invokeAfter receives when invokeBefore vetoes the
        // call.
        genSetInitValue(il, returnClass, 0, retIndex);
        genSetInitValue(il, throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass, 0, throwableIndex);

        // if (handler!=null) {
        //     _goon = handler.invokeBefore(
        //                  this, m1,
        //                  new Object[] {new Integer(p1))});
        // }

        InstructionHandle start_pc = null;

        start_pc = il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), GETFIELD));
        // With no handler, jump straight to the goon test. goon is still true, so the bean is
        // called directly.
        BranchInstruction ifHandlerNullBefore = InstructionFactory.createBranchInstruction(IFNULL, null);
        il.append(ifHandlerNullBefore);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), GETFIELD));

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "bean", new ObjectType(className), GETFIELD));
        il.append(_factory.createFieldAccess(targetName, methodFieldName, new ObjectType("java.lang.reflect.Method"), GETSTATIC));
        genMethodArgumentArray(il, paraClass);

        il.append(_factory.createInvoke(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeBefore",
                Type.BOOLEAN,
                new Type[]{Type.OBJECT,
                        new ObjectType("java.lang.reflect.Method"),
                        new ArrayType(Type.OBJECT, 1)},
                INVOKEINTERFACE));
        il.append(InstructionFactory.createStore(Type.INT, goonIndex));
        InstructionHandle afterHandlerNullCheck = il.append(InstructionFactory.createLoad(Type.INT, goonIndex));
        // If invokeBefore returns false, the bean call is skipped. _except stays null, so
        // invokeAfter still runs and sees the initial _ret.
        BranchInstruction ifGoonFalse = InstructionFactory.createBranchInstruction(IFEQ, null);
        il.append(ifGoonFalse);

        // aStr = ((A) bean).m1(p1);
        InstructionHandle sub_start_pc = null;
        // Abstract methods have nothing to call through bean. That branch only stores null into
        // the already-null _except, so the protected range still starts at a real instruction, and
        // the result comes entirely from invokeAfter.
        if (!skipOriginalCall) {
            sub_start_pc = il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
            il.append(_factory.createFieldAccess(targetName, "bean", new ObjectType(className), GETFIELD));

            int stackIndex = getTypeSize(Type.OBJECT);

            for (int i = 1; i <= paraClass.length; i++) {
                if (paraClass[i - 1].isPrimitive()) {
                    il.append(InstructionFactory.createLoad(getEqualType(paraClass[i - 1]), stackIndex));
                } else if (m.getName().equals("equals") && paraClass.length == 1 && paraClass[0] == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
                    //pass actual object in the case of equals(Obj)
                    il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
                    // The only parameter of equals(Object) is in slot 1. getActualObject unwraps a
                    // Delegation argument to its bean, so the bean compares against the underlying
                    // object rather than the wrapper.
                    il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
                    il.append(_factory.createInvoke(targetName, "getActualObject", Type.OBJECT, new Type[]{Type.OBJECT}, INVOKESPECIAL));
                } else {
                    il.append(InstructionFactory.createLoad(Type.OBJECT, stackIndex));
                }
                stackIndex += getTypeSize(paraTypes[i - 1]);
            }

            // calling the real object
            il.append(_factory.createInvoke(m.getDeclaringClass().getName(), m.getName(), returnType, paraTypes,
                    m.getDeclaringClass().isInterface() ? INVOKEINTERFACE : INVOKEVIRTUAL));

            // set _ret with return value if necessary
            if (returnClass != void.class) {
                if (returnClass.isPrimitive())
                    il.append(InstructionFactory.createStore(getEqualType(returnClass), retIndex));
                else
                    il.append(InstructionFactory.createStore(Type.OBJECT, retIndex));
            }
        } else {
            //treat abstract method
            sub_start_pc = il.append(InstructionFactory.createNull(Type.OBJECT));
            il.append(InstructionFactory.createStore(Type.OBJECT, throwableIndex));
        }

        gotoAfterOriginal = InstructionFactory.createBranchInstruction(GOTO, null);

        InstructionHandle sub_end_pc = il.append(gotoAfterOriginal);

        //exception : catch the exception thrown by original method call
        InstructionHandle sub_handler_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
        il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
        il.append(InstructionFactory.createStore(Type.OBJECT, throwableIndex));
        // With no handler, the bean's exception is thrown on, as from a direct call.
        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), GETFIELD));
        BranchInstruction ifHandlerNotNullCatch = InstructionFactory.createBranchInstruction(IFNONNULL, null);
        il.append(ifHandlerNotNullCatch);
        il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
        il.append(InstructionConstants.ATHROW);

        // This handler is added before the method-wide entries, so it wins for its range. Anything
        // the bean throws is recorded in _except. With a handler it falls through to
        // afterGoonCheck, where it is handed to invokeAfterException instead of propagating.
        method.addExceptionHandler(sub_start_pc, sub_end_pc, sub_handler_pc,
                new ObjectType("java.lang.Throwable"));

        //the next consequent instruction
        InstructionHandle afterGoonCheck = il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); //start of else
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), GETFIELD));
        // With no handler, jump to the final return of _ret (the bean's exception, if any, was
        // already thrown on above). For void, that is the trailing return placed after the catch
        // blocks.
        BranchInstruction ifHandlerNullAfter = InstructionFactory.createBranchInstruction(IFNULL, null);
        il.append(ifHandlerNullAfter);

        il.append(InstructionFactory.createLoad(Type.OBJECT, throwableIndex));
        // With no recorded exception, take the invokeAfter path at elseBranch.
        BranchInstruction ifThrowableNull = InstructionFactory.createBranchInstruction(IFNULL, null);
        il.append(ifThrowableNull);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), GETFIELD));

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "bean", new ObjectType(className), GETFIELD));
        il.append(_factory.createFieldAccess(targetName, methodFieldName, new ObjectType("java.lang.reflect.Method"), GETSTATIC));
        genMethodArgumentArray(il, paraClass);

        il.append(InstructionFactory.createLoad(Type.OBJECT, throwableIndex));

        // Whatever invokeAfterException returns becomes the method's result. This code does not
        // rethrow the original exception itself.
        il.append(_factory.createInvoke(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfterException",
                Type.OBJECT,
                new Type[]{Type.OBJECT,
                        new ObjectType("java.lang.reflect.Method"),
                        new ArrayType(Type.OBJECT, 1),
                        new ObjectType("java.lang.Throwable")},
                INVOKEINTERFACE));

        if (returnClass != void.class) {
            // For primitive returns the handler must return the matching wrapper, e.g. an Integer
            // for int. Any other type fails the checkcast, and null fails at the unboxing call.
            if (returnClass.isPrimitive()) { //for primitive type, the pointer get the wrapper Object first, then extract the value by wrapper class method
                String wrapperName = getWrapperClassName(returnClass);
                String wrapperMethodName = getWrapperClassMethod(returnClass);

                il.append(_factory.createCheckCast(new ObjectType(wrapperName)));
                il.append(_factory.createInvoke(wrapperName, wrapperMethodName, returnType, Type.NO_ARGS, INVOKEVIRTUAL));
                il.append(InstructionFactory.createStore(getEqualType(returnClass), retIndex));
            } else {
                il.append(_factory.createCheckCast((ReferenceType) returnType));
                il.append(InstructionFactory.createStore(Type.OBJECT, retIndex));
            }
        } else { //void
            // Void methods discard the handler's result.
            il.append(InstructionFactory.createPop(1));
        }

        gotoReturnResult = InstructionFactory.createBranchInstruction(GOTO, null);
        il.append(gotoReturnResult);

        //no exception was thrown : call invokeAfter
        InstructionHandle elseBranch = il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "handler", new ObjectType(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME), GETFIELD));

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "bean", new ObjectType(className), GETFIELD));
        il.append(_factory.createFieldAccess(targetName, methodFieldName, new ObjectType("java.lang.reflect.Method"), GETSTATIC));

        genMethodArgumentArray(il, paraClass);

        if (returnClass == void.class) {
            il.append(InstructionFactory.createNull(Type.OBJECT));
            il.append(_factory.createInvoke(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfter",
                    Type.OBJECT,
                    new Type[]{Type.OBJECT,
                            new ObjectType("java.lang.reflect.Method"),
                            new ArrayType(Type.OBJECT, 1),
                            Type.OBJECT},
                    INVOKEINTERFACE));
        } else if (returnClass.isPrimitive()) { //if return primitive type, warp it to obj type and unwarp it
            String wrapperName = getWrapperClassName(returnClass);
            String wrapperMethodName = getWrapperClassMethod(returnClass);

            // Boxes _ret as new Wrapper(value) so invokeAfter receives an Object, then unboxes the
            // result back into _ret.
            il.append(_factory.createNew(wrapperName));
            il.append(InstructionFactory.createDup(1));
            il.append(InstructionFactory.createLoad(getEqualType(returnClass), retIndex));
            il.append(_factory.createInvoke(wrapperName, "<init>", Type.VOID, new Type[]{returnType}, INVOKESPECIAL));

            il.append(_factory.createInvoke(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfter",
                    Type.OBJECT,
                    new Type[]{Type.OBJECT,
                            new ObjectType("java.lang.reflect.Method"),
                            new ArrayType(Type.OBJECT, 1),
                            Type.OBJECT},
                    INVOKEINTERFACE));
            il.append(_factory.createCheckCast(new ObjectType(wrapperName)));
            il.append(_factory.createInvoke(wrapperName, wrapperMethodName, returnType, Type.NO_ARGS, INVOKEVIRTUAL));
            il.append(InstructionFactory.createStore(getEqualType(returnClass), retIndex));
        } else {
            il.append(InstructionFactory.createLoad(Type.OBJECT, retIndex));
            il.append(_factory.createInvoke(DELEGATION_INVOCATION_HANDLER_INTERFACE_NAME, "invokeAfter",
                    Type.OBJECT,
                    new Type[]{Type.OBJECT,
                            new ObjectType("java.lang.reflect.Method"),
                            new ArrayType(Type.OBJECT, 1),
                            Type.OBJECT},
                    INVOKEINTERFACE));

            // For reference returns, the result of invokeAfter replaces _ret after a cast to the
            // declared return type.
            il.append(_factory.createCheckCast((ReferenceType) returnType));
            il.append(InstructionFactory.createStore(Type.OBJECT, retIndex));
        }

        InstructionHandle returnTarget = null;

        InstructionHandle end_pc = null;

        // For void, the protected range ends at this goto. The void return is appended after the
        // catch blocks, so the handler-less path and both handler paths all meet there.
        if (returnClass == void.class) {
            il.append(InstructionFactory.createPop(1));
            gotoEnd = InstructionFactory.createBranchInstruction(GOTO, null);
            end_pc = il.append(gotoEnd);
        } else if (returnClass.isPrimitive()) {
            // The ifHandlerNullAfter jump and gotoReturnResult both land on this load, so every
            // non-void path returns _ret.
            returnTarget = il.append(InstructionFactory.createLoad(returnType, retIndex));
            end_pc = il.append(InstructionFactory.createReturn(returnType));
        } else {
            returnTarget = il.append(InstructionFactory.createLoad(Type.OBJECT, retIndex));
            end_pc = il.append(InstructionFactory.createReturn(Type.OBJECT));
        }

        //catch the check exception declared by the method
        for (int i = 1; i <= exceptClass.length; i++) {
            // Each declared exception type gets its own handler that rethrows it unchanged.
            handler_pc[i - 1] = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
            il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
            il.append(InstructionConstants.ATHROW);
        }

        //catch the runtime exception and error default
        InstructionHandle runtime_pc = null;
        // RuntimeException and Error are rethrown unchanged when the method does not declare them.
        if (defaultExceptCatch[0]) {
            runtime_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
            il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
            il.append(InstructionConstants.ATHROW);
        }

        InstructionHandle error_pc = null;
        if (defaultExceptCatch[1]) {
            error_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
            il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
            il.append(InstructionConstants.ATHROW);
        }

        //catch other exceptions : wrap with undeclared_throwable exception
        InstructionHandle throwable_pc = null;
        // Any other Throwable, i.e. a checked exception the method does not declare, is wrapped in
        // UndeclaredThrowableException.
        if (defaultExceptCatch[2]) {
            throwable_pc = il.append(InstructionFactory.createStore(Type.OBJECT, exceptIndex));
            il.append(_factory.createNew("java.lang.reflect.UndeclaredThrowableException"));
            il.append(InstructionFactory.createDup(1));
            il.append(InstructionFactory.createLoad(Type.OBJECT, exceptIndex));
            il.append(_factory.createInvoke("java.lang.reflect.UndeclaredThrowableException", "<init>",
                    Type.VOID, new Type[]{new ObjectType("java.lang.Throwable")}, INVOKESPECIAL));
            il.append(InstructionConstants.ATHROW);
        }

        //void return instruction
        if (returnClass == void.class)
            returnTarget = il.append(InstructionFactory.createReturn(Type.VOID));

        //----setting branches' targets---//
        ifHandlerNullBefore.setTarget(afterHandlerNullCheck);
        ifGoonFalse.setTarget(afterGoonCheck);
        ifHandlerNotNullCatch.setTarget(afterGoonCheck);
        ifThrowableNull.setTarget(elseBranch);
        ifHandlerNullAfter.setTarget(returnTarget);
        gotoAfterOriginal.setTarget(afterGoonCheck);
        gotoReturnResult.setTarget(returnTarget);

        if (returnClass == void.class)
            gotoEnd.setTarget(returnTarget);

        // add exception table info for the MethodGen
        for (int i = 1; i <= exceptClass.length; i++) {
            // Table order matters, because the JVM picks the first matching entry. The inner
            // Throwable entry comes first, then declared types, then RuntimeException, Error and
            // Throwable. The range spans the handler calls too, so exceptions thrown by
            // invokeBefore, invokeAfter or invokeAfterException follow the same rethrow and wrap
            // rules.
            method.addExceptionHandler(start_pc, end_pc, handler_pc[i - 1],
                    (ObjectType) getType(exceptClass[i - 1]));
        }

        if (defaultExceptCatch[0])
            method.addExceptionHandler(start_pc, end_pc, runtime_pc,
                    new ObjectType("java.lang.RuntimeException"));

        if (defaultExceptCatch[1])
            method.addExceptionHandler(start_pc, end_pc, error_pc,
                    new ObjectType("java.lang.Error"));

        if (defaultExceptCatch[2])
            method.addExceptionHandler(start_pc, end_pc, throwable_pc,
                    new ObjectType("java.lang.Throwable"));

        method.setMaxStack();
        method.setMaxLocals();

        // add the method to the class generator
        _cg.addMethod(method.getMethod());
        il.dispose();
    }

    /**
     * Index 0 stands for RuntimeException, 1 for Error and 2 for Throwable. A flag is cleared only
     * when the method declares exactly that class, since the declared-type handler already
     * rethrows it. Declaring Throwable covers all three, hence the early return. Subclasses such
     * as IllegalStateException clear nothing.
     */
    private boolean[] getDefaultExceptCatch(Class[] exceptClasses) {
        boolean[] ret = {true, true, true};

        for (int i = 1; i <= exceptClasses.length; i++) {
            if (exceptClasses[i - 1].equals(runtimeExceptionClass == null ? (runtimeExceptionClass = classForName("java.lang.RuntimeException")) : runtimeExceptionClass))
                ret[0] = false;
            else if (exceptClasses[i - 1].equals(errorClass == null ? (errorClass = classForName("java.lang.Error")) : errorClass))
                ret[1] = false;
            else if (exceptClasses[i - 1].equals(throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass)) {
                ret[2] = false;
                ret[1] = false;
                ret[0] = false;
                return ret;
            }
        }

        return ret;
    }

    /**
     * These are local-variable slot counts: long and double take two, void none, everything else
     * one.
     */
    protected static int getTypeSize(Type type) {
        if (type == Type.LONG || type == Type.DOUBLE)
            return 2;
        else if (type == Type.VOID)
            return 0;
        else
            return 1;
    }

    protected static int getTypeSize(Type[] types) {
        int ret = 0;
        for (int i = 1; i <= types.length; i++)
            ret += getTypeSize(types[i - 1]);
        return ret;
    }

    protected static Type getType(Class clazz) {
        if (clazz == boolean.class)
            return Type.BOOLEAN;
        else if (clazz == char.class)
            return Type.CHAR;
        else if (clazz == byte.class)
            return Type.BYTE;
        else if (clazz == short.class)
            return Type.SHORT;
        else if (clazz == int.class)
            return Type.INT;
        else if (clazz == long.class)
            return Type.LONG;
        else if (clazz == float.class)
            return Type.FLOAT;
        else if (clazz == double.class)
            return Type.DOUBLE;
        else if (clazz == void.class)
            return Type.VOID;
        else if (clazz.isArray())
            return getArrayType(clazz);
        else
            return new ObjectType(clazz.getName());
    }

    /**
     * int[][] gives dim 2 with component int, i.e. ArrayType(INT, 2).
     */
    protected static Type getArrayType(Class clazz) {
        Class componentClass = clazz;
        int dim = 0;
        while (componentClass.isArray()) {
            dim++;
            componentClass = componentClass.getComponentType();
        }
        return new ArrayType(getType(componentClass), dim);
    }

    /**
     * Maps to the JVM's local-variable category: boolean, char, byte and short all load and store
     * as int.
     */
    protected static Type getEqualType(Class clazz) {
        if (clazz == boolean.class)
            return Type.INT;
        else if (clazz == char.class)
            return Type.INT;
        else if (clazz == byte.class)
            return Type.INT;
        else if (clazz == short.class)
            return Type.INT;
        else if (clazz == int.class)
            return Type.INT;
        else if (clazz == long.class)
            return Type.LONG;
        else if (clazz == float.class)
            return Type.FLOAT;
        else if (clazz == double.class)
            return Type.DOUBLE;
        else if (clazz == void.class)
            return Type.VOID;
        else
            return new ObjectType(clazz.getName());
    }

    /**
     * Builds new Object[]{...} from the parameters, boxing primitives with new Wrapper(value). pos
     * starts at 1 to skip this, so (long, int) reads slots 1 and 3.
     */
    private void genMethodArgumentArray(InstructionList il, Class[] paraClass) {
        il.append(new PUSH(_cp, paraClass.length));
        il.append(_factory.createNewArray(Type.OBJECT, (short) 1));

        int pos = 1;
        for (int i = 1; i <= paraClass.length; i++) {
            Type type = getType(paraClass[i - 1]);

            il.append(InstructionFactory.createDup(1));
            il.append(new PUSH(_cp, i - 1));

            if (paraClass[i - 1].isPrimitive()) {
                String wrapperName = getWrapperClassName(paraClass[i - 1]);

                il.append(_factory.createNew(wrapperName));
                il.append(InstructionFactory.createDup(1));

                il.append(InstructionFactory.createLoad(type, pos));

                il.append(_factory.createInvoke(wrapperName, "<init>", Type.VOID, new Type[]{type}, INVOKESPECIAL));
            } else
                il.append(InstructionFactory.createLoad(Type.OBJECT, pos));

            il.append(InstructionConstants.AASTORE);

            pos += getTypeSize(type);
        }

    }

    /**
     * Appends the methods of array2 whose name and parameter types match nothing in array1. The
     * array1 entry wins and return types are not compared. Duplicates within array2 are all kept.
     */
    private static Method[] combineMethods(Method[] array1, Method[] array2) {
        List methods = new ArrayList();

        for (int i = 1; i <= array1.length; i++) {
            methods.add(array1[i - 1]);
        }

        for (int i = 1; i <= array2.length; i++) {
            boolean find = false;
            for (int j = 1; j <= array1.length; j++) {
                if (equals(array1[j - 1], array2[i - 1])) {
                    find = true;
                    break;
                }
            }
            if (!find)
                methods.add(array2[i - 1]);
        }

        return (Method[]) methods.toArray(new Method[0]);
    }

    //get the abstract/protected methods on the hierachy of the class
    private static Method[] getHierachyAbstractProtectedMethods(Class clazz) {
        // getMethods() returns only public methods, so protected abstract ones are gathered here.
        // Adding at index 0 orders the chain from Object down to clazz, so a concrete override in
        // a subclass removes the abstract method collected from an ancestor.
        List ret = new ArrayList();

        List superLink = new ArrayList();

        while (clazz != null) {
            superLink.add(0, clazz);
            clazz = clazz.getSuperclass();
        }

        for (int i = 1; i <= superLink.size(); i++) {
            getAbstractProtectedMethods((Class) superLink.get(i - 1), ret);
        }

        return (Method[]) ret.toArray(new Method[0]);
    }

    private static void getAbstractProtectedMethods(Class clazz, List abMethods) {
        Method[] methods = clazz.getDeclaredMethods();

        for (int i = 1; i <= methods.length; i++) {
            int modifier = methods[i - 1].getModifiers();
            // A concrete, non-static, non-private declaration implements an earlier abstract one
            // and removes it from the list.
            if (Modifier.isAbstract(modifier) && Modifier.isProtected(modifier)) {
                abMethods.add(methods[i - 1]);
            } else if (!Modifier.isAbstract(modifier) &&
                    !Modifier.isStatic(modifier) &&
                    !Modifier.isPrivate(modifier)) {
                Iterator it = abMethods.iterator();
                while (it.hasNext()) {
                    Method m = (Method) it.next();
                    if (equals(methods[i - 1], m)) {
                        it.remove();
                        break;
                    }
                }

            }
        }

    }

    /**
     * A signature match ignores return type and declaring class.
     */
    private static boolean equals(Method m1, Method m2) {
        if (m1.getName().equals(m2.getName()) &&
                Arrays.equals(m1.getParameterTypes(),
                        m2.getParameterTypes()))
            return true;
        else
            return false;
    }

    //generate the byte code for calling the getActualObject
    private void createGetActualObject() {
        InstructionList il = new InstructionList();

        // Private helper used by the generated equals(Object). A Delegation argument is replaced
        // by its delegated object. Anything else, including null (instanceof is false for null),
        // is returned as is.
        MethodGen method = new MethodGen(ACC_PRIVATE,
                Type.OBJECT,
                new Type[]{Type.OBJECT},
                new String[]{"arg0"},
                "getActualObject", targetName,
                il, _cp);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
        il.append(new INSTANCEOF(_cp.addClass(new ObjectType("org.galtevio.util.dydelegation.Delegation"))));
        BranchInstruction ifNotDelegation = InstructionFactory.createBranchInstruction(IFEQ, null);
        il.append(ifNotDelegation);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
        il.append(_factory.createCheckCast(new ObjectType("org.galtevio.util.dydelegation.Delegation")));

        il.append(_factory.createInvoke("org.galtevio.util.dydelegation.Delegation", "_getDelegatedObject", Type.OBJECT, Type.NO_ARGS, INVOKEINTERFACE));

        il.append(InstructionFactory.createReturn(Type.OBJECT));

        InstructionHandle returnLoad = il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
        il.append(InstructionFactory.createReturn(Type.OBJECT));


        ifNotDelegation.setTarget(returnLoad);

        method.setMaxStack();
        method.setMaxLocals();

        // add the method to the class generator
        _cg.addMethod(method.getMethod());
        il.dispose();
    }

    private void createGetDelegatedObject() {
        InstructionList il = new InstructionList();

        MethodGen method = new MethodGen(ACC_PUBLIC,
                Type.OBJECT,
                Type.NO_ARGS,
                new String[0],
                "_getDelegatedObject", targetName,
                il, _cp);

        il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        il.append(_factory.createFieldAccess(targetName, "bean", new ObjectType(className), GETFIELD));
        il.append(InstructionFactory.createReturn(Type.OBJECT));

        method.setMaxStack();
        method.setMaxLocals();
        _cg.addMethod(method.getMethod());
        il.dispose();
    }

    /**
     * The methods collected by getMethods are public or protected, so they never take the private
     * branch.
     */
    private static short getAccessFlag(Method m) {
        int modifier = m.getModifiers();

        if (Modifier.isPublic(modifier))
            return ACC_PUBLIC;
        else if (Modifier.isProtected(modifier))
            return ACC_PROTECTED;
        else
            return ACC_PRIVATE;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy static
     * lookups can sit inside expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
