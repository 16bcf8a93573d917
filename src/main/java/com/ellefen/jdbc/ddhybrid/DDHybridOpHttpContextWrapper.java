/*
 * Adapts an object of unknown static type to HttpContext by calling the interface's getAttribute,
 * setAttribute and removeAttribute on it through reflection.
 */
package com.ellefen.jdbc.ddhybrid;

import org.apache.http.protocol.HttpContext;

import java.lang.reflect.Method;

public class DDHybridOpHttpContextWrapper implements HttpContext {
	// Forwards HttpContext calls to the wrapped context object through reflection
	
	
	private Object wrappedContext;
	
	/**
	 * Resolved once in the constructor from the interface loaded by name; the constructor throws
	 * if the interface or any of the three methods cannot be found.
	 */
	private Method getAttributeMethod;
	private Method setAttributeMethod;
	private Method removeAttributeMethod;
	
	private static final String DAS_HTTP_CONTEXT_CLASSNAME = "org.apache.http.protocol.HttpContext";
	
	public DDHybridOpHttpContextWrapper(Object httpContext) throws ClassNotFoundException, NoSuchMethodException {
		this.wrappedContext = httpContext;
		
		Class contextInterface = Class.forName(DAS_HTTP_CONTEXT_CLASSNAME);
		
		getAttributeMethod = contextInterface.getDeclaredMethod("getAttribute", String.class);
		
		setAttributeMethod = contextInterface.getDeclaredMethod("setAttribute", String.class, Object.class);
		
		removeAttributeMethod = contextInterface.getDeclaredMethod("removeAttribute", String.class);
	}

	@Override
	public Object getAttribute(String id) {
		try {
			return getAttributeMethod.invoke(wrappedContext, id);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Object removeAttribute(String id) {
		try {
			return removeAttributeMethod.invoke(wrappedContext, id);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void setAttribute(String id, Object obj) {
		try {
			setAttributeMethod.invoke(wrappedContext, id, obj);
		} catch (Exception e) {
			return;
		}
	}
}
