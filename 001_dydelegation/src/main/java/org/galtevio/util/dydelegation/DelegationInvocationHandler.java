package org.galtevio.util.dydelegation;

import java.lang.reflect.Method;

/**
 * Hooks that a delegation class calls around each delegated method.
 */
public interface DelegationInvocationHandler
{
	/**
	 * Runs before the bean is called; false skips the bean.
	 */
	boolean invokeBefore(Object bean, Method method, Object[] args) throws Throwable;
	
	/**
	 * Runs after the call; the value returned is the result of the method.
	 */
	Object invokeAfter(Object bean, Method method, Object[] args, Object result) throws Throwable;
	
	/**
	 * Runs when the bean threw; the value returned is the result of the method.
	 */
	Object invokeAfterException(Object bean, Method method, Object[] args, Throwable throwable) throws Throwable;
}
