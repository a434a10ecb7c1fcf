package org.galtevio.util.dydelegation;

/**
 * Implemented by every generated delegation class.
 */
public interface Delegation
{
	/**
	 * The wrapped object, the bean.
	 */
	Object _getDelegatedObject();
	
	/**
	 * The handler that the overrides call; null runs no hooks.
	 */
	DelegationInvocationHandler _getInvocationHandler();
	
	void _setInvocationHandler(DelegationInvocationHandler handler);
}
