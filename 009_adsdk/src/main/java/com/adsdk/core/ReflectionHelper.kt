/*
 * Invokes methods by name through Java reflection, including private and inherited ones. Both call
 * paths return null when the type and value arrays differ in length or no method matches, so
 * callers can't tell either case from a method that returned null.
 */
package com.adsdk.core

import java.lang.reflect.Method

object ReflectionHelper {
    @JvmStatic
    fun callStaticMethod(kClass: Class<*>, name: String): Any? {
        return callStaticMethodWithArgs(kClass, name, emptyArray(), emptyArray())
    }

    @JvmStatic
    fun callStaticMethodWithArgs(
        kClass: Class<*>,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any?>
    ): Any? {
        if (paramTypes.size != paramValue.size) return null
        val method = findDeclaredMethod(kClass, name, paramTypes) ?: return null
        method.isAccessible = true
        // Method.invoke ignores the receiver for static methods, and it wraps exceptions thrown by
        // the target in InvocationTargetException.
        return method.invoke(kClass, *paramValue)
    }

    @JvmStatic
    fun callInstanceMethod(
        obj: Any,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any?>
    ): Any? {
        if (paramTypes.size != paramValue.size) return null
        val method = findDeclaredMethod(obj.javaClass, name, paramTypes) ?: return null
        method.isAccessible = true
        return method.invoke(obj, *paramValue)
    }

    // Searches the class and then its superclasses for a declared method
    @JvmStatic
    private fun findDeclaredMethod(
        clazz: Class<*>,
        methodName: String,
        parameterTypes: Array<Class<*>>
    ): Method? {
        return try {
            clazz.getDeclaredMethod(methodName, *parameterTypes)
        } catch (_: NoSuchMethodException) {
            // getDeclaredMethod sees only the class's own methods, so the search climbs the
            // superclasses until there are none left.
            val superclass = clazz.superclass ?: return null
            findDeclaredMethod(superclass, methodName, parameterTypes)
        }
    }
}
