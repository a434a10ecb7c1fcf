/*
 * Tests DelegationCreator by generating delegation classes for small fixture classes, wrapping
 * beans through the generated constructor that takes one Object, and checking calls made through
 * the wrapper. Recorder captures what the generated overrides pass to each hook, and lets a test
 * skip the bean, replace a result or throw from the exception hook. wrap and delegate are the
 * shared path: create the class, construct it around a bean, then set the handler. The cases cover
 * naming, refused inputs, primitive boxing, exception routing, equals and class-file output.
 */
package org.galtevio.util.dydelegation;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.galtevio.util.dydelegation.fixture.Greeter;
import org.junit.Test;

public class DelegationCreatorTest {

    public static class Calc implements Greeter {
        public int base;

        public Calc() {
        }

        /**
         * Mixed parameter types, including a long, check that the generated class mirrors this
         * constructor after a leading Object bean parameter.
         */
        public Calc(int base, long unused, String name) {
            this.base = base;
        }

        public int add(int a) {
            return base + a;
        }

        public long times(long a, int b) {
            return a * b + base;
        }

        public double scale(double d, long l) {
            return d * l + base;
        }

        public String name() {
            return "calc" + base;
        }

        public void setBase(int base) {
            this.base = base;
        }

        public String greet(String name) {
            return name + base;
        }

        /**
         * equals and hashCode depend only on base, so wrappers over beans with the same base are
         * expected to be equal.
         */
        public boolean equals(Object o) {
            return o instanceof Calc && ((Calc) o).base == base;
        }

        public int hashCode() {
            return base;
        }
    }

    /**
     * One method for each primitive type not covered by Calc, so each is boxed into the handler's
     * args array and unboxed on return.
     */
    public static class Prims {
        public boolean not(boolean z) {
            return !z;
        }

        public char next(char c) {
            return (char) (c + 1);
        }

        public byte inc(byte b) {
            return (byte) (b + 1);
        }

        public short dec(short s) {
            return (short) (s - 1);
        }

        public float half(float f) {
            return f / 2;
        }
    }

    /**
     * fail declares IOException and failUnchecked declares nothing, which decides how a Throwable
     * from invokeAfterException reaches the caller.
     */
    public static class Thrower {
        public int fail() throws IOException {
            throw new IOException("bean");
        }

        public void failUnchecked() {
            throw new IllegalStateException("bean");
        }
    }

    /**
     * The protected abstract sides has no body to inherit, so the delegation class must supply it,
     * and the test expects its result from the handler.
     */
    public static abstract class Shape {
        protected Shape() {
        }

        protected abstract int sides();
    }

    /**
     * The only constructor is private, leaving no constructor a subclass could call, and the
     * creator is expected to refuse it.
     */
    public static class Hidden {
        private Hidden() {
        }
    }

    /**
     * Records what the generated code hands to each hook.
     */
    public static class Recorder implements DelegationInvocationHandler {
        /**
         * goon starts true, so calls reach the bean unless a test turns it off.
         */
        boolean goon = true;
        Object replacement;
        Object onException;
        Throwable toThrow;
        Object bean;
        Method method;
        Object[] args;
        Object result;
        Throwable throwable;

        public boolean invokeBefore(Object bean, Method method, Object[] args) {
            this.bean = bean;
            this.method = method;
            this.args = args;
            return goon;
        }

        public Object invokeAfter(Object bean, Method method, Object[] args, Object result) {
            this.result = result;
            // A null replacement means pass the result through, so this hook cannot be made to
            // return null.
            return replacement != null ? replacement : result;
        }

        public Object invokeAfterException(Object bean, Method method, Object[] args, Throwable throwable) throws Throwable {
            this.throwable = throwable;
            if (toThrow != null)
                throw toThrow;
            // When toThrow is unset, onException, null unless a test sets it, becomes the method's
            // result.
            return onException;
        }
    }

    /**
     * Every generated class is expected to have a public constructor that takes the bean as a
     * single Object.
     */
    static Object wrap(Class delegationClass, Object bean) throws Exception {
        return delegationClass.getConstructor(Object.class).newInstance(bean);
    }

    static Object delegate(Class type, Object bean, DelegationInvocationHandler handler) throws Exception {
        // Each call creates a new class, and the first test checks that two creations get
        // different names.
        Object d = wrap(new DelegationCreator(new Class[]{type}).create(), bean);
        ((Delegation) d)._setInvocationHandler(handler);
        return d;
    }

    @Test
    public void concreteClassCallsReachTheBean() throws Exception {
        Class c = new DelegationCreator(new Class[]{Calc.class}).create();
        // The default name is the base class's binary name plus _Delegation_ and a number, in the
        // base's package.
        assertTrue(c.getName(), c.getName().matches("org\\.galtevio\\.util\\.dydelegation\\.DelegationCreatorTest\\$Calc_Delegation_\\d+"));
        // The bean comes first, then the arguments of Calc(int, long, String), which set the
        // delegation object's own inherited field: d.base is 1, while calls go to the bean, whose
        // base is 10.
        Calc d = (Calc) c.getConstructor(Object.class, int.class, long.class, String.class)
                .newInstance(new Calc(10, 0, null), 1, 2L, "x");
        assertEquals(1, d.base);
        assertEquals(13, d.add(3));
        // 5000000000 does not fit in an int, so the long must pass intact: 5000000000 * 3 + 10 =
        // 15000000010.
        assertEquals(5000000000L * 3 + 10, d.times(5000000000L, 3));
        // 1.5 * 4 + 10 = 16.0, which is exact in double, so the delta is 0.
        assertEquals(16.0, d.scale(1.5, 4L), 0);
        assertEquals("calc10", d.name());
        assertNotEquals(c.getName(), new DelegationCreator(new Class[]{Calc.class}).create().getName());
    }

    @Test
    public void givenNameIsUsedUnlessInJavaPackage() {
        assertEquals("a.b.CalcProxy", new DelegationCreator("a.b.CalcProxy", new Class[]{Calc.class}).create().getName());
        // A name in the java package is refused when the creator is constructed, before create is
        // called.
        assertThrows(IllegalArgumentException.class, () -> new DelegationCreator("java.util.CalcProxy", new Class[]{Calc.class}));
    }

    @Test
    public void interfacesOnlyDelegateOnObject() throws Exception {
        // The duplicate Greeter is accepted. With only interfaces, the superclass is Object and
        // the name is expected in Greeter's fixture package rather than in java.util.
        Class c = new DelegationCreator(new Class[]{Callable.class, Greeter.class, Greeter.class}).create();
        assertEquals(Object.class, c.getSuperclass());
        assertTrue(c.getName(), c.getName().matches("org\\.galtevio\\.util\\.dydelegation\\.fixture\\.Delegation_\\d+"));
        Recorder h = new Recorder();
        h.replacement = "hello";
        Object d = wrap(c, new Object());
        ((Delegation) d)._setInvocationHandler(h);
        // The bean is a plain Object with no greet, so the result comes from the handler's
        // replacement, and Callable.call returns the same replacement.
        assertEquals("hello", ((Greeter) d).greet("bob"));
        // The Method handed to the hook is the one declared by the interface.
        assertEquals(Greeter.class.getMethod("greet", String.class), h.method);
        assertEquals("hello", ((Callable) d).call());
    }

    @Test
    public void javaClassGoesIntoTheLibraryPackage() throws Exception {
        // The base is in java.util, so the name is expected in this library's package, using the
        // simple name ArrayList.
        Class c = new DelegationCreator(new Class[]{ArrayList.class}).create();
        assertTrue(c.getName(), c.getName().matches("org\\.galtevio\\.util\\.dydelegation\\.ArrayList_Delegation_\\d+"));
        ArrayList bean = new ArrayList();
        List d = (List) wrap(c, bean);
        d.add("a");
        d.add("b");
        // Adds through the wrapper land in the bean, so both report two elements.
        assertEquals(2, bean.size());
        assertEquals(2, d.size());
        assertEquals("b", d.get(1));
        assertEquals(2, d.stream().count());
    }

    @Test
    public void refusesWhatCanNotBeDelegated() throws Exception {
        Class generated = new DelegationCreator(new Class[]{Calc.class}).create();
        // Refused cases: two concrete classes, a class that was itself generated, the final
        // String, and a class with only a private constructor.
        Class[][] refused = {{Calc.class, Prims.class}, {generated}, {String.class}, {Hidden.class}};
        for (int i = 1; i <= refused.length; i++) {
            Class[] classes = refused[i - 1];
            // The assertion message is the first class name, so a failure shows which case was
            // accepted.
            assertThrows(classes[0].getName(), IllegalArgumentException.class, () -> new DelegationCreator(classes));
        }
        // A null array or a null entry fails with NullPointerException rather than
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new DelegationCreator(null));
        assertThrows(NullPointerException.class, () -> new DelegationCreator(new Class[]{Calc.class, null}));
    }

    @Test
    public void handlerSeesTheCallAndMayReplaceOrSkipIt() throws Exception {
        Calc bean = new Calc(10, 0, null);
        Recorder h = new Recorder();
        Calc d = (Calc) delegate(Calc.class, bean, h);

        assertEquals(13, d.add(3));
        assertSame(bean, h.bean);
        assertEquals(Calc.class.getMethod("add", int.class), h.method);
        // Primitive arguments reach the hook boxed, so 3 arrives as Integer 3.
        assertArrayEquals(new Object[]{3}, h.args);
        assertEquals(13, h.result);

        // With goon false the bean is skipped, so setBase(5) leaves the bean's base at 10.
        h.goon = false;
        d.setBase(5);
        assertEquals(10, bean.base);
        // A skipped int method yields 0, and invokeAfter still runs and receives that 0 as its
        // result.
        assertEquals(0, d.add(3));
        assertEquals(0, h.result);

        h.goon = true;
        // Integer 42 replaces the boxed 13 and is unboxed on return; the String replacement for
        // name shows the same for reference types.
        h.replacement = 42;
        assertEquals(42, d.add(3));
        h.replacement = "other";
        assertEquals("other", d.name());
    }

    @Test
    public void beanExceptionGoesToTheHandler() throws Exception {
        Recorder h = new Recorder();
        Thrower d = (Thrower) delegate(Thrower.class, new Thrower(), h);
        h.onException = 7;
        // The hook's 7 becomes fail's int result in place of the bean's IOException.
        assertEquals(7, d.fail());
        assertEquals("bean", h.throwable.getMessage());

        IOException declared = new IOException("declared");
        h.toThrow = declared;
        // A declared checked exception thrown by the hook reaches the caller unchanged.
        assertSame(declared, assertThrows(IOException.class, d::fail));
        Exception undeclared = new InterruptedException();
        h.toThrow = undeclared;
        // InterruptedException is checked and not declared by failUnchecked, so it arrives wrapped
        // in UndeclaredThrowableException with the original as its cause.
        assertSame(undeclared, assertThrows(UndeclaredThrowableException.class, d::failUnchecked).getCause());
        RuntimeException unchecked = new IllegalArgumentException();
        h.toThrow = unchecked;
        // An unchecked exception passes unwrapped, even from fail.
        assertSame(unchecked, assertThrows(IllegalArgumentException.class, d::fail));

        ((Delegation) d)._setInvocationHandler(null);
        // With no handler, the bean's own exceptions propagate as thrown, both checked and
        // unchecked.
        assertEquals("bean", assertThrows(IOException.class, d::fail).getMessage());
        assertThrows(IllegalStateException.class, d::failUnchecked);
    }

    @Test
    public void equalsComparesTheBeans() throws Exception {
        Class c = new DelegationCreator(new Class[]{Calc.class}).create();
        // equals compares the beans, not the wrappers, so two wrappers over Calc beans with base 1
        // are equal.
        assertTrue(wrap(c, new Calc(1, 0, null)).equals(wrap(c, new Calc(1, 0, null))));
        assertFalse(wrap(c, new Calc(1, 0, null)).equals(wrap(c, new Calc(2, 0, null))));
    }

    @Test
    public void protectedAbstractMethodResultComesFromTheHandler() throws Exception {
        Recorder h = new Recorder();
        h.replacement = 5;
        Shape d = (Shape) delegate(Shape.class, new Shape() {
            protected int sides() {
                return 4;
            }
        }, h);
        // The bean returns 4, but the handler replaces it with 5, which shows that the protected
        // abstract method goes through the hooks.
        assertEquals(5, d.sides());
    }

    @Test
    public void createWritesTheClassFile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // create(out) writes the class-file bytes to the stream and still returns a usable class.
        Class c = new DelegationCreator(new Class[]{Calc.class}).create(out);
        byte[] bytes = out.toByteArray();
        // The first four bytes, read big-endian, must be the class-file magic number.
        assertEquals(0xCAFEBABE, ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
        assertEquals(13, ((Calc) wrap(c, new Calc(10, 0, null))).add(3));
    }

    @Test
    public void primitivesOfEveryKindPassThroughTheHandler() throws Exception {
        Recorder h = new Recorder();
        Prims d = (Prims) delegate(Prims.class, new Prims(), h);
        assertFalse(d.not(true));
        // Each primitive is boxed into its own wrapper type: Boolean, Character, Byte, Short and
        // Float.
        assertEquals(Boolean.TRUE, h.args[0]);
        assertEquals('b', d.next('a'));
        assertEquals(Character.valueOf('a'), h.args[0]);
        assertEquals(3, d.inc((byte) 2));
        assertEquals(Byte.valueOf((byte) 2), h.args[0]);
        assertEquals(1, d.dec((short) 2));
        assertEquals(Short.valueOf((short) 2), h.args[0]);
        assertEquals(1.5f, d.half(3f), 0);
        assertEquals(Float.valueOf(3f), h.args[0]);
    }

    @Test
    public void interfaceTheBaseAlreadyImplementsIsNotDelegatedTwice() throws Exception {
        // Calc already implements Greeter, so listing Greeter as well is accepted and greet goes
        // to the bean: "x" plus base 3 gives "x3".
        Greeter d = (Greeter) wrap(new DelegationCreator(new Class[]{Calc.class, Greeter.class}).create(), new Calc(3, 0, null));
        assertEquals("x3", d.greet("x"));
    }
}
