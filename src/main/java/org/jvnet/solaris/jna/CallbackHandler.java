/*
 * Dispatches calls on a callback proxy to the callback the current thread installed last. It keeps
 * a per-thread stack, so removing a nested callback restores the previous one. install and
 * uninstall must be paired on the same thread, and the proxy may only be invoked between them.
 */
package org.jvnet.solaris.jna;

import com.sun.jna.Callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Stack;

/**
 * A proxy helper class to Delegate the callbacks
 * 
 */
public class CallbackHandler implements InvocationHandler {

	static private final ThreadLocal<Stack<Callback>> realCallback = new ThreadLocal<Stack<Callback>>();
	private Class<? extends Callback> callbackClass;

	public CallbackHandler(Class<? extends Callback> callbackClass) {
		this.callbackClass = callbackClass;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Stack<Callback> stack = realCallback.get();
		assert null != stack;
		Callback f = stack.lastElement();
		assert null != f;
		try {
			// Looks up the method with the same name and parameter types on callbackClass; if
			// there is none, the call falls back to this handler. Exceptions from either path
			// arrive wrapped in InvocationTargetException.
			Method realMethod = callbackClass.getMethod(method.getName(),
					method.getParameterTypes());
			return realMethod.invoke(f, args);
		} catch (NoSuchMethodException e) {
			return method.invoke(this, args);
		}
	}

	public void install(Callback f) {
		Stack<Callback> stack = realCallback.get();
		if (null == stack) {
			stack = new Stack<Callback>();
			realCallback.set(stack);
		}
		stack.push(f);
	}

	public void uninstall() {
		Stack<Callback> stack = realCallback.get();
		assert null != stack;
		stack.pop();
		if (stack.size() == 0) {
			realCallback.set(null);
		}
	}
}
