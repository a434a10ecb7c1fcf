/*
 * Builds a delegation class for Account with DelegationCreator, wraps one Account bean through the
 * generated constructor that takes the bean as an Object, and calls deposit and owner through the
 * wrapper. The first two calls run with no handler set and go straight to the bean. After
 * _setInvocationHandler installs an anonymous handler, each call is printed before and after, and
 * the result of owner is replaced.
 */
import java.lang.reflect.Method;
import java.util.Arrays;

import org.galtevio.util.dydelegation.Delegation;
import org.galtevio.util.dydelegation.DelegationCreator;
import org.galtevio.util.dydelegation.DelegationInvocationHandler;

/**
 * Wraps a small class in a generated delegation class and calls it, first without a handler,
 * then with one that prints each call and changes one result.
 */
public class Example {
    public static class Account {
        private int balance;

        public int deposit(int amount) {
            balance += amount;
            return balance;
        }

        public String owner() {
            return "alice";
        }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Class c = new DelegationCreator(new Class[]{Account.class}).create();
        Account bean = new Account();
        // The generated class is looked up by its constructor taking a single Object, the bean,
        // and the result can be cast to Account.
        Account account = (Account) c.getConstructor(new Class[]{Object.class}).newInstance(new Object[]{bean});
        System.out.println("generated " + c.getName());
        System.out.println("deposit(10) = " + account.deposit(10));
        System.out.println("owner() = " + account.owner());

        ((Delegation) account)._setInvocationHandler(new DelegationInvocationHandler() {
            public boolean invokeBefore(Object bean, Method method, Object[] args) {
                System.out.println("  before " + method.getName() + Arrays.asList(args));
                return true;
            }

            public Object invokeAfter(Object bean, Method method, Object[] args, Object result) {
                System.out.println("  after " + method.getName() + " -> " + result);
                // Only the result of owner is swapped, so deposit(5) on the same bean after
                // deposit(10) prints 15, while owner() prints bob instead of alice.
                return method.getName().equals("owner") ? "bob" : result;
            }

            public Object invokeAfterException(Object bean, Method method, Object[] args, Throwable throwable) throws Throwable {
                // Rethrowing keeps the bean's own exception as the outcome of the call instead of
                // returning a substitute result.
                throw throwable;
            }
        });
        System.out.println("deposit(5) = " + account.deposit(5));
        System.out.println("owner() = " + account.owner());
    }
}
