/*
 * A raw Stack subclass with a static throwable field and a bootstrap method. The bootstrap method
 * passes its arguments unchanged to LambdaMetafactory.metafactory, producing the call site that an
 * invokedynamic lambda creation links to.
 */
package app.parse;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Stack;

@SuppressWarnings({ "rawtypes", "serial" })
public class ValueStack extends Stack {
public static CallSite bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, MethodType samMethodType,
			MethodHandle implMethod, MethodType instantiatedMethodType) throws LambdaConversionException
	{ 
		return LambdaMetafactory.metafactory(caller, invokedName, invokedType, samMethodType, implMethod, instantiatedMethodType);
	}
	public static Throwable lastThrowable;
	}
